/*
 * Runs one of four UI updates on a PresentationDialog, picked by the mode given at construction.
 * Modes 0 and 1 resize the fixed labels or reapply the theme and then schedule a cart refresh.
 * Mode 2 is that refresh and rebuilds the cart rows from cartEntries. Any other mode handles the
 * five-minute video timeout: it notifies actionHandler, restarts a visible ad video and reposts
 * the dialog's videoTimeout, the same object that AdLoader and VideoCompletionListener arm.
 */
package app.display;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LayoutUpdater implements Runnable {
    public final int mode;
    public final PresentationDialog presentation;

    public LayoutUpdater(PresentationDialog presentation, int mode) {
        this.mode = mode;
        this.presentation = presentation;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    // setTextSize(float) takes sp, so each base size is multiplied by scale.
                    // For example, a scale of 1.5 makes the weight value 96 sp.
                    presentation.shopNameView.setTextSize(presentation.scale * 24.0F);
                    presentation.welcomeView.setTextSize(presentation.scale * 32.0F);
                    presentation.totalView.setTextSize(presentation.scale * 36.0F);
                    presentation.weightItemNameView.setTextSize(presentation.scale * 28.0F);
                    presentation.weightValueView.setTextSize(presentation.scale * 64.0F);
                    presentation.weightPriceView.setTextSize(presentation.scale * 24.0F);
                    presentation.weightTotalView.setTextSize(presentation.scale * 48.0F);
                    // The cart rows are built with scale and the theme colours, so they must
                    // be rebuilt after either one changes.
                    presentation.scheduleCartRefresh();
                    return;
                }
            case 1:
                {
                    // Mode 1 only reapplies the theme and leaves the text sizes as they are.
                    presentation.applyTheme();
                    presentation.scheduleCartRefresh();
                    return;
                }
            case 2:
                {
                    ViewGroup itemsLayout = presentation.cartItems;
                    // Every row is discarded and rebuilt, so each run reflects the current
                    // cartEntries, scale and colours.
                    itemsLayout.removeAllViews();
                    if (presentation.cartEntries.isEmpty()) {
                        // With an empty cart the welcome text returns only when the weight panel
                        // is not showing, so a weighing in progress stays on screen.
                        if (presentation.weightLayout.getVisibility() != View.VISIBLE) {
                            presentation.welcomeView.setVisibility(View.VISIBLE);
                        }
                        presentation.cartContent.setVisibility(View.GONE);
                    } else {
                        presentation.welcomeView.setVisibility(View.GONE);
                        // A non-empty cart takes over the screen and hides the weight panel.
                        presentation.weightLayout.setVisibility(View.GONE);
                        presentation.cartContent.setVisibility(View.VISIBLE);
                        // show at most the first 10 items
                        List<Object> shown = new ArrayList<>(10);
                        for (Object item : presentation.cartEntries) {
                            shown.add(item);
                            if (shown.size() == 10) {
                                break;
                            }
                        }
                        for (Object item : shown) {
                            // Each entry must be a Map; a missing qty or name prints as "null",
                            // and a price that is not a CharSequence throws ClassCastException.
                            Map map = (Map) item;
                            LinearLayout row = new LinearLayout(presentation.getContext());
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            TextView nameView = new TextView(presentation.getContext());
                            Object qty = map.get("qty");
                            Object name = map.get("name");
                            nameView.setText(qty + " x " + name);
                            nameView.setTextSize(presentation.scale * 18.0F);
                            nameView.setTextColor(presentation.textColor);
                            // Width 0 with weight 1 lets the name fill the space left after the
                            // price, which sits at the row's right end at its own width.
                            nameView.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                            row.addView(nameView);
                            TextView priceView = new TextView(presentation.getContext());
                            priceView.setText((CharSequence) map.get("price"));
                            priceView.setTextSize(presentation.scale * 18.0F);
                            priceView.setTextColor(presentation.accentColor);
                            row.addView(priceView);
                            presentation.cartItems.addView(row);
                        }
                        // The total label is set only in this branch, so an empty cart leaves its
                        // previous text.
                        presentation.totalView.setText("TOTAL: " + presentation.cartTotal);
                    }
                    return;
                }
            default:
                {
                    Log.w("CustomerPresentation",
                            "Video playback 5-minute timeout reached. Forcing completion & restart to prevent stuck video.");
                    ResultProducer playbackListener = presentation.actionHandler;
                    if (playbackListener != null) {
                        // The listener is told before the restart, and a null actionHandler is
                        // skipped.
                        playbackListener.invoke();
                    }
                    View videoView = presentation.adVideoView;
                    // Only a visible video is restarted and rearmed; once an image ad has hidden
                    // the video, the timeout chain ends here.
                    if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
                        presentation.adVideoView.start();
                        Handler videoHandler = presentation.mainHandler;
                        LayoutUpdater videoTimeout = presentation.videoTimeout;
                        // Removing first keeps one pending timeout, and the delay is again five
                        // minutes.
                        videoHandler.removeCallbacks(videoTimeout);
                        videoHandler.postDelayed(videoTimeout, 300000L);
                    }
                    return;
                }
        }
    }
}
