/*
 * Feeds barcode lists through ImageYuvConverter into a FrameProcessor built on a Robolectric
 * activity, and records every callback the processor makes as barcodes, image, width and height.
 * Tests set the processor's scanMode, scanWindow and returnImage fields directly before scanning,
 * then read the calls back through reported, which joins each barcode map's rawValue. The nested
 * Yuv image supplies a frame of one grey for the path that returns images.
 */
package camera.stream;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;
import android.media.Image;

import barcode.DetectedBarcode;
import core.ImageFrame;
import options.ScanMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BarcodeFrameTest {
    /**
     * One entry per processor callback: the barcode list, the image bytes or null, then width and
     * height.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final FrameProcessor processor = new FrameProcessor(
            Robolectric.buildActivity(Activity.class).setup().get(),
            (barcodes, image, width, height) -> calls.add(new Object[] {barcodes, image, width, height}));

    private static DetectedBarcode code(String value, Rect box) {
        // The lambda supplies the raw value, and box may be null for a barcode that has no
        // bounding rectangle.
        return new DetectedBarcode(() -> value, box);
    }

    private void scan(Image image, DetectedBarcode... codes) {
        // Every scan uses a 100 by 200 frame, the size that scanWindow fractions are scaled
        // against.
        new ImageYuvConverter(processor, new ImageFrame(100, 200), image).invoke(Arrays.asList(codes));
    }

    private String reported(int call) {
        StringBuilder values = new StringBuilder();
        // Each recorded barcode is read as a map keyed by rawValue, in the order the processor
        // reported them.
        for (Object map : (List) calls.get(call)[0]) values.append(((Map) map).get("rawValue")).append(' ');
        return values.toString().trim();
    }

    @Test
    public void noDuplicatesDropsAFrameWithTheSameSortedValues() {
        // The second scan carries the same values in another order, so under the initial scan mode
        // it is dropped, and the report keeps the first frame's order, b a.
        scan(null, code("b", null), code("a", null));
        scan(null, code("a", null), code("b", null));
        scan(null, code("c", null));
        assertEquals(2, calls.size());
        assertEquals("b a", reported(0));
        assertEquals("c", reported(1));
        assertNull(calls.get(0)[1]);
        // Once scanMode is NORMAL, repeating c is reported again, which brings the count to 3.
        processor.scanMode = ScanMode.NORMAL;
        scan(null, code("c", null));
        assertEquals(3, calls.size());
    }

    @Test
    public void scanWindowKeepsOnlyBarcodesInsideItsFractionsOfTheFrame() {
        processor.scanMode = ScanMode.NORMAL;
        processor.scanWindow = Arrays.asList(0.25, 0.25, 0.75, 0.75); // 25,50 - 75,150
        // in lies exactly on the window edges and is kept; out starts at x 20, left of 25, and
        // nobox has no rectangle, so both are dropped.
        scan(null, code("in", new Rect(25, 50, 75, 150)), code("out", new Rect(20, 60, 70, 140)),
                code("nobox", null));
        // below reaches y 160, past the bottom edge at 150, so this frame yields no callback at
        // all.
        scan(null, code("below", new Rect(30, 100, 70, 160)));
        // A NaN left fraction lets no barcode through, so this frame is not reported either,
        // leaving a single call.
        processor.scanWindow = Arrays.asList(Float.NaN, 0, 1, 1);
        scan(null, code("nan", new Rect(30, 100, 70, 160)));
        assertEquals(1, calls.size());
        assertEquals("in", reported(0));
    }

    @Test
    public void withImagesTheFrameComesBackAsARotatedPng() {
        // returnImage makes the processor hand the frame back as image bytes instead of null.
        processor.returnImage = true;
        scan(new Yuv(8, 4), code("x", null));
        Object[] call = calls.get(0);
        byte[] png = (byte[]) call[1];
        // In the PNG signature, bytes 1 to 3 spell PNG after the first byte.
        assertEquals("PNG", new String(png, 1, 3));
        // The 8 by 4 frame is reported as width 4 and height 8, so the image was turned a quarter
        // turn.
        assertEquals(4, call[2]);
        assertEquals(8, call[3]);
        // The next frame reuses the RenderScript context of the first.
        Object renderScript = processor.converter.renderScript;
        scan(new Yuv(8, 4), code("y", null));
        assertEquals("PNG", new String((byte[]) calls.get(1)[1], 1, 3));
        assertSame(renderScript, processor.converter.renderScript);
    }

    /** A planar YUV 4:2:0 frame of one grey. */
    static final class Yuv extends Image {
        final int width, height;

        Yuv(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Every byte is 128, so luma and both chroma planes hold one value; pixel stride 1 marks
         * each plane as unpacked.
         */
        private Plane plane(int size, int rowStride) {
            byte[] bytes = new byte[size];
            Arrays.fill(bytes, (byte) 128);
            return new Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        public int getFormat() { return 35; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public void close() { }

        public Plane[] getPlanes() {
            // Each chroma plane is half the width by half the height: for 8 by 4 that is 4 times
            // 2, or 8 bytes, with a row stride of 4.
            int chroma = width / 2 * (height / 2);
            return new Plane[] {plane(width * height, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        }
    }
}
