package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the program": launches the manifest's launcher activity under Robolectric, outside of
 * the test suite (its name does not match surefire's default includes).
 *
 * <pre>
 *   java -cp ... com.ixneren.slideshow.RunApp [command ...]      (commands from the arguments)
 *   java -cp ... com.ixneren.slideshow.RunApp -i                 (commands from standard input)
 * </pre>
 *
 * Commands: {@code dump}, {@code click ID_NAME}, {@code text ID_NAME}, {@code type ID_NAME WORD},
 * {@code back}, {@code start ACTIVITY_CLASS [key=value ...]}, {@code shot FILE.png}, {@code quit}. Without commands it runs {@code dump} and {@code shot target/run/app.png}.
 *
 * <p>main() runs outside Robolectric's sandbox; it hands the work to JUnit, whose
 * RobolectricTestRunner loads this class again inside the sandbox and runs {@link #run()}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, launch).setup()) {
            current = controller;
            String argLine = System.getProperty("runapp.args", "");
            List<String> args = argLine.isEmpty() ? new ArrayList<>() : Arrays.asList(argLine.split("\u0000"));
            if (args.equals(List.of("-i"))) {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                System.out.print("> ");
                System.out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    if (!execute(line.trim().split("\\s+"))) {
                        break;
                    }
                    System.out.print("> ");
                    System.out.flush();
                }
            } else {
                if (args.isEmpty()) {
                    args = List.of("dump", "shot", "target/run/app.png");
                }
                // arguments: a flat list; "click", "shot" and "text" take one operand, "type" two,
                // "start" a class name and then the key=value words that follow it
                for (int i = 0; i < args.size(); i++) {
                    List<String> words = new ArrayList<>(List.of(args.get(i)));
                    int operands = List.of("click", "shot", "text", "start").contains(words.get(0)) ? 1
                            : words.get(0).equals("type") ? 2 : 0;
                    while (operands-- > 0 && i + 1 < args.size()) {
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
    }

    private static ActivityController<? extends Activity> current;

    private static boolean execute(String[] words) throws Exception {
        Activity activity = current.get();
        switch (words[0]) {
            case "":
                return true;
            case "quit":
            case "exit":
                return false;
            case "dump":
                dump(activity, activity.getWindow().getDecorView(), 0);
                return true;
            case "click": {
                View view = find(activity, words[1]);
                System.out.println("click " + words[1] + " -> " + view.performClick());
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            case "type": {
                TextView view = (TextView) find(activity, words[1]);
                view.setText(words[2]);
                System.out.println("type " + words[1] + " -> " + view.getText());
                return true;
            }
            case "back":
                activity.onBackPressed();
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
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(words[1]);
                current = Robolectric.buildActivity(cls, intent).setup();
                System.out.println("started " + words[1]);
                return true;
            }
            case "text": {
                View view = find(activity, words[1]);
                System.out.println(words[1] + ": " + ((TextView) view).getText());
                return true;
            }
            case "shot": {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                View decor = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File file = new File(words[1]).getAbsoluteFile();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                return true;
            }
            default:
                System.out.println("unknown command: " + String.join(" ", words)
                        + " (dump | click ID | text ID | type ID WORD | back | start CLASS [k=v ...] | shot FILE.png | quit)");
                return true;
        }
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName);
        }
        return view;
    }

    private static void dump(Activity activity, View view, int depth) {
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
