package tasks;

import android.view.View;

import app.display.PresentationDialog;

/**
 * Shows or hides the weighing panel of the customer presentation. Shown, it carries the item
 * name, weight, price and total and hides the welcome text, so the welcome text never covers a
 * weight reading. Hidden, the welcome text comes back when the cart is empty, as the cart rebuild
 * would show it.
 */
public final class WeightUpdateTask implements Runnable {
    public final boolean visible;
    public final PresentationDialog presentation;
    public final String itemName;
    public final String weight;
    public final String price;
    public final String total;

    public WeightUpdateTask(boolean visible, PresentationDialog presentation, String itemName, String weight, String price, String total) {
        this.visible = visible;
        this.presentation = presentation;
        this.itemName = itemName;
        this.weight = weight;
        this.price = price;
        this.total = total;
    }

    @Override
    public void run() {
        if (visible) {
            presentation.weightItemNameView.setText(itemName);
            presentation.weightValueView.setText(weight);
            presentation.weightPriceView.setText(price);
            presentation.weightTotalView.setText(total);
            presentation.welcomeView.setVisibility(View.GONE);
            presentation.weightLayout.setVisibility(View.VISIBLE);
        } else {
            presentation.weightLayout.setVisibility(View.GONE);
            if (presentation.cartEntries.isEmpty()) {
                presentation.welcomeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
