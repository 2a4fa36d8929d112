/*
 * Plays the device's side for a Robolectric test of the app. It keeps its own stack of
 * ActivityControllers and, after every command or wait, runs step repeatedly. Each step idles the
 * main looper, launches activities the top one started, grants permission requests, fetches pages
 * WebViews asked for, runs started services and pops finished activities, handing results
 * downwards. run parses one text command, acts on the views it finds by id name or text, lets time
 * pass and returns a text dump from screen. The news buffer collects what was shown only once, so
 * the until methods can also match a toast or tray entry that is no longer visible.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: starts the launcher activity, brings up each
 * activity the app starts (with its intent and results), runs the services, broadcasts and alarms it
 * asks for, and carries out a person's commands (see README). The start (AppStart) and the job tests
 * drive the app through it.
 */
public class AppHost {

    /**
     * Loaded by name and driven directly by push, outside the step loop.
     */
    static final String PUSH_SERVICE = "net.renlabex.mobile.notifications.services.RenlabexGcmListenerService";

    /**
     * One activity on the host's stack, with the request code it was started with; -1 means it was
     * not started for a result.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Top first, as ArrayDeque.push and peek use the head.
     */
    private final Deque<Entry> stack = new ArrayDeque<>();
    /**
     * Each entry is the intent's text plus its extras. screen prints each one once, counting with
     * externalShown.
     */
    private final List<String> external = new ArrayList<>();
    private android.widget.Toast lastToast;
    private int externalShown;
    /**
     * The tray lines the last screen call listed, used to show only entries that are new.
     */
    private final List<String> tray = new ArrayList<>();
    /** What the screen showed once (toasts, other apps, the tray) since the last command. */
    private final StringBuilder news = new StringBuilder();

    public AppHost() {
        reset();
    }

    /**
     * Robolectric gives each test a new application, but the app's singletons live on in their
     * classes: drop them, as a new process would start without them.
     */
    public static void reset() {
        // Class name and static field pairs, each set to null reflectively. A renamed field or
        // class throws IllegalStateException, so this list must match the code it clears.
        String[][] singletons = {
                {"net.renlabex.mobile.v1.api.SessionManager", "instance"},
                {"net.renlabex.mobile.v1.media.FollowManager", "instance"},
                {"net.renlabex.mobile.v1.media.ImageLoader", "instance"},
                {"net.renlabex.mobile.v1.db.DB", "instance"},
                {"net.renlabex.mobile.v1.network.ConnectivityState", "_instance"},
                {"net.renlabex.mobile.v1.network.ServiceScheduler", "_instance"},
                {"net.renlabex.mobile.v1.utils.Analytics", "tracker"},
                {"net.renlabex.mobile.v1.utils.DisplayUtils", "metrics"},
                {"com.squareup.picasso.Picasso", "singleton"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"java.net.URL", "factory"}};
        for (String[] s : singletons) {
            try {
                java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The ORMLite helper manager keeps its own static helper, dropped the same way.
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
    }

    public AppHost start(Class<? extends Activity> launcher) {
        return start(new Intent(RuntimeEnvironment.getApplication(), launcher));
    }

    public AppHost start(Intent intent) {
        // the device has a camera app (camera() plays it)
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        camera.activityInfo.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // -1 means no result is expected; the activity is then brought up and the app runs until
        // quiet.
        launch(intent, -1);
        settle();
        return this;
    }

    public Activity current() {
        // The newest controller on the stack, or null before start or after every activity
        // finished.
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Intents for other apps (browser, mail, share) that the app asked for, in order. */
    public List<String> external() {
        return external;
    }

    /** Carries out one command line and returns what the screen shows after it. */
    public String run(String line) throws Exception {
        // news only covers what screen shows during this command.
        news.setLength(0);
        // Splits into the command word and the rest of the line, which keeps its inner spaces. For
        // example, "type q big cats" gives "type" and "q big cats".
        String[] p = line.trim().split("\\s+", 2);
        String cmd = p[0];
        String rest = p.length > 1 ? p[1] : "";
        switch (cmd) {
            case "":
            case "screen":
                break;
            case "tap":
                View v = find(rest);
                if (v != null) tap(v);
                else if (!pressPageButton(rest) && !tapLink(rest)) return "error: no view " + rest + "\n" + screen();
                break;
            case "longtap":
                View lv = find(rest);
                if (lv == null) return "error: no view " + rest + "\n" + screen();
                lv.performLongClick();
                break;
            case "type": {
                String[] a = rest.split("\\s+", 2);
                View tv = find(a[0]);
                String text = a.length > 1 ? a[1] : "";
                // The command line ends with the two characters backslash and n to press the
                // action key. The text is cut by those two characters and the field's IME action
                // is fired.
                boolean enter = text.endsWith("\\n");
                if (!(tv instanceof TextView)) {
                    // a field of the web page shown
                    if (!typeInPage(a[0], enter ? text.substring(0, text.length() - 2) : text, enter)) {
                        return "error: no text field " + a[0] + "\n" + screen();
                    }
                    break;
                }
                ((TextView) tv).setText(enter ? text.substring(0, text.length() - 2) : text);
                // IME_MASK_ACTION keeps only the action id from the field's options, as the
                // keyboard would send it.
                if (enter) ((TextView) tv).onEditorAction(((TextView) tv).getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "item": {
                String[] a = rest.split("\\s+");
                if (a.length < 2) return "error: item <list-id-name> <position> [<child-id-name>]\n" + screen();
                String err = item(a[0], Integer.parseInt(a[1]), a.length > 2 ? a[2] : null);
                if (err != null) return "error: " + err + "\n" + screen();
                break;
            }
            case "scroll": {
                String[] a = rest.split("\\s+");
                // Without a position, -1 is passed, which scroll treats as the end of the list.
                String err = scroll(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                if (err != null) return "error: " + err + "\n" + screen();
                break;
            }
            case "pull": {
                View sv = view(rest);
                if (!(sv instanceof SwipeRefreshLayout)) return "error: no pull-to-refresh " + rest + "\n" + screen();
                pull((SwipeRefreshLayout) sv);
                break;
            }
            case "menu":
                View shownItem = view(rest);
                // A disabled menu item is reported as a normal result, not as an error.
                if (shownItem != null && !shownItem.isEnabled()) return "menu item " + rest + " is disabled\n" + screen();
                if (!menu(rest)) return "error: no menu item " + rest + "\n" + screen();
                break;
            case "back":
                Dialog d = dialog();
                // Back closes a showing dialog first, and only otherwise reaches the activity.
                if (d != null) d.dismiss();
                else if (current() != null) current().onBackPressed();
                break;
            case "wait":
                // An empty argument waits one second.
                waitFor(Double.parseDouble(rest.isEmpty() ? "1" : rest));
                break;
            case "push":
                push(rest);
                break;
            case "open":
            case "dismiss": {
                // Tray entries are numbered from 1, in the order screen prints them.
                StatusBarNotification entry = trayEntry(rest);
                if (entry == null) return "error: no notification " + rest + " in the tray\n" + screen();
                // as the system does: a tap sends the content intent (and an auto-cancel entry goes),
                // a swipe takes the entry away and sends its delete intent
                android.app.Notification n = entry.getNotification();
                if (cmd.equals("dismiss") || (n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    // The entry is removed before its intent is sent, so the app sees the tray
                    // without it.
                    notificationManager().cancel(entry.getTag(), entry.getId());
                }
                PendingIntent sent = cmd.equals("open") ? n.contentIntent : n.deleteIntent;
                if (sent != null) sent.send();
                break;
            }
            case "view":
                // An outside link opened into the app; launch only brings up an activity of this
                // package and records anything else as another app.
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE), -1);
                break;
            case "share":
            case "share-image": {
                // another app shares into this one
                Intent send = new Intent(Intent.ACTION_SEND);
                if (cmd.equals("share")) {
                    send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest);
                } else {
                    // The file path is made absolute so the stream URI names a real file.
                    send.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(rest).getAbsoluteFile()));
                }
                launch(send, -1);
                break;
            }
            case "shot":
                return shot(rest) + "\n" + screen();
            default:
                return "error: unknown command " + cmd + "\n" + screen();
        }
        // Viewing, an empty line and waiting are not a person's action and take no extra time.
        if (!cmd.isEmpty() && !cmd.equals("screen") && !cmd.equals("wait")) {
            // a person's action takes a moment: animations and scrolls it starts run their course
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Whatever the command started gets to run before the screen is read.
        settle();
        return screen();
    }

    // ---- the host's part -------------------------------------------------------------------

    /** Lets the app run a little: the main looper, started activities and services, alarms due. */
    public void settle() {
        // At most 40 rounds, so a busy app still returns. When a round finds nothing, background
        // threads get 25 ms of real time, and only a second quiet round ends the loop.
        for (int i = 0; i < 40; i++) {
            boolean busy = step();
            if (!busy) {
                sleep(25);
                if (!step()) return;
            }
        }
    }

    /**
     * One pass of the host's duties; it returns true if any of them found work. Activities
     * launched here are handled by later passes.
     */
    private boolean step() {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idle();
        // Views only compute scrolls when drawn, so a pass does that for every view of the top
        // window.
        if (current() != null) scrolls(current().getWindow().getDecorView());
        Activity top = current();
        if (top != null) {
            ShadowActivity.IntentForResult next;
            // Each start the top activity made is taken off its queue and brought up on the host's
            // stack.
            while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
                launch(next.intent, next.requestCode);
                busy = true;
            }
        }
        if (top != null) busy |= answerPermissions(top);
        busy |= loadRequested();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
            busy = true;
        }
        busy |= finishDone();
        return busy;
    }

    /** What drawing a frame does for scrolling views: their scrollers move on. */
    private static void scrolls(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scrolls(g.getChildAt(i));
        }
    }

    /**
     * The last request answered. Robolectric keeps the latest request, so without this the same
     * request would be answered on every pass.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** The system's permission dialog: the person allows what the app asks for. */
    private boolean answerPermissions(Activity top) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array holds zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as allowed.
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The device's camera app: it takes a picture into the file the app names and answers OK. */
    private boolean camera(Intent intent, int requestCode) {
        // Returns false for anything that is not a capture request with an output URI. launch then
        // treats the intent like any other.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || output == null || current() == null) return false;
        // A 640 by 480 picture filled with one colour, written as JPEG through the content
        // resolver into the URI the app gave.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3F7FBF);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
        // The result carries RESULT_OK and no data intent, as capture results that name an output
        // file do.
        shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, null);
        return true;
    }

    private void launch(Intent intent, int requestCode) {
        // Only starts for a result can be answered by the camera; plain starts use -1.
        if (requestCode >= 0 && camera(intent, requestCode)) return;
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent counts as the app's own only when it resolves to an activity of
            // this package.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // A chooser wraps the real intent in EXTRA_INTENT; the inner one is recorded so the
            // test sees the target action and data.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            external.add(String.valueOf(inner != null ? inner : intent) + extras(inner != null ? inner : intent));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            Entry previous = stack.peek();
            // The activity below is paused and stopped as when another covers it. One already
            // finishing is left alone so finishDone can destroy it.
            if (previous != null && previous.controller.get().isResumed()) previous.controller.pause();
            if (previous != null && !previous.controller.get().isFinishing()) previous.controller.stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(new Entry(controller, requestCode));
            // The new entry is pushed before setup, so activities it starts while being created
            // find it on top.
            controller.setup();
        } catch (ClassNotFoundException e) {
            // An intent naming a class the test cannot load is recorded instead of failing the
            // test.
            external.add("missing activity " + component.getClassName());
        }
    }

    private static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // Appends " key=value" for each extra, in the bundle's key order.
        for (String k : b.keySet()) sb.append(" ").append(k).append("=").append(b.get(k));
        return sb.toString();
    }

    /** Takes finished activities off the stack, handing their results to the one below. */
    private boolean finishDone() {
        boolean changed = false;
        List<Entry> kept = new ArrayList<>();
        Entry resultFrom = null;
        while (!stack.isEmpty()) {
            // Empties the stack from the top, splitting finishing entries from kept ones.
            Entry e = stack.pop();
            if (e.controller.get().isFinishing()) {
                try {
                    (e.controller.get().isResumed() ? e.controller.pause() : e.controller).stop().destroy();
                } catch (RuntimeException ignored) {
                    // already past these states
                }
                // The result comes from the lowest finishing entry that has a request code, or
                // else the topmost finishing one. With A (-1) above B (5), both finishing, B's
                // result is delivered.
                if (resultFrom == null || e.requestCode >= 0) resultFrom = e;
                changed = true;
            } else {
                kept.add(e);
            }
        }
        // kept holds entries top first, so pushing it in reverse restores the old order.
        for (int i = kept.size() - 1; i >= 0; i--) stack.push(kept.get(i));
        if (changed && !stack.isEmpty()) {
            Entry top = stack.peek();
            if (resultFrom != null && resultFrom.requestCode >= 0) {
                ShadowActivity finished = shadowOf(resultFrom.controller.get());
                // The result goes to whichever activity is now on top, with the code and intent
                // the finished one set.
                shadowOf(top.controller.get()).receiveResult(resultFrom.controller.getIntent(),
                        finished.getResultCode(), finished.getResultIntent());
            }
            try {
                // The uncovered activity is brought back to the front; one already started throws,
                // which is ignored.
                top.controller.start().resume();
            } catch (RuntimeException ignored) {
                // already resumed
            }
        }
        return changed;
    }

    /** Runs a started service as the system would: an IntentService handles its intent to the end. */
    public void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Created fresh for each start intent and destroyed after it, so no service state
            // outlives one start.
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called reflectively on the main thread,
                // synchronously. The whole job is done before settle continues.
                Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(service, intent);
            } else {
                // Flags 0 and start id 1, as for a first start.
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
        } catch (Exception e) {
            // A reflective call wraps the service's own exception, so its cause is printed.
            // Failures never end the test here.
            Throwable t = e.getCause() != null ? e.getCause() : e;
            System.out.println("service " + intent.getComponent().getShortClassName() + " failed: " + t);
        }
    }

    /** Time passes: the main looper's clock moves on, background work goes on, alarms due go off. */
    public void waitFor(double seconds) {
        // Time moves in 100 ms steps, at least one. For example, 2.5 seconds gives 25 steps, and
        // 0.01 seconds still gives one.
        long steps = Math.max(1, Math.round(seconds * 10));
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for background threads to post their results before alarms and the next
            // step run.
            sleep(20);
            fireAlarms();
            step();
        }
        settle();
    }

    /** What the host waits for: a view, a row, a request the server got. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the app run, time passing as in waitFor, until the condition holds; fails after a minute. */
    public void until(Condition condition) throws Exception {
        // The deadline is one minute of real time. Between checks, 0.1 s of app time passes
        // through waitFor.
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.holds(); waitFor(0.1)) {
            // The failure shows the current screen plus everything shown once since the last
            // command.
            if (System.nanoTime() > end) throw new AssertionError("waited a minute in vain\n" + screen() + news);
        }
        settle();
    }

    /** Lets the app run until the screen shows the text, or showed it once since the last command; returns what it showed. */
    public String until(String text) throws Exception {
        // A one-slot array lets the lambda keep the last screen text it read.
        String[] shown = {""};
        // news also matches what appeared and went, such as a toast or another app opened.
        until(() -> (shown[0] = screen()).contains(text) || news.indexOf(text) >= 0);
        return shown[0] + news;
    }

    /** Lets the app run until an activity of that class is on top. */
    public void until(Class<? extends Activity> activity) throws Exception {
        until(() -> current() != null && current().getClass() == activity);
    }

    /** Lets the app run until its background tasks are done and nothing is due on the main thread. */
    public void untilIdle() throws Exception {
        // AsyncTask's shared pool is a ThreadPoolExecutor; it is idle when no task runs or waits.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void fireAlarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(am);
        // Iterates over a copy, because firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            // RTC alarms compare with the wall clock, the others with the elapsed-time clock.
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) shadow.fireAlarm(alarm);
        }
    }

    /** A push message reaches the app's GcmListenerService, as the host delivers it. */
    public void push(String keyValues) throws Exception {
        Bundle data = new Bundle();
        for (String kv : keyValues.trim().split("\\s+")) {
            int eq = kv.indexOf('=');
            // Tokens without '=' or starting with it are skipped. A literal \s in a value becomes
            // a space: "title=Hi\sthere" gives title "Hi there".
            if (eq > 0) data.putString(kv.substring(0, eq), kv.substring(eq + 1).replace("\\s", " "));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(PUSH_SERVICE);
        // Created but never destroyed; the message is handed straight to onMessageReceived.
        Service service = Robolectric.buildService(cls).create().get();
        Method m = cls.getMethod("onMessageReceived", String.class, Bundle.class);
        // The sender is the "from" value if one was given, else "gcm".
        m.invoke(service, data.getString("from", "gcm"), data);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The tray's n-th entry (from 1), as the screen numbers them. */
    private static StatusBarNotification trayEntry(String n) {
        StatusBarNotification[] entries = notificationManager().getActiveNotifications();
        // Anything but digits, and "0", give -1 and so no entry.
        int i = n.matches("\\d+") ? Integer.parseInt(n) - 1 : -1;
        return i >= 0 && i < entries.length ? entries[i] : null;
    }

    // ---- web pages: a plain stand-in for the browser engine -----------------------------------

    /** A form of the page shown: where it goes, its fields (name to value, hidden ones too) and its buttons. */
    private static class Form {
        String action;
        boolean post;
        /**
         * Insertion order follows the page, so submitted bodies list fields as the form does.
         */
        final Map<String, String> fields = new LinkedHashMap<>();
        /**
         * Names of fields a person can see; hidden ones are still sent but never printed or typed
         * into.
         */
        final List<String> shown = new ArrayList<>();
        final List<String> buttons = new ArrayList<>();
    }

    private WebView web;
    private String webRequested;
    private String webUrl;
    private String webText = "";
    private final List<Form> forms = new ArrayList<>();

    /** A WebView on screen was asked to load a URL (Robolectric records it): the host fetches the page. */
    private boolean loadRequested() {
        WebView wv = null;
        // Only the first visible WebView counts, and a dialog's window is searched first.
        for (View root : roots()) if (wv == null) wv = webView(root);
        String url = wv == null ? null : shadowOf(wv).getLastLoadedUrl();
        // A WebView already handled at the same URL is not fetched again; a new WebView or a new
        // URL is.
        if (url == null || (wv == web && url.equals(webRequested))) return false;
        web = wv;
        webRequested = url;
        browse(url, null);
        return true;
    }

    private static WebView webView(View v) {
        if (!onScreen(v)) return null;
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Goes to the URL (posting the form body when there is one) through the JVM's proxy setting, following
     * redirects, and tells the WebView's client what a browser would: each URL started, a redirect's URL
     * first offered to shouldOverrideUrlLoading, the last one finished.
     */
    private void browse(String url, String body) {
        // Without a client set, a plain WebViewClient takes the callbacks, so its defaults apply.
        WebViewClient client = shadowOf(web).getWebViewClient() != null ? shadowOf(web).getWebViewClient() : new WebViewClient();
        try {
            // At most ten hops. If every hop redirects, nothing is read and the previous page
            // state stays.
            for (int hops = 0; hops < 10; hops++) {
                client.onPageStarted(web, url, null);
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so each one can be offered to the client first.
                c.setInstanceFollowRedirects(false);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                if (code / 100 == 3 && c.getHeaderField("Location") != null) {
                    String next = new URL(new URL(url), c.getHeaderField("Location")).toString();
                    // A client that takes a redirect ends the load there, as in a browser.
                    if (client.shouldOverrideUrlLoading(web, next)) return;
                    url = next;
                    // After a redirect the form body is dropped, so the next URL is fetched with
                    // GET.
                    body = null;
                    continue;
                }
                java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
                // Error statuses (400 and up) have their body on the error stream; a missing
                // stream gives an empty page.
                try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) page.write(buf, 0, n);
                }
                read(url, page.toString("UTF-8"));
                client.onPageFinished(web, url);
                return;
            }
        } catch (IOException e) {
            // A failed fetch shows an error line as the page text, with no forms.
            webUrl = url;
            webText = "error: " + e;
            forms.clear();
        }
    }

    /** Reads the page: its text, and its forms' fields and buttons. */
    private void read(String url, String html) throws IOException {
        webUrl = url;
        forms.clear();
        Matcher f = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(html);
        while (f.find()) {
            Form form = new Form();
            // The action is resolved against the page's URL, so a missing action submits to the
            // page itself.
            form.action = new URL(new URL(url), attr(f.group(1), "action", "")).toString();
            form.post = "post".equalsIgnoreCase(attr(f.group(1), "method", "get"));
            Matcher e = Pattern.compile("(?is)<input([^>]*)>|<button([^>]*)>(.*?)</button>").matcher(f.group(2));
            while (e.find()) {
                String attrs = e.group(1) != null ? e.group(1) : e.group(2);
                // Inputs default to type text and buttons to submit, as in HTML.
                String type = attr(attrs, "type", e.group(1) != null ? "text" : "submit").toLowerCase();
                String name = attr(attrs, "name", null);
                if (type.equals("submit")) {
                    // A submit input is labelled by its value ("Submit" when it has none), a
                    // button by its inner text.
                    form.buttons.add(e.group(1) != null ? attr(attrs, "value", "Submit") : text(e.group(3)));
                } else if (name != null) {
                    form.fields.put(name, attr(attrs, "value", ""));
                    if (!type.equals("hidden")) form.shown.add(name);
                }
            }
            forms.add(form);
        }
        // Head, script, style and button blocks are removed first, so only body text is kept.
        webText = text(html.replaceAll("(?is)<(head|script|style|button)[^>]*>.*?</\\1>", " "));
    }

    private static String attr(String attrs, String name, String otherwise) {
        // The attribute must start the text or follow whitespace, so "name" does not match inside
        // "data-name". Double-quoted, single-quoted and unquoted values are accepted.
        Matcher m = Pattern.compile("(?i)(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
        if (!m.find()) return otherwise;
        return text(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
    }

    private static String text(String html) {
        // Tags become spaces and whitespace runs shrink to one. &amp; is decoded last, so
        // "&amp;lt;" ends as "&lt;" and not "<".
        return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim().replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The page as the screen print shows it: its URL and text, then each field (by name) and button. */
    private void pageLines(StringBuilder sb) {
        sb.append("  - page ").append(webUrl).append('\n');
        if (!webText.isEmpty()) sb.append("  - text \"").append(webText).append("\"\n");
        for (Form form : forms) {
            for (String name : form.shown) sb.append("  ").append(name).append(" input \"").append(form.fields.get(name)).append("\"\n");
            for (String button : form.buttons) sb.append("  - button \"").append(button).append("\"\n");
        }
    }

    private boolean pageShown() {
        for (View root : roots()) if (web != null && webView(root) == web) return true;
        return false;
    }

    /** Types into a field of the page shown; the keyboard's action key then sends its form. */
    private boolean typeInPage(String name, String text, boolean enter) throws IOException {
        for (Form form : forms) {
            // A field counts only while the page's WebView is still on screen and the field is
            // visible.
            if (!pageShown() || !form.shown.contains(name)) continue;
            form.fields.put(name, text);
            if (enter) submit(form);
            return true;
        }
        return false;
    }

    private boolean pressPageButton(String text) throws IOException {
        for (Form form : forms) {
            for (String button : form.buttons) {
                if (!pageShown() || !button.equalsIgnoreCase(text)) continue;
                submit(form);
                return true;
            }
        }
        return false;
    }

    private void submit(Form form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.fields.entrySet()) {
            // Every field, hidden ones included, is URL-encoded as name=value and joined with '&'.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        if (form.post) browse(form.action, body.toString());
        else browse(form.action.replaceAll("\\?.*", "") + "?" + body, null);
    }

    // ---- finding and acting on views -------------------------------------------------------

    /**
     * A tap: a view that listens for clicks is clicked; one that only reacts to touch (a zoomable picture)
     * gets a real touch at its centre, down then up (run() then lets the double-tap timeout pass).
     */
    private static void tap(View v) {
        // A click listener means performClick is what a person's tap ends in.
        if (v.hasOnClickListeners()) {
            v.performClick();
            return;
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one time at the view's centre, with no meta keys.
            MotionEvent event = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        // The dialog's window comes first, so searches prefer what the dialog shows.
        if (d != null && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        if (current() != null) roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private static String idName(View v) {
        // Views with no id, or generated ids that are not resources, have no name; a failing
        // lookup gives none either.
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The visible view to click for an id name, or else for a text. */
    public View find(String key) {
        View v = view(key);
        return v == null ? null : clickable(v);
    }

    /** A visible view by id name, or else by its text. */
    public View view(String key) {
        // Every root is searched by id name before any is searched by text. An id match in the
        // activity therefore beats a text match in a dialog.
        for (View root : roots()) {
            View v = find(root, key, true);
            if (v != null) return v;
        }
        for (View root : roots()) {
            View v = find(root, key, false);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, String key, boolean byId) {
        if (!onScreen(v)) return null;
        if (byId ? key.equals(idName(v))
                : v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key, byId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View clickable(View v) {
        // A group that is not clickable itself is clicked through a visible clickable child, if it
        // has one.
        if (!v.isClickable() && v instanceof ViewGroup) {
            View inner = clickableChild((ViewGroup) v);
            if (inner != null) return inner;
        }
        View c = v;
        while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        return c != null && c.isClickable() ? c : v;
    }

    /** A tap on a link inside a text (a #tag, an @nick): the link under those words is clicked. */
    private boolean tapLink(String words) {
        for (View root : roots()) {
            List<TextView> texts = new ArrayList<>();
            texts(root, texts);
            for (TextView tv : texts) {
                if (!(tv.getText() instanceof Spanned)) continue;
                Spanned text = (Spanned) tv.getText();
                int at = text.toString().indexOf(words);
                if (at < 0) continue;
                // The first clickable span overlapping the first place the words occur is clicked.
                ClickableSpan[] links = text.getSpans(at, at + words.length(), ClickableSpan.class);
                if (links.length > 0) {
                    links[0].onClick(tv);
                    return true;
                }
            }
        }
        return false;
    }

    private static void texts(View v, List<TextView> out) {
        if (!onScreen(v)) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** A widget drawn as a group (a floating action menu) is clicked through its visible button. */
    private static View clickableChild(ViewGroup g) {
        // Searched from the last child, which is drawn on top.
        for (int i = g.getChildCount() - 1; i >= 0; i--) {
            View child = g.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child.isClickable()) return child;
            if (child instanceof ViewGroup) {
                View inner = clickableChild((ViewGroup) child);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private String item(String listId, int position, String childId) {
        View list = view(listId);
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            if (rv.getAdapter() == null || position >= rv.getAdapter().getItemCount()) return "no item " + position;
            // The row is scrolled into place and laid out at once, so its view holder exists
            // before clicking.
            rv.scrollToPosition(position);
            layout(rv);
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) return "item " + position + " not shown";
            View target = childId == null ? holder.itemView : find(holder.itemView, childId, true);
            if (target != null) target = clickable(target);
            if (target == null) return "no view " + childId + " in item " + position;
            target.performClick();
            return null;
        }
        if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            if (childId != null) {
                // List rows are only the visible children; a position off screen finds no row.
                View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
                View target = row == null ? null : find(row, childId, true);
                if (target == null) return "no view " + childId + " in item " + position;
                target = clickable(target);
                target.performClick();
                return null;
            }
            lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position,
                    lv.getAdapter().getItemId(position));
            return null;
        }
        if (list instanceof ViewPager) {
            ((ViewPager) list).setCurrentItem(position);
            return null;
        }
        return "no list " + listId;
    }

    /** Scrolls a list to a position (the end when it is negative), as a person's swipe does. */
    private String scroll(String listId, int position) {
        View list = view(listId);
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            int count = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
            // Positions are clamped to the last item: with 10 items, 15 gives 9, and a negative
            // position gives 9 as well.
            rv.scrollToPosition(position < 0 ? Math.max(0, count - 1) : Math.min(position, count - 1));
            layout(rv);
            return null;
        }
        if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            lv.setSelection(position < 0 ? lv.getCount() - 1 : position);
            layout(lv);
            return null;
        }
        return "no list " + listId;
    }

    /** The pull-down gesture: the layout shows its spinner and tells its listener, as on a device. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener sits in a private field, so it is read reflectively and called
        // after the spinner is shown.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) f.get(layout);
        if (listener != null) listener.onRefresh();
    }

    private static void layout(View v) {
        // A view that was never laid out is measured as 480 by 800 pixels.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() > 0 ? v.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight() > 0 ? v.getHeight() : 800, View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getMeasuredWidth(), v.getTop() + v.getMeasuredHeight());
    }

    private boolean menu(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        // getIdentifier returns 0 for names that are not ids of the app.
        if (id == 0) return false;
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A showing popup menu that holds the item takes the click; otherwise it goes to the
        // activity's options menu.
        if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
            popup.dismiss();
            return shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        }
        if (current() == null) return false;
        shadowOf(current()).clickMenuItem(id);
        return true;
    }

    // ---- what the screen shows -------------------------------------------------------------

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            // The dialog, when one shows, is the first root, and its dump is headed by a marker.
            if (root != null && roots().indexOf(root) == 0 && dialog() != null) sb.append("-- dialog\n");
            dump(root, sb);
        }
        // Everything after this point is shown only once, and it is also added to news.
        int once = sb.length();
        // Only intents recorded since the last call are printed.
        for (; externalShown < external.size(); externalShown++) {
            sb.append("other app: ").append(external.get(externalShown)).append('\n');
        }
        StatusBarNotification[] entries = notificationManager().getActiveNotifications();
        List<String> before = new ArrayList<>(tray);
        tray.clear();
        for (int i = 0; i < entries.length; i++) {
            android.app.Notification n = entries[i].getNotification();
            tray.add("notification " + (i + 1) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            // Tray lines are compared as text with the previous call, so an entry appears when it
            // is new or has changed.
            if (!before.contains(tray.get(i))) sb.append(tray.get(i)).append('\n');
        }
        android.widget.Toast t = ShadowToast.getLatestToast();
        // The latest toast is printed once, recognised by its object.
        if (t != null && lastToast != t) {
            lastToast = t;
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        news.append(sb, once, sb.length());
        return sb.toString();
    }

    /**
     * Shown on the screen: visible and, once laid out, inside the window (not a pager's other pages); a
     * WebView, which Robolectric leaves 0x0, when visible.
     */
    private static boolean onScreen(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        View root = v.getRootView();
        // Before layout the root has zero width, and visibility alone decides; after layout, a
        // view must have some visible area.
        return root.getWidth() == 0 || v instanceof WebView || v.getGlobalVisibleRect(new Rect());
    }

    private void dump(View v, StringBuilder sb) {
        if (!onScreen(v)) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // Only views with an id name or some text get a line; groups without either are passed
        // through.
        if (id != null || (text != null && text.length() > 0)) {
            sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) sb.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            sb.append('\n');
        }
        // The page is printed right after the WebView that shows it.
        if (v == web) pageLines(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
        }
    }

    private String shot(String file) throws Exception {
        if (current() == null) return "error: no activity";
        View root = current().getWindow().getDecorView();
        // An unlaid-out window is drawn at the same 480 by 800 fallback as layout().
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // An empty name writes screen.png in the working directory; missing parent directories are
        // created.
        File out = new File(file.isEmpty() ? "screen.png" : file).getAbsoluteFile();
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return "shot: " + out + " " + w + "x" + h;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
