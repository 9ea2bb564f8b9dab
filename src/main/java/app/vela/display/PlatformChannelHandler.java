/*
 * Answers method calls from a messaging channel with device facts, display-mode control, speech
 * recognition and app-update installation. Each instance runs one body, chosen by the kind given
 * at construction. Each branch reads call.method and answers through the Reply, or falls back to
 * notImplemented for unknown names. The display branches resolve the activity's Display and write
 * the window's preferredDisplayModeId. The speech branch parks its Reply on the activity as
 * pendingSpeechResult and then launches a recognizer. The updater branch hands a file to the
 * system package installer through a FileProvider URI.
 */
package app.vela.display;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import app.vela.vela.MainActivity;

import invocation.MethodInvocation;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import messaging.CallHandler;

import reply.Reply;

import selectors.SortKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** [kind] selects which handler body: 0 = device, 1 = display, 2 = speech, 3 = updater. */
public final class PlatformChannelHandler implements CallHandler {
    /**
     * Fixed for the life of the instance; any value other than 0, 1 or 2 reaches the updater body
     * through default.
     */
    public final int kind;
    /**
     * Supplies the window, the display, the package manager and the shared pendingSpeechResult
     * slot to every branch.
     */
    public final MainActivity activity;

    public PlatformChannelHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    /**
     * Every handled path returns right after replying or launching, so no case falls through into
     * the next one.
     */
    @Override
    public final void onMethodCall(MethodInvocation call, Reply result) {
        Object modeInfo;
        Object matched;
        switch (this.kind) {
            case 0:
                // A null method name matches none of the equals checks
                // and ends in notImplemented.
                String deviceMethod = call.method;
                if ("isTv".equals(deviceMethod)) {
                    result.success(this.activity.isTv());
                    return;
                }
                if ("model".equals(deviceMethod)) {
                    String rawModel = Build.MODEL;
                    // Null build fields become empty strings before trimming, so a missing model
                    // replies with an empty string rather than null.
                    String model = StringsKt.trim(rawModel == null ? "" : rawModel).toString();
                    String rawManufacturer = Build.MANUFACTURER;
                    String manufacturer = StringsKt.trim(rawManufacturer != null ? rawManufacturer : "").toString();
                    // Manufacturer plus model; de-duplicates brands that already
                    // appear in the model string (e.g. model "Pixel 4" on Google).
                    if (StringsKt.regionMatches(model, 0, manufacturer, 0, manufacturer.length(), true) || model.startsWith("Pixel") || manufacturer.length() == 0) {
                        // An empty manufacturer also takes this path, so no leading space is
                        // produced; for example, manufacturer "" and model "X1" reply "X1".
                        result.success(model);
                        return;
                    } else {
                        // Otherwise the two parts are joined by one space, so manufacturer "Maker"
                        // and model "X1" give "Maker X1".
                        result.success(manufacturer + " " + model);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 1:
                String displayMethod = call.method;
                if (displayMethod != null) {
                    // Dispatch first compares the name's hash with the hash of each supported
                    // name, then confirms with equals, so a colliding name still ends in
                    // notImplemented.
                    int hashCode = displayMethod.hashCode();
                    if (hashCode != 104069936) {
                        if (hashCode != 1097519758) {
                            if (hashCode == 1909022632 && displayMethod.equals("matchFrameRate")) {
                                // A missing fps argument becomes 0.0, which the next check treats
                                // as no request.
                                Double d = (Double) call.argument("fps");
                                double doubleValue = d != null ? d.doubleValue() : 0.0d;
                                // Rates under 10 fps are never matched; they reply null and leave
                                // the window untouched.
                                if (doubleValue < 10.0d) {
                                    matched = null;
                                } else {
                                    MainActivity mainActivity = this.activity;
                                    Display display = null;
                                    // Activity.getDisplay exists only from API 30; earlier
                                    // versions, or a null result, fall back to the window
                                    // manager's default display.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        display = mainActivity.getDisplay();
                                    }
                                    if (display == null) {
                                        display = mainActivity.getWindowManager().getDefaultDisplay();
                                    }
                                    Display.Mode mode = display.getMode();
                                    // If rateMismatch puts the current mode within 0.0005 of the
                                    // request, no switch is made and the reply is [current rate,
                                    // false].
                                    if (MainActivity.rateMismatch(doubleValue, mode) < 0.0005d) {
                                        double refreshRate = mode.getRefreshRate();
                                        matched = CollectionsKt.listOf(new Object[]{Double.valueOf(refreshRate), Boolean.FALSE});
                                    } else {
                                        // Otherwise only modes with the same physical width and
                                        // height as the current one are candidates, so matching
                                        // never changes resolution.
                                        Display.Mode[] supportedModes = display.getSupportedModes();
                                        ArrayList<Display.Mode> sameSize = new ArrayList();
                                        for (Display.Mode candidate : supportedModes) {
                                            if (candidate.getPhysicalWidth() == mode.getPhysicalWidth() && candidate.getPhysicalHeight() == mode.getPhysicalHeight()) {
                                                sameSize.add(candidate);
                                            }
                                        }
                                        // From those, modes within the looser 0.002 tolerance are
                                        // kept; if none fits, this list is empty and the reply is
                                        // null.
                                        ArrayList closeRates = new ArrayList();
                                        for (Display.Mode candidate : sameSize) {
                                            if (MainActivity.rateMismatch(doubleValue, candidate) < 0.002d) {
                                                closeRates.add(candidate);
                                            }
                                        }
                                        // Candidates are ordered first by RefreshRateFilter, whose
                                        // key is false for modes within 0.0005, then by
                                        // SortKeys(18); the first mode after sorting wins.
                                        Display.Mode best = (Display.Mode) CollectionsKt.firstOrNull(CollectionsKt.sortedWith(closeRates, ComparisonsKt.compareBy(new Function1[]{new RefreshRateFilter(doubleValue), new SortKeys(18)})));
                                        if (best != null) {
                                            Window window = mainActivity.getWindow();
                                            // Writing preferredDisplayModeId into the layout
                                            // params and setting them back asks the system for
                                            // that mode; the reply [rate, true] reports the chosen
                                            // rate and that a switch was requested.
                                            WindowManager.LayoutParams attributes = mainActivity.getWindow().getAttributes();
                                            attributes.preferredDisplayModeId = best.getModeId();
                                            window.setAttributes(attributes);
                                            double bestRate = best.getRefreshRate();
                                            matched = CollectionsKt.listOf(new Object[]{Double.valueOf(bestRate), Boolean.TRUE});
                                        } else {
                                            matched = null;
                                        }
                                    }
                                }
                                // matched is null, [rate, false] or [rate, true] at this point.
                                result.success(matched);
                                return;
                            }
                        } else if (displayMethod.equals("restore")) {
                            // 0 lets the platform pick the panel's default display mode.
                            Window window = this.activity.getWindow();
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.preferredDisplayModeId = 0;
                            window.setAttributes(attributes);
                            // Replies null once the reset has been requested.
                            result.success(null);
                            return;
                        }
                    } else if (displayMethod.equals("modes")) {
                        MainActivity mainActivity = this.activity;
                        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? mainActivity.getDisplay() : null;
                        if (display == null) {
                            display = mainActivity.getWindowManager().getDefaultDisplay();
                        }
                        // The reply map carries the current mode's width, height and rate, plus a
                        // text label for every supported mode.
                        Display.Mode current = display.getMode();
                        Pair width = new Pair("width", Integer.valueOf(current.getPhysicalWidth()));
                        Pair height = new Pair("height", Integer.valueOf(current.getPhysicalHeight()));
                        Pair rate = new Pair("rate", Double.valueOf(current.getRefreshRate()));
                        Display.Mode[] supportedModes = display.getSupportedModes();
                        ArrayList modeNames = new ArrayList(supportedModes.length);
                        for (Display.Mode supported : supportedModes) {
                            // Locale.ROOT keeps the decimal separator a period whatever the device
                            // locale is.
                            Locale locale = Locale.ROOT;
                            Integer modeWidth = Integer.valueOf(supported.getPhysicalWidth());
                            Integer modeHeight = Integer.valueOf(supported.getPhysicalHeight());
                            Float modeRate = Float.valueOf(supported.getRefreshRate());
                            String format = String.format(locale, "%.3f", modeRate);
                            modeNames.add(modeWidth + "x" + modeHeight + "@" + format);
                        }
                        modeInfo = MapsKt.mapOf(width, height, rate, new Pair("modes", modeNames));
                        result.success(modeInfo);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 2:
                String speechMethod = call.method;
                if ("available".equals(speechMethod)) {
                    // Availability means some activity resolves a speech intent built with no
                    // language and no prompt; nothing is launched.
                    result.success(Boolean.valueOf(MainActivity.speechIntent(null, null).resolveActivity(this.activity.getPackageManager()) != null));
                    return;
                }
                if (!"listen".equals(speechMethod)) {
                    result.notImplemented();
                    return;
                }
                // Only one listen session at a time; settle any in-flight one first.
                Reply pending = this.activity.pendingSpeechResult;
                if (pending != null) {
                    // The earlier caller receives null, so its reply is settled before the slot is
                    // overwritten.
                    pending.success(null);
                }
                MainActivity speechActivity = this.activity;
                // On the success path this method sends no reply; the Reply stays in the
                // activity's slot to be completed later.
                speechActivity.pendingSpeechResult = result;
                try {
                    Intent intent = MainActivity.speechIntent((String) call.argument("language"), (String) call.argument("prompt"));
                    // Every activity able to handle the intent is queried, so that one specific
                    // recognizer package can be preferred when it is installed.
                    List<ResolveInfo> recognizers = speechActivity.getPackageManager().queryIntentActivities(intent, 0);
                    Iterator<ResolveInfo> it = recognizers.iterator();
                    ResolveInfo googleRecognizer;
                    while (true) {
                        if (!it.hasNext()) {
                            googleRecognizer = null;
                            break;
                        }
                        googleRecognizer = it.next();
                        // The loop stops at the first recognizer from that package and leaves
                        // googleRecognizer null when none matches.
                        if ("com.google.android.tts".equals(googleRecognizer.activityInfo.packageName)) {
                            break;
                        }
                    }
                    if (googleRecognizer != null) {
                        // Pinning the package sends the intent straight to that recognizer;
                        // without a match the system resolves the intent as usual.
                        intent.setPackage("com.google.android.tts");
                    }
                    // The request code identifies this launch when the activity's result comes
                    // back.
                    speechActivity.startActivityForResult(intent, 4242);
                    return;
                } catch (ActivityNotFoundException e) {
                    // If no activity can take the intent, the slot is cleared and the caller gets
                    // null, so no stale Reply stays behind.
                    speechActivity.pendingSpeechResult = null;
                    result.success(null);
                    return;
                }
            default:
                String updateMethod = call.method;
                if (updateMethod != null) {
                    int hashCode = updateMethod.hashCode();
                    // Uses the same hash-then-equals dispatch as the display branch.
                    if (hashCode != -1703055564) {
                        if (hashCode != 553440171) {
                            if (hashCode == 1957569947 && updateMethod.equals("install")) {
                                String path = (String) call.argument("path");
                                // A null path becomes an empty path, for which exists is false, so
                                // the call replies false without launching anything.
                                File file = new File(path != null ? path : "");
                                if (!file.exists()) {
                                    result.success(Boolean.FALSE);
                                    return;
                                }
                                MainActivity mainActivity = this.activity;
                                String packageName = mainActivity.getPackageName();
                                // The authority must match a FileProvider declared under the
                                // package name plus ".updates"; getUriForFile throws
                                // IllegalArgumentException for a file outside that provider's
                                // configured paths.
                                Uri uri = FileProvider.getUriForFile(mainActivity, packageName + ".updates", file);
                                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Boolean started;
                                // A true reply only means the installer activity started, not that
                                // installation finished; false means no activity handles the
                                // archive.
                                try {
                                    this.activity.startActivity(intent);
                                    started = Boolean.TRUE;
                                } catch (ActivityNotFoundException e) {
                                    started = Boolean.FALSE;
                                }
                                result.success(started);
                                return;
                            }
                        } else if (updateMethod.equals("canInstall")) {
                            Boolean canInstall;
                            // From API 26 the per-app unknown-sources permission applies, so
                            // canRequestPackageInstalls is asked; older versions always reply
                            // true.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                canInstall = Boolean.valueOf(this.activity.getPackageManager().canRequestPackageInstalls());
                            } else {
                                canInstall = Boolean.TRUE;
                            }
                            result.success(canInstall);
                            return;
                        }
                    } else if (updateMethod.equals("openInstallSettings")) {
                        boolean opened = false;
                        // The per-package settings screen exists only from API 26; older versions
                        // and a missing settings activity both reply false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            MainActivity mainActivity = this.activity;
                            Intent data = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                            try {
                                mainActivity.startActivity(data);
                                opened = true;
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                        result.success(Boolean.valueOf(opened));
                        return;
                    }
                }
                result.notImplemented();
                return;
        }
    }
}
