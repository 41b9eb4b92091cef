package core;

/** The size of a camera frame handed to the barcode detector. */
public final class ImageFrame {
    public final int width;
    public final int height;

    public ImageFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
