/*
 * Turns MainActivity into a scriptable console. For each item, run splits the item into words and
 * hands them to play, then prints every activity the item started. In play, a leading keyword
 * (modes, recognizer, heard, surface) changes the simulated device. Any other first word names
 * channel vela/word, followed by a method and key=value arguments; their reply is printed as
 * success, notImplemented or pending.
 */
package app.vela.vela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import invocation.MethodInvocation;

import messaging.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

import reply.Reply;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity under Robolectric and plays the UI side's and the device's part for the
 * `;`-separated items of the system property "calls" (see README). Surefire runs it only when asked:
 * mvn -q test -Dtest=Start -Dcalls="device model; display modes"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    MainActivity activity;

    @Test
    public void run() {
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Prints what the surface side reports and never answers.
        this.activity.channels.get("vela/surface").uiHandler = (call, result) -> System.out.println("  UI side got " + call.method + " " + call.arguments);
        for (String item : System.getProperty("calls", "").split(";")) {
            List<String> words = new ArrayList<>(Arrays.asList(item.trim().split("\\s+")));
            // An empty property, or a blank item between semicolons, splits to a single empty word
            // and is skipped.
            if (words.get(0).isEmpty()) {
                continue;
            }
            System.out.println("> " + item.trim());
            // A failing item prints its exception and the script goes on to the next item.
            try {
                play(words);
            } catch (Exception e) {
                System.out.println("  threw " + e);
            }
            for (Intent started; (started = shadowOf(this.activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started.getAction() + " data=" + started.getData() + " package=" + started.getPackage());
            }
        }
    }

    void play(List<String> words) throws Exception {
        // The first word picks the action; the remaining words are its arguments.
        String word = words.remove(0);
        if (word.equals("modes")) {
            List<Display.Mode> modes = new ArrayList<>();
            for (String mode : words) {
                // "1920x1080@60" splits on x and @ into width, height and rate. Ids count from 1
                // in the given order.
                String[] parts = mode.split("[x@]");
                modes.add(MainActivityTest.mode(modes.size() + 1, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Float.parseFloat(parts[2])));
            }
            // The screen is sized to the first mode so that it becomes the current mode. "modes"
            // with no mode words throws here and is reported as threw.
            RuntimeEnvironment.setQualifiers("w" + modes.get(0).getPhysicalWidth() + "dp-h" + modes.get(0).getPhysicalHeight() + "dp-mdpi");
            ShadowDisplayManager.setSupportedModes(0, modes.toArray(new Display.Mode[0]));
        } else if (word.equals("recognizer")) {
            MainActivityTest.installRecognizer(this.activity, words.get(0));
        } else if (word.equals("heard")) {
            // Answers the oldest activity started for a result.
            ShadowActivity.IntentForResult listening = shadowOf(this.activity).getNextStartedActivityForResult();
            if (listening == null) {
                System.out.println("  no recognizer is listening");
                return;
            }
            // All words are joined into one result, e.g. "heard play music" yields "play music".
            Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(String.join(" ", words))));
            shadowOf(this.activity).receiveResult(listening.intent, Activity.RESULT_OK, heard);
        } else if (word.equals("surface")) {
            SurfaceView view = MainActivityTest.surfaceView(this.activity);
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                // "surface destroyed" releases the surface; "surface W H" reports a size change.
                if (words.get(0).equals("destroyed")) {
                    callback.surfaceDestroyed(view.getHolder());
                } else {
                    callback.surfaceChanged(view.getHolder(), 0, Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)));
                }
            }
        } else {
            Channel channel = this.activity.channels.get("vela/" + word);
            if (channel == null || words.isEmpty()) {
                System.out.println("  can't read this: no channel vela/" + word + " or no method");
                return;
            }
            String method = words.remove(0);
            Map<String, Object> arguments = new HashMap<>();
            for (String pair : words) {
                // The key runs up to the first '='. A pair without '=' makes substring throw,
                // which is reported as threw.
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(key.length() + 1);
                // Numeric values become Doubles, e.g. fps=24 gives 24.0, matching the Double
                // arguments the tests send; anything else stays a String.
                arguments.put(key, value.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(value) : value);
                // "path=update.apk" creates an empty file in the cache directory and passes its
                // absolute path, so install finds a file.
                if (key.equals("path") && !new File(value).isAbsolute()) {
                    File downloaded = new File(this.activity.getCacheDir(), value);
                    downloaded.createNewFile();
                    arguments.put(key, downloaded.getAbsolutePath());
                }
            }
            // The flag is a one-element array so that the anonymous Reply can set it. A handler
            // that answers within send sets it before the check below.
            boolean[] answered = {false};
            channel.send(new MethodInvocation(method, arguments), new Reply() {
                @Override
                public void success(Object result) {
                    answered[0] = true;
                    System.out.println("  " + word + " " + method + ": success " + result);
                }

                @Override
                public void notImplemented() {
                    answered[0] = true;
                    System.out.println("  " + word + " " + method + ": notImplemented");
                }
            });
            // A reply kept for later, as listen does, leaves the flag false.
            if (!answered[0]) {
                System.out.println("  " + word + " " + method + ": pending");
            }
        }
    }
}
