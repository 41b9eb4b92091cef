package camera.stream;

import android.app.Activity;

import cameraview.CameraHandle;
import options.ScanMode;
import render.YuvToRgbConverter;

import java.util.List;

/**
 * A scanner session's settings and state, read by ImageYuvConverter for each frame's barcodes: the
 * scan mode, the sorted values last reported, the scan window (left, top, right, bottom as fractions
 * of the frame), whether the frame goes back as an image, where the results go, the camera, and the
 * RenderScript state that turns frames into images.
 */
public final class FrameProcessor {
    /** Hears the barcodes of a frame, with the frame as PNG bytes and its size when images are asked for. */
    public interface Callback {
        void onDetected(List barcodes, byte[] image, Integer width, Integer height);
    }

    public final Activity activity;
    public final Callback callback;
    public ScanMode scanMode = ScanMode.NO_DUPLICATES;
    public List lastScanned;
    public List scanWindow;
    public boolean returnImage;
    public CameraHandle cameraHandle;
    public final YuvToRgbConverter converter = new YuvToRgbConverter();

    public FrameProcessor(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
