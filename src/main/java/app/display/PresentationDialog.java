/*
 * Draws the customer-facing screen on a secondary Display: an ad area that takes six tenths of the
 * width and a cart column that takes the other four. onCreate builds every view in code, wires the
 * video listeners, applies the theme, posts ad loading when an ad URL was given and then posts a
 * cart refresh. The view fields stay null until onCreate runs, which is why applyTheme and
 * scheduleCartRefresh check for that before touching them. Theme name and scale come in through
 * the constructor, and applyTheme stores its chosen text and accent colors in textColor and
 * accentColor.
 */
package app.display;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

public final class PresentationDialog extends Presentation {
    /**
     * Handler on the main looper; onStop removes videoTimeout from it.
     */
    public final Handler mainHandler;
    /**
     * Kept as a single instance so that onStop can remove this exact Runnable.
     */
    public final LayoutUpdater videoTimeout;
    public LinearLayout mainContainer;
    public LinearLayout cartContainer; // Right side cart area
    public LinearLayout cartContent;
    public LinearLayout cartItems;
    public List cartEntries;
    public String cartTotal;
    public TextView totalView;
    public TextView weightTotalView;
    public TextView shopNameView;
    public TextView welcomeView;
    public String shopName;
    public String theme;
    public int textColor;
    public int accentColor;
    public LinearLayout weightLayout;
    public TextView weightItemNameView;
    public TextView weightValueView;
    public TextView weightPriceView;
    public ImageView adImageView;
    public VideoView adVideoView;
    public final String adUrl;
    public final String welcomeText;
    public ResultProducer actionHandler;
    /**
     * Multiplier for every text size set in onCreate; at 1.5 the shop name becomes 36 sp.
     */
    public float scale;

    public PresentationDialog(Context context, Display display, String shopName, List cartEntries, String cartTotal, String adUrl, String welcomeText, String theme, float scale) {
        super(context, display);
        this.shopName = shopName;
        this.cartEntries = cartEntries;
        this.cartTotal = cartTotal;
        this.adUrl = adUrl;
        this.welcomeText = welcomeText;
        this.theme = theme;
        this.scale = scale;
        // These defaults match the dark theme and hold until applyTheme runs.
        this.textColor = Color.WHITE;
        this.accentColor = Color.GREEN;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.videoTimeout = new LayoutUpdater(this, 3);
    }

    public final void applyTheme() {
        // A null theme falls back to dark, and an unknown name also ends up on dark through the
        // default case.
        String t = theme != null ? theme : "dark";
        Log.d("CustomerPresentation", "Applying theme: " + t);
        int mainBg = Color.BLACK;
        int cartBg = Color.parseColor("#121212");
        int txtColor = Color.WHITE;
        int acColor = Color.GREEN;

        switch (t) {
            case "light":
                mainBg = Color.WHITE;
                cartBg = Color.parseColor("#F5F5F5");
                txtColor = Color.BLACK;
                acColor = Color.parseColor("#00796B");
                break;
            case "ocean":
                mainBg = Color.parseColor("#050A1A");
                cartBg = Color.parseColor("#0A152D");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#40C4FF");
                break;
            case "forest":
                mainBg = Color.parseColor("#0A140A");
                cartBg = Color.parseColor("#152615");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#4CAF50");
                break;
            // Midnight sets no main background, so it keeps the initial black.
            case "midnight":
                cartBg = Color.parseColor("#0D1117");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#58A6FF");
                break;
            case "sunset":
                mainBg = Color.parseColor("#1A0F05");
                cartBg = Color.parseColor("#2D1A0A");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#FFAB40");
                break;
            case "dim":
                mainBg = Color.parseColor("#15202B");
                cartBg = Color.parseColor("#192734");
                txtColor = Color.WHITE;
                acColor = Color.CYAN;
                break;
            case "lavender":
                mainBg = Color.parseColor("#0F051A");
                cartBg = Color.parseColor("#1A0A2D");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#E040FB");
                break;
            case "strawberry":
                mainBg = Color.parseColor("#1A0505");
                cartBg = Color.parseColor("#2D0A0A");
                txtColor = Color.WHITE;
                acColor = Color.parseColor("#FF5252");
                break;
            case "dark":
            default:
                mainBg = Color.BLACK;
                cartBg = Color.parseColor("#121212");
                txtColor = Color.WHITE;
                acColor = Color.GREEN;
                break;
        }

        this.textColor = txtColor;
        this.accentColor = acColor;

        // Before onCreate the views do not exist, so only the colors are stored; onCreate calls
        // applyTheme once they are built. Only mainContainer is checked because onCreate makes all
        // these views together.
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(mainBg);
            cartContainer.setBackgroundColor(cartBg);
            shopNameView.setTextColor(textColor);
            // Welcome text: deep orange on the light theme, yellow otherwise.
            welcomeView.setTextColor(t.equals("light") ? Color.parseColor("#E65100") : Color.YELLOW);
            totalView.setTextColor(textColor);
            weightItemNameView.setTextColor(textColor);
            // weightValueView and weightTotalView keep the fixed orange and green set in onCreate
            // under every theme.
            weightPriceView.setTextColor(t.equals("light") ? Color.DKGRAY : Color.LTGRAY);
        }
    }

    public final void scheduleCartRefresh() {
        // Does nothing until onCreate has made cartItems.
        if (cartItems == null) return;
        // Posting to the view runs the LayoutUpdater of kind 2 on the UI thread in a later
        // message, not during this call.
        cartItems.post(new LayoutUpdater(this, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this.getContext());
        // -1 is MATCH_PARENT in these layout params, so the root fills the display.
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        mainContainer = new LinearLayout(this.getContext());
        mainContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 10 with child weights 6 and 4 splits the width 60/40; on a display 1920
        // pixels wide, about 1152 go to the ads and 768 to the cart.
        mainContainer.setWeightSum(10);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        FrameLayout l = new FrameLayout(this.getContext());
        // Zero width lets the weight alone decide this child's size.
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(0, -1, 6);
        l.setLayoutParams(lp0);
        adImageView = new ImageView(this.getContext());
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-1, -1);
        adImageView.setLayoutParams(ip);
        adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        l.addView(adImageView);
        adVideoView = new VideoView(this.getContext());
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(-1, -1);
        vp.gravity = Gravity.CENTER;
        adVideoView.setLayoutParams(vp);
        // Both ad views fill the same FrameLayout, and the video, added second, draws over the
        // image once it is made visible.
        adVideoView.setVisibility(View.GONE);
        l.addView(adVideoView);
        this.mainContainer.addView(l);

        // Right side: 40% cart area
        cartContainer = new LinearLayout(this.getContext());
        cartContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 4);
        cartContainer.setLayoutParams(lp);

        int pad = 30; // Generic padding
        cartContainer.setPadding(pad, pad, pad, pad);

        // 1. Shop Name (Top)
        shopNameView = new TextView(this.getContext());
        // shopName is shown as given; its text color comes later from applyTheme.
        shopNameView.setText(shopName);
        shopNameView.setTextSize(24 * scale);
        shopNameView.setGravity(Gravity.CENTER);
        cartContainer.addView(shopNameView);

        // 2. Welcome Text
        welcomeView = new TextView(this.getContext());
        // A null welcomeText shows WELCOME.
        welcomeView.setText(welcomeText != null ? welcomeText : "WELCOME");
        welcomeView.setTextSize(32 * scale);
        welcomeView.setTypeface(null, Typeface.BOLD);
        welcomeView.setGravity(Gravity.CENTER);
        cartContainer.addView(welcomeView);

        // 3. Cart Content Container - Wrapper for Items + Total
        cartContent = new LinearLayout(this.getContext());
        cartContent.setOrientation(LinearLayout.VERTICAL);
        // Cart items and total stay hidden until cartContent is made visible later, while the
        // welcome text shows above.
        cartContent.setVisibility(View.GONE); // Initially hidden

        cartItems = new LinearLayout(this.getContext());
        cartItems.setOrientation(LinearLayout.VERTICAL);
        cartContent.addView(cartItems);

        totalView = new TextView(this.getContext());
        totalView.setTextSize(36 * scale);
        totalView.setTypeface(null, Typeface.BOLD);
        totalView.setGravity(Gravity.END); // Right align total
        cartContent.addView(totalView);

        cartContainer.addView(cartContent);

        // 4. Weight Layout (Hidden by default)
        weightLayout = new LinearLayout(this.getContext());
        weightLayout.setOrientation(LinearLayout.VERTICAL);
        // The weight display also starts hidden, below the cart content in the same column.
        weightLayout.setVisibility(View.GONE);

        weightItemNameView = new TextView(this.getContext());
        weightItemNameView.setTextSize(28 * scale);
        weightItemNameView.setGravity(Gravity.CENTER);
        weightLayout.addView(weightItemNameView);

        weightValueView = new TextView(this.getContext());
        weightValueView.setTextSize(64 * scale);
        weightValueView.setTextColor(Color.parseColor("#FF9800")); // Orange
        weightValueView.setTypeface(null, Typeface.BOLD);
        weightValueView.setGravity(Gravity.CENTER);
        weightLayout.addView(weightValueView);

        weightPriceView = new TextView(this.getContext());
        weightPriceView.setTextSize(24 * scale);
        weightPriceView.setGravity(Gravity.CENTER);
        weightLayout.addView(weightPriceView);

        weightTotalView = new TextView(this.getContext());
        weightTotalView.setTextSize(48 * scale);
        weightTotalView.setTextColor(Color.GREEN);
        weightTotalView.setTypeface(null, Typeface.BOLD);
        weightTotalView.setGravity(Gravity.CENTER);
        weightLayout.addView(weightTotalView);

        cartContainer.addView(weightLayout);

        mainContainer.addView(cartContainer);

        root.addView(mainContainer);
        this.setContentView(root);

        // The listeners are attached before ad loading is posted, so completion and errors are
        // handled from the first playback.
        adVideoView.setOnCompletionListener(new VideoCompletionListener(0, this));
        adVideoView.setOnErrorListener(new VideoErrorListener(0, this));

        // applyTheme runs after the views exist, so it colors them as well as storing the colors.
        applyTheme();

        // Ad loading is posted only when the URL is non-null; both view checks pass here because
        // the views were just created.
        if (adUrl != null) {
            ImageView iv = adImageView;
            if (iv != null) {
                VideoView vv = adVideoView;
                if (vv != null) {
                    iv.post(new AdLoader(adUrl, this));
                }
            }
        }

        // The cart refresh is queued last, after the layout has been set as content.
        scheduleCartRefresh();
    }

    @Override
    public final void onStop() {
        // Removes the pending video timeout so it cannot run against a stopped presentation.
        mainHandler.removeCallbacks(videoTimeout);
        super.onStop();
    }
}
