/*
 * Tracks the SurfaceView's surface as a native global object reference and reports it over the
 * channel as a "surface" call with wid, width and height. surfaceChanged creates the reference
 * once through a helper method found by reflection, then sends the current size. surfaceDestroyed
 * and releaseSurface send zeros, clear the stored reference and schedule a ReleaseTask for the old
 * one five seconds later on the main-thread handler. The stored value works both as the flag for
 * whether a reference exists and as the wid sent to the receiver.
 */
package app.vela.display;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.vela.vela.MainActivity;

import com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import messaging.Channel;

import java.lang.reflect.Method;
import java.util.Map;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final Activity activity;
    public final Channel channel;
    /**
     * Zero means no reference is held; any other value is what newGlobalObjectRef returned.
     */
    public long surfaceRef;
    public boolean surfaceSet;
    public SurfaceView surfaceView;

    /**
     * Both lookups stay null when the helper class cannot be loaded, which turns reference
     * creation off.
     */
    public static final Method newGlobalObjectRefMethod;
    public static final Method deleteGlobalObjectRefMethod;
    /**
     * Shared by all instances and bound to the main looper, so delayed releases run on the UI
     * thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    static {
        try {
            Method method = null;
            Class<MediaKitAndroidHelper> cls;
            try {
                cls = MediaKitAndroidHelper.class;
                // Reading a static field loads the helper class; failure means it is absent.
                int probe = MediaKitAndroidHelper.a;
            } catch (Throwable missing) {
                cls = null;
            }
            Method declaredMethod;
            if (cls != null) {
                // getDeclaredMethod throws instead of returning null when the method is missing,
                // and that throwable leaves the static initializer through sneakyThrow.
                Method lookup = cls.getDeclaredMethod("newGlobalObjectRef", Object.class);
                if (lookup != null) {
                    // setAccessible allows the call even when the helper method is not public.
                    lookup.setAccessible(true);
                    declaredMethod = lookup;
                } else {
                    declaredMethod = null;
                }
            } else {
                declaredMethod = null;
            }
            newGlobalObjectRefMethod = declaredMethod;
            if (cls != null) {
                Method lookup = cls.getDeclaredMethod("deleteGlobalObjectRef", Long.TYPE);
                if (lookup != null) {
                    lookup.setAccessible(true);
                    method = lookup;
                }
            }
            deleteGlobalObjectRefMethod = method;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public SurfaceCallback(MainActivity mainActivity, Channel channel) {
        this.activity = mainActivity;
        this.channel = channel;
    }

    public final void releaseSurface() {
        long ref = this.surfaceRef;
        // A zero reference makes a second release, or a release before any surfaceChanged, do
        // nothing.
        if (ref == 0) {
            return;
        }
        // Clearing first lets a later surfaceChanged create a fresh reference instead of reusing
        // the one being released.
        this.surfaceRef = 0L;
        Map args = MapsKt.mapOf(new Pair("wid", 0L), new Pair("width", 0L), new Pair("height", 0L));
        // The zero wid and size tell the receiver the surface is gone before the old reference is
        // released.
        this.channel.invokeMethod("surface", args, null);
        // The old reference goes to a ReleaseTask that runs 5000 ms later.
        handler.postDelayed(new ReleaseTask(ref, 0), 5000L);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        long ref = this.surfaceRef;
        // A reference is created only once per surface lifetime; later size changes reuse it.
        if (ref == 0) {
            long created = 0L;
            Surface surface = surfaceHolder.getSurface();
            try {
                Method method = newGlobalObjectRefMethod;
                Object invoke = method != null ? method.invoke(null, surface) : null;
                // A failed call, a missing method or a non-Long result leaves created at 0, so the
                // size is still reported, but with wid 0.
                Long boxed = invoke instanceof Long ? (Long) invoke : null;
                if (boxed != null) {
                    created = boxed.longValue();
                }
            } catch (Throwable th) {
                Log.e("vela", "newGlobalObjectRef", th);
            }
            this.surfaceRef = created;
        }
        // For example, a surface resized to 1280 by 720 sends the held reference as wid, width
        // 1280 and height 720.
        Map args = MapsKt.mapOf(new Pair("wid", Long.valueOf(this.surfaceRef)), new Pair("width", Integer.valueOf(width)), new Pair("height", Integer.valueOf(height)));
        this.channel.invokeMethod("surface", args, null);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Destroying the surface takes the same path as an explicit release.
        releaseSurface();
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
