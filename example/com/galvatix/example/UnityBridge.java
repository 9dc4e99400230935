// Plays Unity's part, and no more, for the plug-in under Robolectric: Android creates
// GalvaTixApplication from the manifest and starts UnityPlayerActivity; then each input line
// "Class method arg1 | arg2 ..." is called on com.galvatix.library.Class.Instance(), as Unity's
// AndroidJavaObject.Call does from Unity's own thread (one thread with a Looper, kept for the run),
// and the main looper runs for a second of frames. For each call it prints the return value, the
// log lines it caused (UnitySendMessage under "Unity", the stand-ins under their own tags), the
// activities it started with their text extras, toasts and vibrations. A finished Unity activity
// is destroyed and a started one is created, as Android would. The device has a mail app.
package com.galvatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * RobolectricTestRunner runs play inside an Android environment built from the app's manifest, and
 * main hands the class to JUnit so the bridge can run as a plain program.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridge {
    /**
     * Number of ShadowLog entries already handled; report moves it forward so each log line is
     * printed once over the whole run.
     */
    private int logsSeen;
    /**
     * Number of toasts already reported; only a higher ShadowToast count triggers a new toast
     * line.
     */
    private int toastsSeen;

    public static void main(String[] args) {
        // Exit code 0 only when the test passed; any exception that escapes play, such as a
        // failing read, gives 1.
        System.exit(JUnitCore.runClasses(UnityBridge.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // setup takes the activity through create, start and resume, so the startup logs print in
        // the first report.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        report(unity);
        // Registers a compose activity for ACTION_SENDTO with the mailto scheme, so mail intents
        // resolve on this device instead of finding no handler.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, mailto);
        // The single worker thread stays alive for the whole run, so every call runs on the same
        // thread.
        ExecutorService unityThread = Executors.newSingleThreadExecutor();
        // Waiting on get ensures the worker has a Looper before the first call, so code that
        // creates a Handler on the calling thread finds one.
        unityThread.submit(Looper::prepare).get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads standard input until end of file; blank lines and lines starting with # are
        // skipped and not echoed.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // line is reassigned by the loop, so the lambda needs this effectively final copy.
            String unityCall = line;
            try {
                // get blocks until the call returns, so calls run one at a time and output stays
                // in input order; a void or null result prints "null".
                System.out.println("  returned: " + unityThread.submit(() -> call(unityCall)).get());
            } catch (ExecutionException e) {
                // Method.invoke wraps an exception thrown by the called method in
                // InvocationTargetException, so its cause is that method's own failure; any other
                // cause (unknown class, no matching method, unparsable number) is a bad call.
                if (e.getCause() instanceof InvocationTargetException) {
                    System.out.println("  threw: " + e.getCause().getCause());
                } else {
                    System.out.println("  bad call: " + e.getCause());
                }
            }
            Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
            if (shadowOf(vibrator).isVibrating()) {
                System.out.println("  vibrating: " + shadowOf(vibrator).getMilliseconds() + " ms");
            }
            // Advances the main looper clock by one second and runs every message that falls due,
            // so delayed work posted by the call runs before report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // report returns a new controller when the call started another Unity activity, and
            // later lines use that one.
            unity = report(unity);
        }
    }

    private static Object call(String line) throws Exception {
        // Splits into at most three parts: class, method and everything else. Example: "AdsManager
        // showVideoAds" gives two parts and no arguments; a line of only one word makes parts[1]
        // throw, which is reported as a bad call.
        String[] parts = line.split("\\s+", 3);
        Class<?> bridge = Class.forName("com.galvatix.library." + parts[0]);
        // Arguments are separated by "|" with surrounding spaces dropped; limit -1 keeps trailing
        // empties, so "a |" gives two arguments, the second empty.
        String[] args = parts.length < 3 ? new String[0] : parts[2].split("\\s*\\|\\s*", -1);
        for (Method method : bridge.getMethods()) {
            // Methods are matched only by name and argument count, over all public methods
            // including inherited ones; the first match in getMethods order is invoked.
            if (!method.getName().equals(parts[1]) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) values[i] = convert(types[i], args[i]);
            // Instance is invoked as a static method each time, so the call always goes to the
            // current singleton.
            return method.invoke(bridge.getMethod("Instance").invoke(null), values);
        }
        throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String value) {
        // Only int, long, double and boolean are parsed; any other parameter type gets the raw
        // string. Boolean.parseBoolean turns anything but "true" (any case) into false, while a
        // bad number throws and becomes a bad call.
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return value;
    }

    /**
     * Reports in a fixed order: toast, finished activity, started activities, then logs, so logs
     * written by a destroy or by a new activity's setup are printed in the same report.
     */
    private ActivityController<UnityPlayerActivity> report(ActivityController<UnityPlayerActivity> unity) {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            // When several toasts appeared since the last report, only the latest one's text is
            // printed.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (unity.get().isFinishing()) {
            System.out.println("  finished: " + unity.get().getClass().getSimpleName());
            // Taking the finished activity through pause, stop and destroy runs its lifecycle
            // callbacks as Android would.
            unity.pause().stop().destroy();
        }
        // Draining the started-activity queue means each intent is printed exactly once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + intent + texts(intent));
            // An intent carried in EXTRA_INTENT is shown as well, with its own text extras.
            Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (offered != null) System.out.println("    offers: " + offered + texts(offered));
            // Only an explicit intent for UnityPlayerActivity recreates it; implicit intents have
            // no component and are only printed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UnityPlayerActivity.class.getName())) {
                // Building with the started intent lets the new activity read its extras; the
                // returned controller replaces the caller's.
                unity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsSeen indexes the cumulative log list, so only new entries are read.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // Only INFO and higher (WARN, ERROR, ASSERT) are printed; DEBUG and VERBOSE entries
            // are still counted as seen.
            if (item.type >= Log.INFO) System.out.println("  [" + item.tag + "] " + item.msg);
        }
        return unity;
    }

    /**
     * Returns only CharSequence extras, each as key="value" with a leading space; other extra
     * types are skipped, and an intent without extras gives an empty string.
     */
    private static String texts(Intent intent) {
        StringBuilder texts = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras == null) return "";
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof CharSequence) texts.append(" ").append(key).append("=\"").append(value).append("\"");
        }
        return texts.toString();
    }
}
