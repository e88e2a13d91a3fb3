// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served. The
// app reaches it as Sketch.a(context).a() and calls d(), e() and f() by those minified names.
package me.panpf.sketch;

/**
 * The parts shared by every display: the image size cache d(), the display executor e() and the
 * memory cache f().
 */
public final class Configuration {

    private final ImageSizeCache sizeCache = new ImageSizeCache();
    private final MemoryCache memoryCache = new MemoryCache();
    private final DisplayExecutor displayExecutor = new DisplayExecutor(sizeCache, memoryCache);

    Configuration() {
    }

    /** The cache of image sizes read from file headers. */
    public ImageSizeCache d() {
        return sizeCache;
    }

    /** The executor that decodes the images being displayed. */
    public DisplayExecutor e() {
        return displayExecutor;
    }

    /** The memory cache of decoded images. */
    public MemoryCache f() {
        return memoryCache;
    }
}
