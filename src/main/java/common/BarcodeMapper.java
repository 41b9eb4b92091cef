package common;

import android.graphics.Rect;

import barcode.DetectedBarcode;

import java.util.HashMap;
import java.util.Map;

public final class BarcodeMapper {
    private BarcodeMapper() {
    }

    /** The barcode as the channel sends it: its raw value and, when known, its box in the frame. */
    public static Map toMap(DetectedBarcode barcode) {
        Map<String, Object> map = new HashMap<>();
        map.put("rawValue", barcode.source.getRawValue());
        Rect box = barcode.boundingBox;
        if (box != null) {
            Map<String, Object> bounds = new HashMap<>();
            bounds.put("left", box.left);
            bounds.put("top", box.top);
            bounds.put("right", box.right);
            bounds.put("bottom", box.bottom);
            map.put("boundingBox", bounds);
        }
        return map;
    }
}
