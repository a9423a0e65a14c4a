package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toolbar;
import com.ixneren.photopicker.TestMedia;
import com.ixneren.photosuite.editor.FaceEditorLauncher;
import com.ixneren.testing.Touches;
import com.ixneren.testing.Views;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * "Starts the program": launches the manifest's launcher activity under Robolectric, outside of
 * the test suite (its name does not match surefire's default includes).
 *
 * <pre>
 *   java -cp ... com.ixneren.slideshow.RunApp [command ...]      (commands from the arguments)
 *   java -cp ... com.ixneren.slideshow.RunApp -i                 (commands from standard input)
 * </pre>
 *
 * Commands: {@code dump}, {@code click NAME [N]}, {@code longclick NAME [N]}, {@code text NAME [N]}, {@code type ID_NAME WORD},
 * {@code tap NAME X Y}, {@code longtap NAME X Y}, {@code drag NAME X Y X2 Y2}, {@code pinch NAME X Y D1 D2 ANGLE},
 * {@code menu ID_NAME}, {@code back}, {@code media FILE}, {@code wait SECONDS},
 * {@code start ACTIVITY_CLASS [key=value ...]}, {@code edit FILE},
 * {@code shot FILE.png}, {@code quit}. Without commands it runs {@code dump} and {@code shot target/run/app.png}.
 * A NAME is a view's id name or the text it shows; N picks the N-th match. An activity that the
 * current one starts becomes the current one; when it finishes, the one before it (or its fragment
 * that asked) gets its result. A permission that a screen asks for is answered Allow, through the
 * platform; the app's own services answer its binds. {@code edit FILE} sends the photo editor
 * another app's EDIT request for the file and prints what the editor answers.
 *
 * <p>main() runs outside Robolectric's sandbox; it hands the work to JUnit, whose
 * RobolectricTestRunner loads this class again inside the sandbox and runs {@link #run()}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceMedia.Retriever.class, DeviceMedia.Recorder.class})
public class RunApp {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Each argument may hold several words (exec:exec passes -Drun.args="..." as one argument).
        List<String> words = new ArrayList<>();
        for (String arg : args) {
            for (String word : arg.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        System.setProperty("runapp.args", String.join("\u0000", words));
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        String className = launch.getComponent().getClassName();
        System.out.println("launching " + className);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(className);

        // The device's media store: photos, videos and sounds ("media FILE" adds one).
        media = TestMedia.MediaProvider.install();
        // Its media framework: players, the metadata retriever and the microphone (DeviceMedia).
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMedia::mediaInfo);
        // The app's own services, created as a bind with BIND_AUTO_CREATE would, answer its binds.
        ServiceInfo[] services = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            Intent intent = new Intent().setClassName(context, info.name);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent)
                    .create().get();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), service.onBind(intent));
        }
        screens.push(new Screen(Robolectric.buildActivity(activityClass, launch).setup(), launch, -1));
        settle();
        String argLine = System.getProperty("runapp.args", "");
        List<String> args = argLine.isEmpty() ? new ArrayList<>() : Arrays.asList(argLine.split("\u0000"));
        if (args.equals(List.of("-i"))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.print("> ");
            System.out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    if (!execute(line.trim().split("\\s+"))) {
                        break;
                    }
                } catch (Exception | Error e) {
                    System.out.println("error: " + e);
                }
                System.out.print("> ");
                System.out.flush();
            }
        } else {
            if (args.isEmpty()) {
                args = List.of("dump", "shot", "target/run/app.png");
            }
            // arguments: a flat list; "menu", "media", "wait", "shot", "edit" and "start" take one operand,
            // "click", "longclick" and "text" one and an optional number, "type" two, "tap" and "longtap"
            // three, "drag" five, "pinch" six, "start" then the key=value words
            for (int i = 0; i < args.size(); i++) {
                List<String> words = new ArrayList<>(List.of(args.get(i)));
                int operands = List.of("click", "longclick", "shot", "text", "start", "menu", "media", "wait", "edit").contains(words.get(0)) ? 1
                        : words.get(0).equals("type") ? 2 : List.of("tap", "longtap").contains(words.get(0)) ? 3
                        : words.get(0).equals("drag") ? 5 : words.get(0).equals("pinch") ? 6 : 0;
                while (operands-- > 0 && i + 1 < args.size()) {
                    words.add(args.get(++i));
                }
                if (List.of("click", "longclick", "text").contains(words.get(0)) && i + 1 < args.size()
                        && args.get(i + 1).matches("\\d+")) {
                    words.add(args.get(++i));
                }
                while (words.get(0).equals("start") && i + 1 < args.size() && args.get(i + 1).contains("=")) {
                    words.add(args.get(++i));
                }
                if (!execute(words.toArray(new String[0]))) {
                    break;
                }
            }
        }
    }

    /** An open activity, the intent that started it and its request code (-1: no result asked). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static final Deque<Screen> screens = new ArrayDeque<>();
    private static TestMedia.MediaProvider media;
    /** The photo editor's EDIT request that "edit" sent as another app. */
    private static Intent edit;

    /**
     * Lets a second pass, as a user waits (the main looper's clock in 50 ms steps, with time for
     * background threads), then follows what the current activity did: opens the activity it started
     * (the system's permission dialog answers Allow), or returns from it when it finished.
     */
    private static void settle() throws InterruptedException {
        while (!screens.isEmpty()) {
            pass(1, 20);
            Activity activity = screens.peek().controller.get();
            ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                open(activity, started);
            } else if (activity.isFinishing()) {
                close();
            } else {
                return;
            }
        }
    }

    /** The main looper's clock goes on for the seconds in 50 ms steps, each with sleepMs of real time. */
    private static void pass(int seconds, long sleepMs) throws InterruptedException {
        for (int step = 0; step < seconds * 20; step++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(sleepMs);
        }
    }

    private static void open(Activity caller, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // the system's permission dialog, answered Allow: the permissions granted, the answer given once
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            Shadows.shadowOf(caller.getApplication()).grantPermissions(permissions);
            System.out.println("allowed " + String.join(", ", permissions));
            Shadows.shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        ResolveInfo info = caller.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || !info.activityInfo.packageName.equals(caller.getPackageName())) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = screens.peek().controller;
        previous.pause();
        screens.push(new Screen(Robolectric.buildActivity(cls, new Intent(intent)).setup(), intent, started.requestCode));
        previous.stop();
        System.out.println("opened " + cls.getName());
    }

    /**
     * The current activity finished: the one before it comes back with the result it set, delivered
     * as the platform does (to the fragment that asked, if one did).
     */
    private static void close() {
        Screen closed = screens.pop();
        Activity activity = closed.controller.get();
        closed.controller.pause();
        if (screens.isEmpty()) {
            closed.controller.stop().destroy();
            System.out.println("closed " + activity.getClass().getName() + ": the app has no screen left");
            return;
        }
        ActivityController<? extends Activity> previous = screens.peek().controller;
        previous.restart();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        if (closed.intent == edit) {
            Intent data = shadow.getResultIntent();
            System.out.println("edited: result " + shadow.getResultCode() + ", " + (data == null ? null : data.getData()));
        } else if (closed.requestCode >= 0) {
            Shadows.shadowOf(previous.get()).receiveResult(closed.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        previous.resume();
        closed.controller.stop().destroy();
        System.out.println("back in " + previous.get().getClass().getName());
    }

    private static boolean execute(String[] words) throws Exception {
        if (screens.isEmpty() && !List.of("", "quit", "exit").contains(words[0])) {
            throw new IllegalStateException("the app has no screen left");
        }
        Activity activity = screens.isEmpty() ? null : screens.peek().controller.get();
        boolean more = execute(activity, words);
        if (!List.of("dump", "text", "shot").contains(words[0])) {
            settle();
        }
        return more;
    }

    private static boolean execute(Activity activity, String[] words) throws Exception {
        switch (words[0]) {
            case "":
                return true;
            case "quit":
            case "exit":
                return false;
            case "dump":
                System.out.println(activity.getClass().getName());
                for (View root : windows(activity)) {
                    dump(activity, root, 0);
                }
                return true;
            case "click":
            case "longclick": {
                boolean longClick = words[0].equals("longclick");
                View view = find(activity, words);
                while (!(longClick ? view.isLongClickable() : view.isClickable()) && !(view.getParent() instanceof AdapterView)
                        && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                boolean handled;
                if (view.getParent() instanceof AdapterView && !(longClick ? view.isLongClickable() : view.isClickable())) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                    handled = !longClick ? list.performItemClick(view, position, list.getItemIdAtPosition(position))
                            : listener != null && listener.onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
                } else if (longClick ? view.isLongClickable() : view.isClickable()) {
                    handled = longClick ? view.performLongClick() : view.performClick();
                } else {
                    throw new IllegalArgumentException("nothing " + (longClick ? "long-clickable" : "clickable") + " holds " + words[1]);
                }
                System.out.println(String.join(" ", words) + " -> " + handled);
                return true;
            }
            case "tap":
            case "longtap":
            case "drag": {
                // a finger on the view at (x, y), its own pixels; a drag moves it to (x2, y2) in ten steps;
                // a long tap holds it past the long-press timeout on the app's clock, through the window
                // (the view under the finger or the cell that holds it takes it)
                View view = find(activity, new String[] {words[0], words[1]});
                float[] at = {Float.parseFloat(words[2]), Float.parseFloat(words[3])};
                if (words[0].equals("longtap")) {
                    int[] window = new int[2];
                    view.getLocationInWindow(window);
                    at = new float[] {at[0] + window[0], at[1] + window[1]};
                    view = view.getRootView();
                }
                float[] to = words[0].equals("drag") ? new float[] {Float.parseFloat(words[4]), Float.parseFloat(words[5])} : at;
                long down = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_DOWN, at));
                if (words[0].equals("longtap")) {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
                }
                for (int step = 1; step <= 10 && to != at; step++) {
                    view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_MOVE,
                            new float[] {at[0] + (to[0] - at[0]) * step / 10, at[1] + (to[1] - at[1]) * step / 10}));
                }
                System.out.println(String.join(" ", words) + " -> " + view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_UP, to)));
                return true;
            }
            case "pinch": {
                // two fingers around (x, y), d1 apart, moved in ten steps to d2 apart and turned by the angle
                View view = find(activity, new String[] {words[0], words[1]});
                float x = Float.parseFloat(words[2]);
                float y = Float.parseFloat(words[3]);
                float d1 = Float.parseFloat(words[4]);
                float d2 = Float.parseFloat(words[5]);
                float angle = Float.parseFloat(words[6]);
                int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                long down = SystemClock.uptimeMillis();
                float[][] at = Touches.pair(x, y, d1, 0);
                view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_DOWN, at[0]));
                view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_POINTER_DOWN | second, at));
                for (int step = 1; step <= 10; step++) {
                    at = Touches.pair(x, y, d1 + (d2 - d1) * step / 10, angle * step / 10);
                    view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_MOVE, at));
                }
                view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_POINTER_UP | second, at));
                System.out.println(String.join(" ", words) + " -> " + view.dispatchTouchEvent(Touches.event(down, MotionEvent.ACTION_UP, at[0])));
                return true;
            }
            case "menu": {
                // the items of the screen's bars (the window's action bar holds the options menu),
                // chosen as a tap on them: through the bar's menu to the activity or its listener
                int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
                List<String> names = new ArrayList<>();
                for (View root : windows(activity)) {
                    for (View bar : Views.findAll(root, v -> v instanceof Toolbar && v.isShown())) {
                        Menu menu = ((Toolbar) bar).getMenu();
                        MenuItem item = id == 0 ? null : menu.findItem(id);
                        if (item != null && item.isVisible() && item.isEnabled()) {
                            System.out.println("menu " + words[1] + " -> " + menu.performIdentifierAction(id, 0));
                            return true;
                        }
                        for (int i = 0; i < menu.size(); i++) {
                            if (menu.getItem(i).isVisible()) {
                                names.add(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
                            }
                        }
                    }
                }
                throw new IllegalArgumentException("no menu item " + words[1] + " (menu: " + names + ")");
            }
            case "media": {
                File source = new File(words[1]);
                boolean video = words[1].matches("(?i).*\\.(mp4|3gp|webm|mkv)");
                boolean sound = words[1].matches("(?i).*\\.(m4a|mp3|wav|ogg)");
                File file = new File(Environment.getExternalStoragePublicDirectory(sound ? Environment.DIRECTORY_MUSIC
                        : Environment.DIRECTORY_DCIM), (sound ? "" : "Camera/") + source.getName());
                file.getParentFile().mkdirs();
                Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                long now = System.currentTimeMillis();
                long id = sound ? media.addAudio(file, "Music", now,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(words[1].replaceFirst(".*\\.", "").toLowerCase()),
                        Long.parseLong(DeviceMedia.probe(file).get(MediaMetadataRetriever.METADATA_KEY_DURATION)))
                        : video ? media.addVideo(file, "Camera", now) : media.addImage(file, "Camera", now);
                System.out.println("media " + file + " -> " + (sound ? "sound " : video ? "video " : "image ") + id);
                return true;
            }
            case "type": {
                TextView view = (TextView) find(activity, words);
                view.setText(words[2]);
                System.out.println("type " + words[1] + " -> " + view.getText());
                return true;
            }
            case "wait":
                // the user waits: the app's clock and its background threads go on for that long
                pass(Integer.parseInt(words[1]), 50);
                System.out.println("waited " + words[1] + " s");
                return true;
            case "back":
                // as the window does: an open action mode (a selection bar) takes the key (down and up) first
                if (!(activity.getWindow().superDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                        & activity.getWindow().superDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))) {
                    activity.onBackPressed();
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                System.out.println("back -> " + (activity.isFinishing() ? "finished" : "stays"));
                return true;
            case "start": {
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(), words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    intent.putExtra(pair[0], pair[1]);
                }
                if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                    throw new IllegalArgumentException("not a manifest activity: " + words[1]);
                }
                open(activity, new ShadowActivity.IntentForResult(intent, -1));
                return true;
            }
            case "edit": {
                // another app's EDIT request: the file where the app's FileProvider serves it, sent from this screen
                File file = new File(activity.getCacheDir(), new File(words[1]).getName());
                Files.copy(new File(words[1]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                FaceEditorLauncher.editImage(activity, 1, file.getPath(), null);
                ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
                edit = started == null ? null : started.intent;
                System.out.println("edit " + (edit == null ? "-> nothing opened" : edit.getData()));
                return true;
            }
            case "text": {
                View view = find(activity, words);
                System.out.println(words[1] + ": " + ((TextView) view).getText());
                return true;
            }
            case "shot": {
                View decor = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View root : windows(activity)) {
                    // a dialog's window is drawn over the screen, centred as Android places it
                    int count = canvas.save();
                    canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
                    root.draw(canvas);
                    canvas.restoreToCount(count);
                }
                File file = new File(words[1]).getAbsoluteFile();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                return true;
            }
            default:
                throw new IllegalArgumentException("unknown command: " + String.join(" ", words)
                        + " (dump | click NAME [N] | longclick NAME [N] | text NAME [N] | type ID WORD | tap NAME X Y"
                        + " | longtap NAME X Y | drag NAME X Y X2 Y2 | pinch NAME X Y D1 D2 ANGLE"
                        + " | menu ID | back | media FILE | wait SECONDS"
                        + " | start CLASS [k=v ...] | edit FILE | shot FILE.png | quit)");
        }
    }

    /** The current activity's window, then the dialogs shown over it. */
    private static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /**
     * The view that words[1] names: by id name, else by the text (or content description) that it
     * shows, else by the start of that text; in the top window first, on the screen before off it.
     * words[2], if given, picks the N-th match.
     */
    private static View find(Activity activity, String[] words) {
        int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
        List<View> roots = windows(activity);
        List<View> matches = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (int by = id == 0 ? 1 : 0; by <= 2 && matches.isEmpty(); by++) {
                int byId = by == 0 ? id : 0;
                boolean start = by == 2;
                for (boolean onScreen : new boolean[] {true, false}) {
                    matches.addAll(Views.findAll(roots.get(i), v -> v.isShown() && named(v, byId, start, words[1])
                            && v.getGlobalVisibleRect(new Rect()) == onScreen));
                }
            }
        }
        int n = words.length > 2 && words[2].matches("\\d+") ? Integer.parseInt(words[2]) : 1;
        if (n < 1 || matches.size() < n) {
            throw new IllegalArgumentException("no view " + String.join(" ", Arrays.asList(words).subList(1, words.length))
                    + " (" + matches.size() + " found)");
        }
        return matches.get(n - 1);
    }

    /** Whether the view has the id (or, with id 0, shows the name as its text or the text's start). */
    private static boolean named(View view, int id, boolean start, String name) {
        boolean named = id != 0 && view.getId() == id;
        for (CharSequence shown : id != 0 ? new CharSequence[0] : new CharSequence[] {
                view instanceof TextView ? ((TextView) view).getText() : null, view.getContentDescription()}) {
            named |= shown != null && (start ? shown.toString().regionMatches(true, 0, name, 0, name.length())
                    : shown.toString().equalsIgnoreCase(name));
        }
        return named;
    }

    /** The shown views, as the screen has them. */
    private static void dump(Activity activity, View view, int depth) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(activity.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(activity, group.getChildAt(i), depth + 1);
            }
        }
    }
}
