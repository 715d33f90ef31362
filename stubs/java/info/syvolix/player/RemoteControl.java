package info.syvolix.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a TV remote control, not production code. Each line is one command: a key (up,
 * down, left, right, ok, back, menu, play, pause, playpause, stop, ff, rew, next, prev), "click
 * TEXT", "hold TEXT" (a long press), "type TEXT", "wait MS" or "shot FILE.png"; "pick PATH" ("pick"
 * alone cancels) answers the system picker (SystemPicker), and "allow" or "deny" the permission
 * request. After each command it prints the screen, and a toast that has come up since.
 * In run, an activity of the app that the shown one starts comes up on top, as on a device, and
 * its finishing returns to the one below, which stops and restarts meanwhile; the finished one
 * pauses, stops and is destroyed.
 */
public final class RemoteControl {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("up", KeyEvent.KEYCODE_DPAD_UP), Map.entry("down", KeyEvent.KEYCODE_DPAD_DOWN),
            Map.entry("left", KeyEvent.KEYCODE_DPAD_LEFT), Map.entry("right", KeyEvent.KEYCODE_DPAD_RIGHT),
            Map.entry("ok", KeyEvent.KEYCODE_DPAD_CENTER), Map.entry("back", KeyEvent.KEYCODE_BACK),
            Map.entry("menu", KeyEvent.KEYCODE_MENU), Map.entry("play", KeyEvent.KEYCODE_MEDIA_PLAY),
            Map.entry("pause", KeyEvent.KEYCODE_MEDIA_PAUSE), Map.entry("playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
            Map.entry("stop", KeyEvent.KEYCODE_MEDIA_STOP), Map.entry("ff", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
            Map.entry("rew", KeyEvent.KEYCODE_MEDIA_REWIND), Map.entry("next", KeyEvent.KEYCODE_MEDIA_NEXT),
            Map.entry("prev", KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    private static final Map<Integer, Integer> FOCUS = Map.of(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    private Activity activity;
    private final Deque<Activity> below = new ArrayDeque<>();
    private final PrintStream out;
    private android.widget.Toast toast;

    public RemoteControl(Activity activity, PrintStream out) {
        this.activity = activity;
        this.out = out;
    }

    public void run(BufferedReader commands) throws IOException {
        out.println(screen());
        for (String line; (line = commands.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                out.println("! " + e);
            }
            follow();
            if (activity.isFinishing() && !below.isEmpty()) {
                Activity finished = activity;
                activity = below.pop();
                android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
                host.callActivityOnPause(finished);
                host.callActivityOnRestart(activity);
                host.callActivityOnStart(activity);
                host.callActivityOnResume(activity);
                host.callActivityOnStop(finished);
                host.callActivityOnDestroy(finished);
            }
            out.println(screen());
            if (ShadowToast.getLatestToast() != toast) out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            toast = ShadowToast.getLatestToast();
            if (activity.isFinishing()) break;
        }
    }

    /** Starts the app's own activity that the shown one asked for, focused, on top of it; the shown one stops. */
    private void follow() {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null || !activity.getPackageName().equals(next.getComponent().getPackageName())) return;
        shadowOf(activity).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(activity);
            host.callActivityOnStop(activity);
            below.push(activity);
            activity = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            out.println("! " + e);
        }
        waitFor(100);
    }

    public void command(String line) throws IOException {
        String[] parts = line.split(" ", 2);
        String name = parts[0].toLowerCase(Locale.ROOT), argument = parts.length > 1 ? parts[1] : "";
        if (KEYS.containsKey(name)) key(KEYS.get(name));
        else if (name.equals("click")) click(argument);
        else if (name.equals("hold")) hold(argument);
        else if (name.equals("type")) type(argument);
        else if (name.equals("wait")) waitFor(Long.parseLong(argument));
        else if (name.equals("shot")) shot(argument);
        else if (name.equals("pick")) SystemPicker.pick(activity, argument.isEmpty() ? null : argument);
        else if (name.equals("allow") || name.equals("deny")) permit(name.equals("allow"));
        else throw new IllegalArgumentException("unknown command " + name);
        waitFor(50);
        // A relaunched activity (e.g. after a language change), the newest resumed one, takes over.
        if (activity.isDestroyed())
            for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) activity = resumed;
    }

    public void key(int code) {
        Dialog dialog = topDialog();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
            // An arrow nobody handled moves the focus, as a window's input stage does on a device.
            if (!handled && action == KeyEvent.ACTION_DOWN && FOCUS.containsKey(code)) {
                View focused = dialog != null ? dialog.getCurrentFocus() : activity.getCurrentFocus();
                View next = focused == null ? null : focused.focusSearch(FOCUS.get(code));
                if (next != null) next.requestFocus();
            }
        }
    }


    /** Clicks the shown view or list item whose text equals TEXT, or else contains it. */
    public void click(String text) {
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots()) {
                if (clickIn(root, text, exact)) return;
            }
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    /** Holds OK on the shown view whose text equals TEXT, or else contains it: a long press. */
    public void hold(String text) {
        holding = true;
        try {
            click(text);
        } finally {
            holding = false;
        }
    }

    private boolean holding;

    private boolean clickIn(View view, String text, boolean exact) {
        if (!view.isShown()) return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (matches(String.valueOf(list.getAdapter().getItem(i)), text, exact)) {
                    View item = list.getChildAt(i - list.getFirstVisiblePosition());
                    list.performItemClick(item, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (clickIn(group.getChildAt(i), text, exact)) return true;
        }
        CharSequence own = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (own == null || !matches(own.toString(), text, exact)) return false;
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.isClickable()) {
                target.requestFocus();
                if (holding) target.performLongClick();
                else target.performClick();
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String shown, String text, boolean exact) {
        return exact ? shown.trim().equals(text) : shown.contains(text);
    }

    public void type(String text) {
        View focused = topDialog() != null ? topDialog().getCurrentFocus() : activity.getCurrentFocus();
        if (!(focused instanceof EditText)) focused = firstEdit(roots().get(0));
        if (focused == null) throw new IllegalStateException("no text field");
        ((EditText) focused).setText(text);
        ((EditText) focused).setSelection(text.length());
    }

    private static EditText firstEdit(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Lets background threads run while the main looper and the clock move on by MS. */
    public static void waitFor(long ms) {
        for (long left = ms; left > 0; left -= 10) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(10, left), TimeUnit.MILLISECONDS);
        }
    }

    /** Answers the activity's last permission request, as the user does in the system's dialog. */
    private void permit(boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) throw new IllegalStateException("no permission is asked");
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The activity's own dispatch also ends the request, so it may ask again.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    public void shot(String file) throws IOException {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == activity) return dialogs.get(i);
        return null;
    }

    /** The activity a dialog belongs to: only the shown activity's dialogs are on the screen. */
    private static Context owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /** The top dialog's window first, then the activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The texts of the shown views, top dialog first; the focused one is marked with '*'. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        for (View root : roots()) {
            text.append(root == activity.getWindow().getDecorView() ? "[screen]" : "[dialog]");
            collect(root, text);
            text.append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.length() > 0) text.append(view.isFocused() ? " *" : " | ").append(shown.toString().replace('\n', ' '));
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) text.append(" | ").append(list.getAdapter().getItem(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
