package selectors;

import android.view.Display;

import kotlin.jvm.functions.Function1;

/** A sort key chosen by [key]: 18 keys a Display.Mode by its refresh rate. */
public final class SortKeys implements Function1 {
    public final int key;

    public SortKeys(int key) {
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.key) {
            case 18:
                return Float.valueOf(((Display.Mode) obj).getRefreshRate());
            default:
                throw new IllegalArgumentException("sort key " + this.key);
        }
    }
}
