/*
 * The app's start. It shows the video SurfaceView and opens the channels that the UI side talks
 * over: vela/device, vela/display, vela/speech and vela/updater, each answered by a
 * PlatformChannelHandler of its kind, and vela/surface, over which SurfaceCallback reports the
 * surface. The speech branch parks its reply here until the recognizer's result comes back.
 */
package app.vela.vela;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.SurfaceView;

import app.vela.display.PlatformChannelHandler;
import app.vela.display.SurfaceCallback;

import messaging.Channel;

import reply.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    /** The channels by name, where the UI side reaches them. */
    public final Map<String, Channel> channels = new HashMap<>();
    /** The reply of the listen call whose recognizer result is awaited. */
    public Reply pendingSpeechResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = {"vela/device", "vela/display", "vela/speech", "vela/updater"};
        for (int kind = 0; kind < names.length; kind++) {
            Channel channel = new Channel();
            channel.handler = new PlatformChannelHandler(this, kind);
            this.channels.put(names[kind], channel);
        }
        Channel surfaceChannel = new Channel();
        this.channels.put("vela/surface", surfaceChannel);
        SurfaceCallback callback = new SurfaceCallback(this, surfaceChannel);
        callback.surfaceView = new SurfaceView(this);
        callback.surfaceView.getHolder().addCallback(callback);
        setContentView(callback.surfaceView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 4242) {
            return;
        }
        Reply reply = this.pendingSpeechResult;
        this.pendingSpeechResult = null;
        if (reply == null) {
            return;
        }
        ArrayList<String> results = resultCode == RESULT_OK && data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        reply.success(results == null || results.isEmpty() ? null : results.get(0));
    }

    public boolean isTv() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * How far the mode's refresh rate lies from the nearest whole multiple (at least 1) of fps, as
     * a fraction of that multiple; 24 Hz for 23.976 fps gives about 0.001.
     */
    public static double rateMismatch(double fps, Display.Mode mode) {
        double rate = mode.getRefreshRate();
        double multiple = Math.max(1L, Math.round(rate / fps)) * fps;
        return Math.abs(rate - multiple) / multiple;
    }

    /** A free-form speech recognition intent; language and prompt are added only when given. */
    public static Intent speechIntent(String language, String prompt) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (language != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        if (prompt != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        }
        return intent;
    }
}
