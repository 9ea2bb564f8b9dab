/*
 * Serves as the first sort key in matchFrameRate's mode ordering, so exact rate matches come apart
 * from near ones; the key depends only on the fps fixed at construction and the mode given.
 */
package app.vela.display;

import android.view.Display;

import app.vela.vela.MainActivity;

import kotlin.jvm.functions.Function1;

/** Sort key for a mode: whether its refresh rate misses [fps] by more than the exact-match tolerance. */
public final class RefreshRateFilter implements Function1 {
    public final double fps;

    public RefreshRateFilter(double fps) {
        this.fps = fps;
    }

    @Override
    public final Object invoke(Object obj) {
        Display.Mode mode = (Display.Mode) obj;
        return Boolean.valueOf(MainActivity.rateMismatch(this.fps, mode) > 0.0005d);
    }
}
