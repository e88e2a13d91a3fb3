// Stand-in for the Sketch image library (me.panpf.sketch), because it is not served; the app calls
// its minified member names, which this small replacement keeps. Sketch.a(context) is the process'
// one instance and a() its Configuration.
package me.panpf.sketch;

import android.content.Context;

/**
 * Entry point of the image display: one instance per process.
 */
public final class Sketch {

    private static Sketch instance;

    private final Configuration configuration = new Configuration();

    private Sketch() {
    }

    /** The instance for the app of context. */
    public static synchronized Sketch a(Context context) {
        if (instance == null) {
            instance = new Sketch();
        }
        return instance;
    }

    /** The caches and the display executor. */
    public Configuration a() {
        return configuration;
    }
}
