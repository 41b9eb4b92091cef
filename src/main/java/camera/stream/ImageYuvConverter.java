/*
 * Handles the barcodes found in one camera frame and hands the ones that pass to the frame
 * processor's callback. In NO_DUPLICATES mode, a frame whose sorted raw values match the previous
 * report is dropped; lastScanned on the frame processor keeps that memory across frames. When a
 * scan window is set, only barcodes whose bounding box lies fully inside it are kept. If
 * returnImage is set, the YUV image is repacked into one byte buffer and converted to RGBA by a
 * RenderScript intrinsic, then rotated and PNG-encoded; the RenderScript objects are cached on the
 * shared converter under its lock.
 */
package camera.stream;

import barcode.DetectedBarcode;
import cameraview.CameraHandle;
import collection.ListUtils;
import common.BarcodeMapper;
import common.BufferSlices;
import common.FloatMath;
import core.ImageFrame;
import lambda.UnaryFunction;
import options.ScanMode;
import render.YuvToRgbConverter;
import unit.UnitValue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import androidx.camera.core.impl.U_2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImageYuvConverter implements UnaryFunction {
    public final FrameProcessor frameProcessor;
    /**
     * Supplies the width and height that scale the scan window; image supplies the pixels.
     */
    public final ImageFrame frame;
    public final Image image;

    public ImageYuvConverter(FrameProcessor frameProcessor, ImageFrame frame, Image image) {
        this.frameProcessor = frameProcessor;
        this.frame = frame;
        this.image = image;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is the list of detected barcodes; the return value is always
        // UnitValue.INSTANCE.
        List barcodes = (List) obj;
        if (this.frameProcessor.scanMode == ScanMode.NO_DUPLICATES) {
            // A frame whose sorted raw values equal the last reported ones is skipped
            ArrayList rawValues = new ArrayList<>();
            for (DetectedBarcode barcode : (List<DetectedBarcode>) barcodes) {
                String rawValue = barcode.source.getRawValue();
                if (rawValue != null) {
                    rawValues.add(rawValue);
                }
            }
            List sortedValues;
            if (rawValues.size() <= 1) {
                sortedValues = ListUtils.toList(rawValues);
            } else {
                // Typing the array as Comparable[] allows the cast and a natural-order sort of the
                // strings, so ["b", "a"] and ["a", "b"] give the same list.
                Object[] values = rawValues.toArray(new Comparable[0]);
                Comparable[] comparables = (Comparable[]) values;
                if (comparables.length > 1) {
                    Arrays.sort(comparables);
                }
                sortedValues = Arrays.asList(values);
            }
            // A repeat, such as a last report of ["a", "b"] and a new frame giving ["b", "a"],
            // returns here without calling the callback.
            if (sortedValues.equals(this.frameProcessor.lastScanned)) {
                return UnitValue.INSTANCE;
            }
            // An empty list is never stored. A frame with no raw values therefore leaves the
            // memory intact, and the same codes seen after such a gap are still skipped.
            if (!sortedValues.isEmpty()) {
                this.frameProcessor.lastScanned = sortedValues;
            }
        }
        ArrayList results = new ArrayList<>();
        for (DetectedBarcode barcode : (List<DetectedBarcode>) barcodes) {
            // With no window, every barcode is reported.
            List scanWindow = this.frameProcessor.scanWindow;
            if (scanWindow == null) {
                results.add(BarcodeMapper.toMap(barcode));
                continue;
            }
            // The scan window holds fractions of the frame size: left, top, right, bottom
            boolean inside = false;
            Rect boundingBox = barcode.boundingBox;
            // With a window set, a barcode without a bounding box is dropped.
            if (boundingBox != null) {
                try {
                    float width = this.frame.width;
                    float height = this.frame.height;
                    // For example, window [0.1, 0.2, 0.9, 0.8] on a 1000 x 500 frame gives
                    // Rect(100, 100, 900, 400), and the barcode's box must fit entirely within it.
                    int left = FloatMath.roundToInt(((Number) scanWindow.get(0)).floatValue() * width);
                    int top = FloatMath.roundToInt(((Number) scanWindow.get(1)).floatValue() * height);
                    int right = FloatMath.roundToInt(((Number) scanWindow.get(2)).floatValue() * width);
                    int bottom = FloatMath.roundToInt(((Number) scanWindow.get(3)).floatValue() * height);
                    inside = new Rect(left, top, right, bottom).contains(boundingBox);
                } catch (IllegalArgumentException unused) {
                    inside = false;
                }
            }
            if (inside) {
                results.add(BarcodeMapper.toMap(barcode));
            }
        }
        // The callback never receives an empty list.
        if (!results.isEmpty()) {
            if (!this.frameProcessor.returnImage) {
                // Without the image, the PNG bytes and both dimensions are passed as null.
                this.frameProcessor.callback.onDetected(results, null, null, null);
            } else {
                // The bitmap has the unrotated image size; rotation happens after conversion.
                Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                Context applicationContext = this.frameProcessor.activity.getApplicationContext();
                // One RenderScript context, script and pair of allocations serve all the frames
                YuvToRgbConverter converter = this.frameProcessor.converter;
                synchronized (converter) {
                    // The first use creates the RenderScript context and script. yuvBytes starts
                    // empty, so the length check forces allocations to be built on the first
                    // frame.
                    if (converter.renderScript == null) {
                        RenderScript renderScriptCreate = RenderScript.create(applicationContext);
                        converter.renderScript = renderScriptCreate;
                        converter.script = ScriptIntrinsicYuvToRGB.create(renderScriptCreate, Element.U8_4(renderScriptCreate));
                        converter.yuvBytes = new byte[0];
                    }
                    // Holds the repacked frame from the previous call and is reused when it fits.
                    ByteBuffer byteBuffer = (ByteBuffer) converter.yuvBuffer;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane yPlane = image.getPlanes()[0];
                    ByteBuffer yBuffer = yPlane.getBuffer();
                    int yRowStride = yPlane.getRowStride();
                    int yPixelStride = yPlane.getPixelStride();
                    // Integer division: a 641-pixel width gives 320 chroma columns.
                    int chromaWidth = width / 2;
                    int chromaHeight = height / 2;
                    Image.Plane uPlane = image.getPlanes()[1];
                    ByteBuffer uBuffer = uPlane.getBuffer();
                    int uRowStride = uPlane.getRowStride();
                    int uPixelStride = uPlane.getPixelStride();
                    Image.Plane vPlane = image.getPlanes()[2];
                    ByteBuffer vBuffer = vPlane.getBuffer();
                    int vRowStride = vPlane.getRowStride();
                    int vPixelStride = vPlane.getPixelStride();
                    // These checks throw IllegalArgumentException, which nothing here catches. The
                    // exception leaves invoke, and leaving the synchronized block releases the
                    // converter lock.
                    if (yPixelStride != 1) {
                        throw new IllegalArgumentException("Pixel stride for Y plane must be 1 but got " + yPixelStride + " instead.");
                    }
                    if (uPixelStride != vPixelStride || uRowStride != vRowStride) {
                        throw new IllegalArgumentException("U and V planes must have the same pixel and row strides but got pixel="
                                + uPixelStride + " row=" + uRowStride + " for U and pixel=" + vPixelStride + " and row="
                                + vRowStride + " for V");
                    }
                    if (uPixelStride != 1 && uPixelStride != 2) {
                        throw new IllegalArgumentException("Supported pixel strides for U and V planes are 1 and 2");
                    }
                    // YUV_420_888 for planar chroma, NV21 for interleaved chroma
                    int yuvFormat = uPixelStride == 1 ? ImageFormat.YUV_420_888 : ImageFormat.NV21;
                    int imageWidth = image.getWidth();
                    // Full 4:2:0 size: 640 x 480 gives 307200 luma bytes plus 153600 chroma bytes,
                    // 460800 in all.
                    int size = image.getHeight() * imageWidth * 3 / 2;
                    // A buffer that is large enough, writable and direct is kept, even if it is
                    // larger than needed.
                    if (byteBuffer == null || byteBuffer.capacity() < size || byteBuffer.isReadOnly() || !byteBuffer.isDirect()) {
                        byteBuffer = ByteBuffer.allocateDirect(size);
                    }
                    byteBuffer.rewind();
                    int ySize = width * height;
                    int chromaSize = chromaWidth * chromaHeight;
                    // Copy the planes row by row wherever rows are padded
                    if (yRowStride > width) {
                        if (yPixelStride != 1) {
                            throw new IllegalArgumentException("use removePaddingCompact with pixelStride == 1");
                        }
                        byteBuffer.position(0);
                        // For example, width 640 with row stride 704 copies 640 bytes from offsets
                        // 0, 704, 1408 and so on, dropping the padding.
                        for (int row = 0; row < height; row++) {
                            byteBuffer.put(BufferSlices.slice(row * yRowStride, yBuffer, width));
                        }
                    } else {
                        byteBuffer.position(0);
                        // Rows without padding are copied in one bulk put.
                        byteBuffer.put(yBuffer);
                    }
                    if (yuvFormat == ImageFormat.YUV_420_888) {
                        if (uRowStride > chromaWidth) {
                            if (uPixelStride != 1) {
                                throw new IllegalArgumentException("use removePaddingCompact with pixelStride == 1");
                            }
                            // In the planar layout for 640 x 480, U rows start at 307200 and V
                            // rows at 384000.
                            byteBuffer.position(ySize);
                            for (int row = 0; row < chromaHeight; row++) {
                                byteBuffer.put(BufferSlices.slice(row * uRowStride, uBuffer, chromaWidth));
                            }
                            int vOffset = ySize + chromaSize;
                            if (vPixelStride != 1) {
                                throw new IllegalArgumentException("use removePaddingCompact with pixelStride == 1");
                            }
                            byteBuffer.position(vOffset);
                            for (int row = 0; row < chromaHeight; row++) {
                                byteBuffer.put(BufferSlices.slice(row * vRowStride, vBuffer, chromaWidth));
                            }
                        } else {
                            byteBuffer.position(ySize);
                            byteBuffer.put(uBuffer);
                            byteBuffer.position(ySize + chromaSize);
                            byteBuffer.put(vBuffer);
                        }
                    } else {
                        // Interleaved rows hold two bytes per chroma column, so 640 x 480 gives
                        // rows of 640 bytes.
                        int chromaRowLength = chromaWidth * 2;
                        if (uRowStride > chromaRowLength) {
                            if (uPixelStride != 2) {
                                throw new IllegalArgumentException("use removePaddingNotCompact pixelStride == 2");
                            }
                            byteBuffer.position(ySize);
                            // The first chromaHeight - 1 rows come from the V buffer at multiples
                            // of the row stride. The last row is read from the U buffer, starting
                            // one byte before its row offset.
                            int rows = chromaHeight - 1;
                            for (int row = 0; row < rows; row++) {
                                byteBuffer.put(BufferSlices.slice(row * uRowStride, vBuffer, chromaRowLength));
                            }
                            byteBuffer.put(BufferSlices.slice(rows * uRowStride - 1, uBuffer, chromaRowLength));
                        } else {
                            byteBuffer.position(ySize);
                            // Without padding, up to chromaHeight * vRowStride - 1 bytes of the V
                            // buffer are copied. The U buffer's last byte then goes into the
                            // output's last byte by an absolute put, which leaves the position
                            // unchanged.
                            int length = chromaHeight * vRowStride - 1;
                            byteBuffer.put(vBuffer.capacity() > length ? BufferSlices.slice(0, vBuffer, length) : vBuffer);
                            byte last = uBuffer.get(uBuffer.capacity() - 1);
                            byteBuffer.put(byteBuffer.capacity() - 1, last);
                        }
                    }
                    // Rewinding lets the get() below read from offset 0, and the buffer is stored
                    // for the next frame to reuse.
                    byteBuffer.rewind();
                    converter.yuvBuffer = byteBuffer;
                    Allocation allocation = (Allocation) converter.inputAllocation;
                    boolean recreate;
                    // The allocations and the byte array are rebuilt when the width, height, YUV
                    // format or buffer capacity changes; otherwise the previous ones are reused.
                    if (allocation != null && allocation.getType().getX() == image.getWidth()) {
                        if (allocation.getType().getY() == image.getHeight()) {
                            if (allocation.getType().getYuv() == yuvFormat && ((byte[]) converter.yuvBytes).length == byteBuffer.capacity()) {
                                recreate = false;
                            } else {
                                recreate = true;
                            }
                        } else {
                            recreate = true;
                        }
                    } else {
                        recreate = true;
                    }
                    if (recreate) {
                        RenderScript renderScript = (RenderScript) converter.renderScript;
                        Element elementU8 = Element.U8(renderScript);
                        Type.Builder inputType = new Type.Builder(renderScript, elementU8).setX(image.getWidth()).setY(image.getHeight())
                                .setYuvFormat(yuvFormat);
                        converter.inputAllocation = Allocation.createTyped(renderScript, inputType.create(), Allocation.USAGE_SCRIPT);
                        converter.yuvBytes = new byte[byteBuffer.capacity()];
                        Element elementRGBA_8888 = Element.RGBA_8888(renderScript);
                        Type.Builder outputType = new Type.Builder(renderScript, elementRGBA_8888).setX(image.getWidth()).setY(image.getHeight());
                        converter.outputAllocation = Allocation.createTyped(renderScript, outputType.create(), Allocation.USAGE_SCRIPT);
                    }
                    // Fills yuvBytes with as many bytes as the buffer's capacity. The rebuild
                    // check keeps the array length equal to that capacity, and the rewind keeps
                    // the whole buffer readable.
                    byteBuffer.get((byte[]) converter.yuvBytes);
                    Allocation allocation4 = (Allocation) converter.inputAllocation;
                    allocation4.copyFrom((byte[]) converter.yuvBytes);
                    Allocation allocation5 = (Allocation) converter.inputAllocation;
                    allocation5.copyFrom((byte[]) converter.yuvBytes);
                    ((ScriptIntrinsicYuvToRGB) converter.script).setInput((Allocation) converter.inputAllocation);
                    ((ScriptIntrinsicYuvToRGB) converter.script).forEach((Allocation) converter.outputAllocation);
                    // The output allocation has the bitmap's size, and copyTo fills the bitmap
                    // with the RGBA result.
                    Allocation allocation6 = (Allocation) converter.outputAllocation;
                    allocation6.copyTo(bitmap);
                }
                CameraHandle cameraHandle = this.frameProcessor.cameraHandle;
                float rotation;
                U_2 cameraInfo;
                // The rotation comes from the camera info when the camera handle has one;
                // otherwise 90 degrees is used.
                if (cameraHandle != null && (cameraInfo = cameraHandle.camera.cameraInfo) != null) {
                    rotation = cameraInfo.a.a();
                } else {
                    rotation = 90.0f;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotating by 90 or 270 swaps the sides, so a 640 x 480 frame becomes 480 x 640.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect.
                rotated.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] png = byteArrayOutputStream.toByteArray();
                int width = rotated.getWidth();
                int height = rotated.getHeight();
                // The dimensions are read before recycle, which frees the rotated bitmap's pixels.
                rotated.recycle();
                // The callback gets the rotated size, which matches the PNG.
                this.frameProcessor.callback.onDetected(results, png, width, height);
            }
        }
        return UnitValue.INSTANCE;
    }
}
