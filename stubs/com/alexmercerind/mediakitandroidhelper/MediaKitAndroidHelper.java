/*
 * Stand-in for the video library's native Android helper, whose JNI global object references
 * can't be had here. It holds each object under a new non-zero handle until that handle is
 * deleted, so SurfaceCallback's reference life cycle runs as on a device.
 */
package com.alexmercerind.mediakitandroidhelper;

import java.util.HashMap;
import java.util.Map;

public final class MediaKitAndroidHelper {
    /** Read by SurfaceCallback as a probe that the helper is present. */
    public static int a;

    /** The objects held, by handle. */
    public static final Map<Long, Object> refs = new HashMap<>();
    private static long next;

    public static synchronized long newGlobalObjectRef(Object obj) {
        refs.put(++next, obj);
        return next;
    }

    public static synchronized void deleteGlobalObjectRef(long ref) {
        refs.remove(ref);
    }
}
