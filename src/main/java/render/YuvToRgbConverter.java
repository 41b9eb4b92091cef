package render;

/**
 * The RenderScript state of one YUV to RGB conversion (ImageYuvConverter does the work): the
 * RenderScript, its YUV to RGB script, the YUV bytes and buffer, and the input and output allocations.
 */
public final class YuvToRgbConverter {
    public Object renderScript;
    public Object script;
    public Object yuvBytes;
    public Object yuvBuffer;
    public Object inputAllocation;
    public Object outputAllocation;
}
