/*
 * Robolectric tests that drive the customer display method channel from a started Console, with
 * the USB manager, connection and device classes shadowed, and then inspect the PresentationDialog
 * that DisplayService puts on the customer display. start() boots the console before each test and
 * records every call sent to Dart as "channel method". Channel calls post their view work to the
 * main looper, so tests run console.idle() before they read views. The cases cover cart rows and
 * their cap, the weight panel against the welcome text, themes, text scale, ad playback and
 * whether removing the task keeps the service.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowService;

import start.Console;
import start.devices.StartUsbConnection;
import start.devices.StartUsbDevice;
import start.devices.StartUsbManager;
import sts.freshmarket.DisplayService;

/** Jobs 2 to 11: the display channel and DisplayService, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerDisplayTest {
    static final String DISPLAY = "com.sts.freshmarket/display";
    // Gives each test fresh files for the ad cases; they are removed when the test ends.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Console console = new Console();
    // Each call the app sends to Dart, as "channel method", in order; the ad test compares it
    // whole and counts its entries.
    final List<String> dart = new ArrayList<>();

    @Before
    public void start() throws Exception {
        console.start();
        // Replaces the console's Dart hook, so each outgoing call is recorded here and not
        // answered.
        console.messenger.dart = (channel, method, arguments) -> dart.add(channel + " " + method);
    }

    // The display channel's answer as Console.answer returns it: true on success, or an error code
    // such as SERVICE_NOT_READY.
    Object call(String method, Map<String, Object> arguments) throws InterruptedException {
        return console.answer(DISPLAY, method, arguments);
    }

    // Row i gets qty i, name "Item" + i and price i + ".00", so cart(2) gives "1 x Item1" at 1.00
    // and "2 x Item2" at 2.00, and cart(0) gives an empty list. The total stays "55.00" for any
    // row count. The map is a HashMap so that callers can add keys to it.
    static Map<String, Object> cart(int rows) {
        List<Object> items = new ArrayList<>();
        for (int i = 1; i <= rows; i++) items.add(Map.of("qty", i, "name", "Item" + i, "price", i + ".00"));
        Map<String, Object> args = new HashMap<>(Map.of("items", items, "total", "55.00"));
        return args;
    }

    // Requires showCart to answer true, then returns the dialog the service now holds, which the
    // other checks read.
    PresentationDialog showCart(Map<String, Object> args) throws InterruptedException {
        assertEquals(true, call("showCart", args));
        PresentationDialog p = console.service.getPresentation();
        assertNotNull(p);
        return p;
    }

    // Joins the first two text views of row i, for example "2 x Item2 | 2.00".
    static String row(PresentationDialog p, int i) {
        View row = p.cartItems.getChildAt(i);
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText() + " | "
                + ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText();
    }

    @Test
    public void showCartBuildsThePresentationOnTheCustomerDisplay() throws Exception {
        Map<String, Object> args = cart(2);
        // Name, welcome text, theme and text scale all travel in the same showCart arguments as
        // the cart.
        args.putAll(Map.of("shopName", "SHOP", "welcomeMessage", "HELLO", "theme", "ocean", "scale", 1.5));
        PresentationDialog p = showCart(args);
        assertTrue(p.isShowing());
        assertEquals(console.devices.customerDisplay, p.getDisplay().getDisplayId());
        assertEquals("SHOP", p.shopNameView.getText().toString());
        assertEquals("HELLO", p.welcomeView.getText().toString());
        assertEquals(2, p.cartItems.getChildCount());
        assertEquals("2 x Item2 | 2.00", row(p, 1));
        assertEquals("TOTAL: 55.00", p.totalView.getText().toString());
        // With rows in the cart, the cart area shows and the welcome text is hidden even though
        // its text was set.
        assertEquals(View.VISIBLE, p.cartContent.getVisibility());
        assertEquals(View.GONE, p.welcomeView.getVisibility());
        assertEquals(Color.parseColor("#40C4FF"), p.accentColor);
        // Dividing the pixel size by scaledDensity gives sp. The value fits a base of 24 sp times
        // the scale: 24 × 1.5 = 36, and at scale 2.0 the later check expects 48.
        assertEquals(36f, p.shopNameView.getTextSize() / p.getContext().getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void displayMethodsAnswerServiceNotReadyBeforeTheServiceIsBound() throws Exception {
        // Clearing the activity's service reference stands for a service that is not bound yet;
        // each display method then answers the code and does not fail.
        console.activity.displayService = null;
        assertEquals("SERVICE_NOT_READY", call("showCart", cart(1)));
        assertEquals("SERVICE_NOT_READY", call("getAvailableDisplays", Map.of()));
    }

    @Test
    public void updateCartShowsAtMostTenRowsAndAnEmptyCartBringsBackTheWelcome() throws Exception {
        PresentationDialog p = showCart(cart(1));
        Map<String, Object> twelve = cart(12);
        twelve.put("welcomeMessage", "THANKS");
        // Twelve rows are sent, but only the first ten are drawn, so the last child is row 10. The
        // welcomeMessage sent with updateCart replaces the welcome text.
        assertEquals(true, call("updateCart", twelve));
        console.idle();
        assertEquals(10, p.cartItems.getChildCount());
        assertEquals("10 x Item10 | 10.00", row(p, 9));
        assertEquals("THANKS", p.welcomeView.getText().toString());

        call("updateCart", cart(0));
        console.idle();
        // An empty cart removes every row, hides the cart area and shows the welcome text again.
        assertEquals(0, p.cartItems.getChildCount());
        assertEquals(View.GONE, p.cartContent.getVisibility());
        assertEquals(View.VISIBLE, p.welcomeView.getVisibility());
    }

    @Test
    public void showWeightShowsThePanelOverTheWelcomeAndHidesIt() throws Exception {
        PresentationDialog p = showCart(cart(0));
        call("showWeight", Map.of("itemName", "Pears", "weight", "1.250", "price", "2.00", "total", "2.50", "visible", true));
        console.idle();
        // Showing the weight panel hides the welcome text even though the cart is empty.
        assertEquals(View.VISIBLE, p.weightLayout.getVisibility());
        assertEquals(View.GONE, p.welcomeView.getVisibility());
        assertEquals("Pears 1.250 2.00 2.50", p.weightItemNameView.getText() + " " + p.weightValueView.getText() + " "
                + p.weightPriceView.getText() + " " + p.weightTotalView.getText());
        // An empty cart keeps the welcome hidden while the panel shows.
        call("updateCart", cart(0));
        console.idle();
        // The empty-cart rebuild does not bring the welcome text back while the panel is visible.
        assertEquals(View.GONE, p.welcomeView.getVisibility());

        call("showWeight", Map.of("visible", false));
        console.idle();
        assertEquals(View.GONE, p.weightLayout.getVisibility());
        // Hiding the panel with the cart still empty brings the welcome text back.
        assertEquals(View.VISIBLE, p.welcomeView.getVisibility());
        // Any cart item hides the panel.
        call("showWeight", Map.of("visible", true));
        call("updateCart", cart(1));
        console.idle();
        // A cart with one row hides the weight panel that was just shown.
        assertEquals(View.GONE, p.weightLayout.getVisibility());
    }

    @Test
    public void updateThemeAppliesThePaletteAndFallsBackToDark() throws Exception {
        PresentationDialog p = showCart(cart(1));
        call("updateTheme", Map.of("theme", "light"));
        console.idle();
        // The light palette draws the total in black and the price column in #00796B.
        assertEquals(Color.BLACK, p.totalView.getCurrentTextColor());
        assertEquals(Color.parseColor("#00796B"), ((TextView) ((android.view.ViewGroup) p.cartItems.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
        // An unknown theme name falls back to the dark palette: white text and a green accent.
        call("updateTheme", Map.of("theme", "neon"));
        console.idle();
        assertEquals(Color.WHITE, p.totalView.getCurrentTextColor());
        assertEquals(Color.GREEN, p.accentColor);
    }

    @Test
    public void updateScaleRescalesTextAndIsKeptForTheNextShowCart() throws Exception {
        PresentationDialog p = showCart(cart(1));
        float density = p.getContext().getResources().getDisplayMetrics().scaledDensity;
        call("updateScale", Map.of("scale", 2.0));
        console.idle();
        // At scale 2.0 the weight value is 128 sp and the cart name column is 36 sp, which fits
        // bases of 64 and 18.
        assertEquals(128f, p.weightValueView.getTextSize() / density, 0.01);
        assertEquals(36f, ((TextView) ((android.view.ViewGroup) p.cartItems.getChildAt(0)).getChildAt(0)).getTextSize() / density, 0.01);
        // The service keeps the scale after the update, so the next showCart builds with it.
        assertEquals(2.0f, console.service.getScale(), 0);
        PresentationDialog next = showCart(cart(1));
        // A second showCart dismisses the old dialog and builds a new one at 48 sp, which is 24 ×
        // 2.0.
        assertFalse(p.isShowing());
        assertEquals(48f, next.shopNameView.getTextSize() / density, 0.01);
    }

    @Test
    public void updateShopNameReplacesTheHeader() throws Exception {
        PresentationDialog p = showCart(cart(1));
        call("updateShopName", Map.of("shopName", "NEW NAME"));
        console.idle();
        assertEquals("NEW NAME", p.shopNameView.getText().toString());
    }

    @Test
    public void updateAdShowsImagesAndLoopsVideosThatReportEachEnd() throws Exception {
        PresentationDialog p = showCart(cart(1));
        // The upper-case ".MP4" extension is still taken as a video, so the extension check
        // ignores case.
        File video = folder.newFile("clip.MP4");
        call("updateAd", Map.of("imagePath", video.getPath()));
        console.idle();
        assertEquals(View.VISIBLE, p.adVideoView.getVisibility());
        assertEquals(View.GONE, p.adImageView.getVisibility());
        assertTrue(shadowOf(p.adVideoView).getVideoPath().endsWith("clip.MP4"));

        // Each completion restarts the video and tells Dart; so does the 5-minute stuck-playback timeout.
        shadowOf(p.adVideoView).getOnCompletionListener().onCompletion(null);
        console.idle();
        // One completion sends exactly one onAdCompleted call to Dart.
        assertEquals(List.of(DISPLAY + " onAdCompleted"), dart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        console.idle();
        // Advancing the main looper five minutes with no completion adds a second report, from the
        // stuck-playback timeout.
        assertEquals(2, dart.size());

        File image = folder.newFile("banner.png");
        // The image file gets a few bytes, so it is a file that exists and is not empty.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        call("updateAd", Map.of("imagePath", image.getPath()));
        console.idle();
        assertEquals(View.GONE, p.adVideoView.getVisibility());
        assertEquals(View.VISIBLE, p.adImageView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Ten minutes on an image adds no report, so only videos report an end or time out.
        assertEquals(2, dart.size());
        // A missing file changes nothing.
        call("updateAd", Map.of("imagePath", new File(folder.getRoot(), "gone.webm").getPath()));
        console.idle();
        assertEquals(View.GONE, p.adVideoView.getVisibility());
    }

    @Test
    public void taskRemovalKeepsTheServiceOnlyWhenPersistenceIsOn() throws Exception {
        DisplayService service = console.service;
        ShadowService shadow = shadowOf(service);
        // The service is already running in the foreground once the console has started.
        assertNotNull(shadow.getLastForegroundNotification());
        assertTrue(service.onBind(null) instanceof ServiceBinder);
        PresentationDialog p = showCart(cart(1));

        service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.persist_customer_display_on_close", true).commit();
        service.onTaskRemoved(null);
        // With persistence on, removing the task leaves the dialog showing and the service
        // running.
        assertTrue(p.isShowing());
        assertFalse(shadow.isStoppedBySelf());

        service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.persist_customer_display_on_close", false).commit();
        service.onTaskRemoved(null);
        assertFalse(p.isShowing());
        assertNull(service.getPresentation());
        // With persistence off, the dialog is dismissed and dropped, and the service leaves the
        // foreground and stops itself.
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
    }
}
