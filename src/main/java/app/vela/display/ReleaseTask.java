/*
 * Posted by SurfaceCallback five seconds after a release; [kind] picks the work: 0 deletes the
 * surface's old global object reference [ref] through the helper, when the helper has the method.
 */
package app.vela.display;

import android.util.Log;

import java.lang.reflect.Method;

public final class ReleaseTask implements Runnable {
    public final long ref;
    public final int kind;

    public ReleaseTask(long ref, int kind) {
        this.ref = ref;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Method method = SurfaceCallback.deleteGlobalObjectRefMethod;
                if (method == null) {
                    return;
                }
                try {
                    method.invoke(null, Long.valueOf(this.ref));
                } catch (Throwable th) {
                    Log.e("vela", "deleteGlobalObjectRef", th);
                }
                return;
        }
    }
}
