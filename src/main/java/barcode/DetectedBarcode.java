package barcode;

import android.graphics.Rect;

/** A barcode found in a camera frame: what the detector read and where it lies in the frame. */
public final class DetectedBarcode {
    /** What the detector read. */
    public interface Source {
        String getRawValue();
    }

    public final Source source;
    public final Rect boundingBox;

    public DetectedBarcode(Source source, Rect boundingBox) {
        this.source = source;
        this.boundingBox = boundingBox;
    }
}
