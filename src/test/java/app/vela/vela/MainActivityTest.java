/*
 * Robolectric tests that drive MainActivity the way the UI side would. Each test gets a freshly
 * set-up activity and sends MethodInvocations through its Channels, collecting each reply in an
 * Answer. The tests then check the reply and its side effects: window attributes, started
 * activities, or the helper's refs map. The call, installRecognizer, mode and surfaceView helpers
 * are static or package-visible so that Start can reuse them to build the same device state.
 */
package app.vela.vela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper;

import invocation.MethodInvocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import reply.Reply;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Stands for the UI side's end of one call. */
    static final class Answer implements Reply {
        /**
         * Holds "pending" until a reply arrives, so a reply never given can be told apart from
         * success(null).
         */
        Object value = "pending";

        @Override
        public void success(Object result) {
            this.value = result;
        }

        @Override
        public void notImplemented() {
            this.value = "notImplemented";
        }
    }

    /**
     * JUnit makes a new test instance for each test, so every test starts from its own created,
     * started and resumed activity.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * keyValues alternate key and value, so an odd count throws. The value is read right after
     * send returns, so a handler that keeps the reply for later yields "pending".
     */
    Object call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Answer answer = new Answer();
        this.activity.channels.get(channel).send(new MethodInvocation(method, arguments), answer);
        return answer.value;
    }

    /** Installs a speech recognizer from the package, as the device would. */
    static void installRecognizer(MainActivity activity, String packageName) {
        // Registering for the same free-form intent that MainActivity.speechIntent builds makes a
        // package-manager query for it resolve to packageName.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = packageName;
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(MainActivity.speechIntent(null, null), recognizer);
    }

    /**
     * Display.Mode's (id, width, height, refresh rate) constructor is not public, so it is reached
     * by reflection.
     */
    static Display.Mode mode(int id, int width, int height, float rate) {
        return ReflectionHelpers.callConstructor(Display.Mode.class, ClassParameter.from(int.class, id),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height), ClassParameter.from(float.class, rate));
    }

    @Test
    public void deviceModelJoinsMakerUnlessTheModelNamesIt() {
        // Without the television qualifier the ui mode type is not television.
        assertEquals(false, call("vela/device", "isTv"));
        // Each row holds maker, model and expected result. The model keeps its own name when it
        // already starts with the maker in any case ("maker Z"), surrounding spaces are trimmed,
        // and an empty maker leaves the model alone.
        String[][] cases = {{"Maker", "X1", "Maker X1"}, {"Maker", "maker Z", "maker Z"}, {"Google", " Pixel 4 ", "Pixel 4"}, {"", "X1", "X1"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            assertEquals(c[2], call("vela/device", "model"));
        }
    }

    @Test
    @Config(qualifiers = "television")
    public void deviceIsTvOnATelevision() {
        assertEquals(true, call("vela/device", "isTv"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void displayListsModesMatchesFrameRatesAndRestores() {
        // With the 1920x1080 qualifiers, mode 1 (60 Hz) is the current mode, as the width, height
        // and rate asserts below show.
        ShadowDisplayManager.setSupportedModes(0, mode(1, 1920, 1080, 60f), mode(2, 1920, 1080, 23.976f),
                mode(3, 1920, 1080, 48f), mode(4, 1920, 1080, 24f), mode(5, 1280, 720, 25f));
        Map modes = (Map) call("vela/display", "modes");
        assertEquals(1920, modes.get("width"));
        assertEquals(1080, modes.get("height"));
        assertEquals(60.0, modes.get("rate"));
        // Modes keep the given order and print as WxH@rate with three decimals.
        assertEquals(Arrays.asList("1920x1080@60.000", "1920x1080@23.976", "1920x1080@48.000", "1920x1080@24.000", "1280x720@25.000"), modes.get("modes"));

        // An exact rate beats a near one, and the lowest exact rate wins.
        assertEquals(Arrays.asList(24.0, true), call("vela/display", "matchFrameRate", "fps", 24.0));
        // For 24 fps, rateMismatch gives 0 for both 24 Hz and 48 Hz, about 0.001 for 23.976 Hz,
        // and 12/48 = 0.25 for 60 Hz. Mode 4 wins as the lowest exact rate.
        assertEquals(4, this.activity.getWindow().getAttributes().preferredDisplayModeId);
        // A near rate is taken when no exact one fits.
        assertEquals(Arrays.asList(48.0, true), call("vela/display", "matchFrameRate", "fps", 47.952));
        // For 47.952 fps, 48 Hz gives about 0.001, 60 Hz about 0.251, and 24 Hz about 0.5 (its
        // multiple rounds up to 1). So mode 3 is taken.
        assertEquals(3, this.activity.getWindow().getAttributes().preferredDisplayModeId);
        // The current 60 Hz mode already fits 30 fps.
        assertEquals(Arrays.asList(60.0, false), call("vela/display", "matchFrameRate", "fps", 30.0));
        // 25 fps fits only a mode of another size; under 10 fps and no fps are not matched.
        assertNull(call("vela/display", "matchFrameRate", "fps", 25.0));
        // 5 fps lies under the 10 fps floor.
        assertNull(call("vela/display", "matchFrameRate", "fps", 5.0));
        // With no fps argument, no match is made.
        assertNull(call("vela/display", "matchFrameRate"));
        // The 30, 25, 5 and missing fps calls left the earlier preference in place.
        assertEquals(3, this.activity.getWindow().getAttributes().preferredDisplayModeId);

        // Restore sets the preferred mode id back to 0, meaning no preference.
        assertNull(call("vela/display", "restore"));
        assertEquals(0, this.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void speechListensThroughThePreferredRecognizer() {
        // No recognizer has been registered yet.
        assertEquals(false, call("vela/speech", "available"));
        installRecognizer(this.activity, "com.google.android.tts");
        assertEquals(true, call("vela/speech", "available"));

        Answer first = new Answer();
        // listen with null arguments: argument() then yields null for every key, so no language
        // extra is set.
        this.activity.channels.get("vela/speech").send(new MethodInvocation("listen", null), first);
        Answer second = new Answer();
        this.activity.channels.get("vela/speech").send(new MethodInvocation("listen", Map.of("language", "de-DE")), second);
        // After the second listen, the first reply has been answered with null, and the second is
        // left waiting in pendingSpeechResult.
        assertNull(first.value);
        assertEquals("pending", second.value);

        ShadowActivity shadow = shadowOf(this.activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The request code that MainActivity.onActivityResult accepts.
        assertEquals(4242, started.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // The intent is aimed at the registered recognizer's package.
        assertEquals("com.google.android.tts", started.intent.getPackage());
        assertEquals("de-DE", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Only the first result, "play", is passed on, because onActivityResult takes
        // results.get(0).
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("play", "pay")));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, heard);
        assertEquals("play", second.value);
        // The parked reply is cleared before being answered, so a later result for the same code
        // finds nothing to answer.
        assertNull(this.activity.pendingSpeechResult);

        Answer cancelled = new Answer();
        this.activity.channels.get("vela/speech").send(new MethodInvocation("listen", null), cancelled);
        // A cancelled result with no data answers null rather than leaving the reply pending.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.value);
    }

    @Test
    public void updaterInstallsADownloadedFile() throws Exception {
        shadowOf(this.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("vela/updater", "canInstall"));

        // The settings screen opens for this app's own package URI.
        assertEquals(true, call("vela/updater", "openInstallSettings"));
        Intent settings = shadowOf(this.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:app.vela.vela", settings.getDataString());

        File update = new File(this.activity.getCacheDir(), "update.apk");
        assertTrue(update.createNewFile());
        // The file is offered to the installer through a content URI under the updates authority,
        // not as a file path.
        assertEquals(true, call("vela/updater", "install", "path", update.getAbsolutePath()));
        Intent installer = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://app.vela.vela.updates/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A path whose file does not exist answers false.
        assertEquals(false, call("vela/updater", "install", "path", new File(this.activity.getCacheDir(), "gone.apk").getAbsolutePath()));
    }

    @Test
    public void surfaceReportsSizesAndReleasesTheReferenceLater() {
        List<MethodInvocation> sent = new ArrayList<>();
        // Records each call the surface side sends to the UI side and never answers it.
        this.activity.channels.get("vela/surface").uiHandler = (call, result) -> sent.add(call);
        // The fake holder's callbacks include the SurfaceCallback that onCreate registered.
        Set<SurfaceHolder.Callback> callbacks = shadowOf(surfaceView(this.activity)).getFakeSurfaceHolder().getCallbacks();
        SurfaceHolder holder = surfaceView(this.activity).getHolder();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceChanged(holder, 0, 1280, 720);
            callback.surfaceChanged(holder, 0, 1920, 1080);
        }
        // The handle comes from the first report; it is a key of the helper's refs map.
        long wid = (Long) sent.get(0).argument("wid");
        assertTrue(wid != 0 && MediaKitAndroidHelper.refs.containsKey(wid));
        assertEquals(Map.of("wid", wid, "width", 1280, "height", 720), sent.get(0).arguments);
        // The same wid is reported on the second change, so one reference serves the surface
        // across size changes.
        assertEquals(Map.of("wid", wid, "width", 1920, "height", 1080), sent.get(1).arguments);

        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(holder);
        }
        // The zeros are Longs while the sizes were Integers; Map.equals compares with equals, so
        // the boxed types must match.
        assertEquals(Map.of("wid", 0L, "width", 0L, "height", 0L), sent.get(2).arguments);
        // The reference outlives the destroy until the delayed ReleaseTask runs.
        assertTrue(MediaKitAndroidHelper.refs.containsKey(wid));
        // Advancing the main looper five seconds runs the posted ReleaseTask, which deletes the
        // handle through deleteGlobalObjectRefMethod.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(MediaKitAndroidHelper.refs.containsKey(wid));
    }

    static SurfaceView surfaceView(MainActivity activity) {
        // setContentView put the SurfaceView as the only child of the content frame.
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : this.activity.channels.keySet()) {
            // vela/surface has no handler, so Channel.send answers notImplemented. The other
            // channels' handlers answer unknown methods the same way. The channel name labels a
            // failing assert.
            assertEquals(channel, "notImplemented", call(channel, "unknown"));
        }
    }
}
