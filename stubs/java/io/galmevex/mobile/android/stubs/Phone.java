package io.galmevex.mobile.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.galmevex.mobile.android.Bootstrap;
import io.galmevex.mobile.android.services.SharedPreferencesService;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.services.auth.AuthManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's part under Robolectric, and no more: a new process, the launcher, the
 * activities that the app starts (a back stack, as Android keeps it), a browser, a user's taps and
 * typing, and what the screen shows. Each action runs until the app has nothing left to do.
 */
public final class Phone {

    private static final String BROWSER = "org.example.browser";

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    private static final List<Entry> STACK = new ArrayList<>();
    private static final List<String> EVENTS = new ArrayList<>();
    private static final List<Activity> STARTED = new ArrayList<>();
    private static final List<Uri> PAGES = new ArrayList<>();
    private static final AtomicInteger TASKS = new AtomicInteger();
    private static Set<Thread> sThreadsBefore = new HashSet<>();
    private static String sBrowserForm;
    private static boolean sBrowserOnTop;
    private static int sToastsSeen;

    private Phone() { }

    /** A new process: the app's singletons start empty, the stand-ins are up, a browser installed. */
    public static void newProcess() throws Exception {
        clear(Bootstrap.class, "alreadyStarted", false);
        clear(SharedPreferencesService.class, "mInstance", null);
        clear(AuthManager.class, "instance", null);
        clear(UnitOfWork.class, "mInstance", null);
        STACK.clear();
        EVENTS.clear();
        STARTED.clear();
        PAGES.clear();
        sBrowserForm = null;
        sBrowserOnTop = false;
        sToastsSeen = 0;
        sThreadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            }, "AsyncTask").start();
        });
        StandIns.start();
        installBrowser();
        setNfc(true, true);
    }

    /** The phone with or without NFC, and NFC on or off. */
    public static void setNfc(boolean present, boolean on) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        ShadowNfcAdapter.setNfcHardwareExists(present);
        if (present) {
            shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(on);
        }
    }

    /** Holds the phone to the tag with this id (hex), whose password is its device's, or else zeros. */
    public static Activity holdTag(String id) throws Exception {
        StandIns.Device device = StandIns.device(id);
        return holdTag(id, device == null ? "00000000" : device.password);
    }

    /** Holds the phone to the tag with this id whose password is this one (hex). */
    public static Activity holdTag(String id, String password) throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        if (adapter == null || !shadowOf(adapter).isInReaderMode()) {
            EVENTS.add("nothing reads the tag");
            return current();
        }
        shadowOf(adapter).dispatchTagDiscovered(NfcTagStandIn.tag(id, password));
        return follow();
    }

    private static void clear(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void installBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signatures = new Signature[] {new Signature("0b")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What happened outside the app's screens: the browser's pages and the toasts, in order. */
    public static List<String> events() {
        return EVENTS;
    }

    /** The activity on top of the back stack. */
    public static Activity current() {
        return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1).controller.get();
    }

    /** Every page that the browser opened, in order. */
    public static List<Uri> pages() {
        return PAGES;
    }

    /** Every activity started since the process began, in order. */
    public static List<Activity> started() {
        return STARTED;
    }

    /** Taps the app's icon: the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        open(main);
        return follow();
    }

    /** What the user will type in the browser's sign-in page. */
    public static void signIn(String name, String password) {
        sBrowserForm = "username=" + Uri.encode(name) + "&password=" + Uri.encode(password);
    }

    /** The user will refuse the browser's sign-in page. */
    public static void refuseSignIn() {
        sBrowserForm = "deny=1";
    }

    public static Activity click(String id) throws Exception {
        view(id).performClick();
        return follow();
    }

    public static Activity type(String id, String text) throws Exception {
        ((TextView) view(id)).setText(text);
        return follow();
    }

    public static Activity select(String id, int position) throws Exception {
        ((Spinner) view(id)).setSelection(position);
        return follow();
    }

    public static Activity back() throws Exception {
        current().onBackPressed();
        return follow();
    }

    /** Taps a row of the screen's list with a finger, a moment after the last tap: a touch down and up at its middle. */
    public static Activity tapRow(int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = find(current().getWindow().getDecorView(), RecyclerView.class);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        return follow();
    }

    /** Chooses an item of the action bar's menu. */
    public static Activity menu(String id) throws Exception {
        Toolbar bar = find(current().getWindow().getDecorView(), Toolbar.class);
        bar.getMenu().performIdentifierAction(id(id), 0);
        return follow();
    }

    /** Opens a link as the browser does: web pages in the browser, the app's own links in the app. */
    public static Activity browse(String url) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        return follow();
    }

    private static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    private static View view(String id) {
        return current().findViewById(id(id));
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void open(Intent intent) throws Exception {
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && ("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
            browser(data);
            return;
        }
        ActivityInfo info;
        if (intent.getComponent() != null) {
            info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } else {
            ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
            if (resolved == null) {
                EVENTS.add("no app opens " + intent);
                return;
            }
            info = resolved.activityInfo;
        }
        sBrowserOnTop = false;
        boolean toExisting = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
        for (int i = STACK.size() - 1; toExisting && i >= 0; i--) {
            Entry entry = STACK.get(i);
            if (entry.controller.get().getClass().getName().equals(info.name) && !entry.controller.get().isFinishing()) {
                while (STACK.size() > i + 1) {
                    STACK.get(STACK.size() - 1).controller.get().finish();
                    close(STACK.remove(STACK.size() - 1));
                }
                if (entry.stopped) {
                    entry.controller.newIntent(intent).restart().resume();
                } else {
                    entry.controller.pause().newIntent(intent).resume();
                }
                entry.stopped = false;
                return;
            }
        }
        hideTop();
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        Entry entry = new Entry(Robolectric.buildActivity(type, intent));
        // The first activity of an empty back stack is its task's root.
        shadowOf(entry.controller.get()).setIsTaskRoot(STACK.isEmpty());
        entry.controller.create();
        // Where an activity finishes in onCreate, Android neither starts nor resumes it.
        entry.stopped = entry.controller.get().isFinishing();
        if (!entry.stopped) {
            entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        STACK.add(entry);
        STARTED.add(entry.controller.get());
    }

    /** Pauses and stops the top activity, as when another screen comes over it. */
    private static void hideTop() {
        if (!STACK.isEmpty()) {
            Entry top = STACK.get(STACK.size() - 1);
            if (!top.stopped && !top.controller.get().isFinishing()) {
                top.controller.pause().stop();
                top.stopped = true;
            }
        }
    }

    private static void close(Entry entry) {
        if (!entry.stopped) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
    }

    /**
     * The browser: fetches the page (posting what the user typed in its form, if anything), follows
     * web redirects and hands a link of another scheme to the app that opens it.
     */
    private static void browser(Uri uri) throws Exception {
        hideTop();
        sBrowserOnTop = true;
        PAGES.add(uri);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (sBrowserForm != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(sBrowserForm.getBytes(StandardCharsets.UTF_8));
            sBrowserForm = null;
        }
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e) {
            EVENTS.add("browser: " + uri + " -> cannot be reached (" + e + ")");
            return;
        }
        String location = connection.getHeaderField("Location");
        InputStream error = connection.getErrorStream();
        EVENTS.add("browser: " + uri + " -> " + status + (location == null ? "" : " " + location)
                + (error == null ? "" : " " + new String(error.readAllBytes(), StandardCharsets.UTF_8)));
        if (status / 100 == 3 && location != null) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    /**
     * Lets the app run until it has nothing left to do, starting each activity that it asks for;
     * then closes the finished activities and resumes the one on top, as Android does.
     */
    public static Activity follow() throws Exception {
        while (true) {
            settle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                open(next);
                continue;
            }
            for (int i = STACK.size() - 1; i >= 0; i--) {
                if (STACK.get(i).controller.get().isFinishing()) {
                    close(STACK.remove(i));
                }
            }
            if (!STACK.isEmpty() && STACK.get(STACK.size() - 1).stopped && !sBrowserOnTop) {
                Entry top = STACK.get(STACK.size() - 1);
                top.stopped = false;
                top.controller.restart().resume();
                continue;
            }
            break;
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; sToastsSeen < toasts.size(); sToastsSeen++) {
            EVENTS.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(sToastsSeen)), "text"));
        }
        return current();
    }

    /** Waits for the app's worker threads and runs what they post to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("the app is still busy after 30 s");
    }

    private static boolean busy() {
        if (TASKS.get() > 0) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Thread-") && !sThreadsBefore.contains(thread)) {
                return true;
            }
        }
        return false;
    }

    /** The activity on top and the texts that it shows, one a line; the home screen when none is. */
    public static String screen() {
        Activity activity = current();
        if (activity == null) {
            return "(home screen)";
        }
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout) {
            sb.append("\n  ").append(((TextInputLayout) view).getHint()).append(':');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ");
            if (view instanceof CompoundButton) {
                sb.append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ");
            }
            sb.append(((TextView) view).getText());
            CharSequence error = ((TextView) view).getError();
            if (error != null) {
                sb.append("  [").append(error).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Draws the screen on top into a PNG file; none when no app screen is open. */
    public static void png(File file) throws IOException {
        if (current() == null) {
            file.delete();
            return;
        }
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
