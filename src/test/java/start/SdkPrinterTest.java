/*
 * Drives the built-in printer channel from app start through a Console, with a ZcsPrinter
 * installed as the SDK's printer that records inits, transfers, cuts and the printed strip as an
 * image file in a temporary folder. freshPrinter installs a new printer and clears the static
 * fields b_2.d and c_2.c before every test, and settings clears the system properties set for the
 * printer. Tests start the console, wait for the printer to be initialised, then call
 * printReceipt, cutPaper and getStatus and compare the answers with the printer's counters and
 * image.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import e4.b_2;
import e4.c_2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import start.devices.StartUsbConnection;
import start.devices.StartUsbDevice;
import start.devices.StartUsbManager;
import zcs.ZcsPrinter;

/** The built-in printer SDK channel (jobs 16-19) from the start, with the SDK's printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StartUsbManager.class, StartUsbConnection.class, StartUsbDevice.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkPrinterTest {
    static final String ZCS = "com.sts.freshmarket/zcs_printer";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Console console = new Console();
    ZcsPrinter printer;

    @Before
    public void freshPrinter() {
        // The printer writes its strip images under this directory, so each test gets its own
        // empty folder.
        System.setProperty("zcs.printer.dir", folder.getRoot().getPath());
        printer = ZcsPrinter.sdk = new ZcsPrinter();
        b_2.d = null;
        c_2.c = null;
    }

    @After
    public void settings() {
        System.clearProperty("zcs.printer.dir");
        System.clearProperty("zcs.printer.paper");
    }

    void start(int inits) throws Exception {
        console.start();
        // Waits up to 300 pauses of 10 for the printer to reach the given number of inits, then 20
        // more so the start-up work can settle.
        for (int i = 0; i < 300 && printer.inits < inits; i++) console.pause(10);
        console.pause(20);
    }

    Object answer(String method, Object arguments) throws InterruptedException {
        return console.answer(ZCS, method, arguments);
    }

    // Counts rows holding at least one black pixel; the width check pins the strip to 384 pixels,
    // which at one bit per pixel is 48 bytes per row.
    static int inkRows(File image) throws Exception {
        BufferedImage picture = ImageIO.read(image);
        assertEquals(384, picture.getWidth());
        int rows = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // Masking with 0xffffff drops alpha, so only pure black counts as ink.
                if ((picture.getRGB(x, y) & 0xffffff) == 0) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void printReceiptSendsTheTextAsOneBitRowsInChunks() throws Exception {
        start(1);
        // With a chunk size of 1000 the expected transfer count is the strip's byte size divided
        // by 1000, rounded up: a 4800-byte strip gives 5799 / 1000 = 5 transfers.
        b_2.d.chunkSize = 1000;
        assertEquals(true, answer("printReceipt", Map.of("text", "FRESH MARKET\nApples   2 x 1.50")));
        int first = printer.strip.size();
        // At 48 bytes per row, the strip holds only whole rows.
        assertEquals(0, first % 48);
        assertEquals((first + 999) / 1000, printer.transfers);
        assertTrue(b_2.d.pages.isEmpty());
        int ink = inkRows(printer.image);
        assertTrue(ink > 20);
        assertEquals(true, answer("printReceipt", Map.of("text", "TOTAL 3.00")));
        // The second receipt extends the same strip, so the image height still equals strip bytes
        // divided by 48 and the image gains ink rows.
        assertEquals(printer.strip.size() / 48, ImageIO.read(printer.image).getHeight());
        assertTrue(inkRows(printer.image) > ink);
    }

    @Test
    public void cutPaperEndsTheStrip() throws Exception {
        start(1);
        answer("printReceipt", Map.of("text", "one"));
        // A cut closes the current strip, so the next receipt starts a new image file,
        // strip-2.png.
        assertEquals(true, answer("cutPaper", null));
        assertEquals(1, printer.cuts);
        answer("printReceipt", Map.of("text", "two"));
        assertEquals("strip-2.png", printer.image.getName());
    }

    @Test
    public void getStatusAndPaperOut() throws Exception {
        start(1);
        assertEquals(0, answer("getStatus", null));
        // With the paper property set to out, getStatus returns -1403 and printReceipt answers
        // PAPER_OUT before any transfer is sent.
        System.setProperty("zcs.printer.paper", "out");
        assertEquals(-1403, answer("getStatus", null));
        assertEquals("PAPER_OUT", answer("printReceipt", Map.of("text", "x")));
        assertEquals(0, printer.transfers);
    }

    @Test
    public void withoutTheManagerOrAReadyPrinter() throws Exception {
        start(1);
        // With the printer not ready, printReceipt initialises it again and still prints, which
        // raises inits to 2.
        printer.ready = false;
        assertEquals(true, answer("printReceipt", Map.of("text", "recovered")));
        assertEquals(2, printer.inits);
        printer.ready = false;
        // Once scannerManager is cleared as well, a printer that is not ready is answered
        // PRINT_FAILED instead.
        console.activity.scannerManager = null;
        assertEquals("PRINT_FAILED", answer("printReceipt", Map.of("text", "x")));
        // Without a printer manager, printReceipt answers PRINTER_NULL and getStatus -1, while
        // cutPaper still answers true without cutting.
        console.activity.setPrinterManager(null);
        assertEquals("PRINTER_NULL", answer("printReceipt", Map.of("text", "x")));
        assertEquals(-1, answer("getStatus", null));
        assertEquals(true, answer("cutPaper", null));
        assertEquals(0, printer.cuts);
    }

    @Test
    public void sdkInitAtStartRetriesOnceAfterPowerOn() throws Exception {
        // Starting unpowered, the first init at start fails and one retry after power-on makes the
        // second, so start waits for inits to reach 2.
        printer.powered = false;
        start(2);
        assertEquals(2, printer.inits);
        assertTrue(printer.powered && printer.ready);
    }
}
