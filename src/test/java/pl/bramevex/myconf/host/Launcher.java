package pl.bramevex.myconf.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;

/**
 * The start of the app as a device does it; not one of the tests: run it with {@code mvn -B test -Pstart}
 * (add {@code -Pdedicated} for the dedicated build). It starts the stand-in, launches the app from its
 * launcher intent, runs the looper while the app's tasks go on and starts each activity the app starts
 * (handing a result back to the activity that asked for it). For each screen it reaches it writes
 * target/screens/NN-Activity.png and prints the texts shown. {@code -Dinput=word,...} types each word in turn,
 * as a user would, into a screen that waits for text, and presses its button. It does none of the app's work.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp")
public class Launcher {

    /** A screen counts as reached when what it shows has not changed for this long. */
    private static final long SETTLE = 4000;
    private static final long SCREEN_MAX = 120000;

    private final File dir = new File("target/screens");
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, IntentForResult> requests = new HashMap<>();
    private int screens;
    private int toasts;

    @Test
    public void start() throws Exception {
        List<String> input = new ArrayList<>();
        String words = System.getProperty("input", "");
        if (!words.isEmpty()) input.addAll(Arrays.asList(words.split(",")));
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        Activity screen = AppHost.launch();
        while (screen != null) {
            settle(screen);
            shoot(screen);
            IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null) {
                Activity started = AppHost.start(next.intent);
                if (next.requestCode >= 0) {
                    callers.put(started, screen);
                    requests.put(started, next);
                }
                screen = started;
            } else if (screen.isFinishing()) {
                Activity caller = callers.get(screen);
                if (caller != null && !caller.isFinishing()) {
                    shadowOf(caller).receiveResult(requests.get(screen).intent,
                            shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    screen = caller;
                } else {
                    System.out.println("== the app closed");
                    screen = null;
                }
            } else if (input.isEmpty() || !type(screen, input.remove(0))) {
                System.out.println("== " + screen.getClass().getSimpleName() + " waits for the user");
                screen = null;
            }
        }
    }

    /** Runs the looper until the screen starts another, finishes, or shows the same for SETTLE ms. */
    private void settle(Activity screen) throws InterruptedException {
        String shown = null;
        long since = 0;
        for (long end = System.currentTimeMillis() + SCREEN_MAX; System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppHost.idle();
            IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                // Not one of the app's activities (the system's permission dialog): left unanswered.
                System.out.println("== the system is asked for " + shadowOf(screen).getNextStartedActivityForResult().intent);
                continue;
            }
            if (next != null || screen.isFinishing()) return;
            String now = String.join("\n", texts(screen.getWindow().getDecorView(), new ArrayList<>()));
            if (!now.equals(shown)) {
                shown = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > SETTLE) {
                return;
            }
        }
    }

    /** Writes the screen's picture and prints its texts and any new toast. */
    private void shoot(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, screen.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + screens + ": " + screen.getClass().getName() + " -> " + png.getPath());
        for (String text : texts(decor, new ArrayList<>())) System.out.println("   " + text.replace("\n", "\n   "));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts of the TextViews on screen, depth first (an empty field shows its hint). */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.add(shown.toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    /** Types the word into the screen's first text field and presses its first button, if it has both. */
    private static boolean type(Activity screen, String word) {
        View root = screen.getWindow().getDecorView();
        View field = AppHost.find(root, v -> v instanceof EditText && v.isShown());
        View button = AppHost.find(root, v -> v instanceof Button && v.isShown());
        if (field == null || button == null) return false;
        System.out.println("== the user types \"" + word + "\" and presses \"" + ((Button) button).getText() + "\"");
        ((EditText) field).setText(word);
        button.performClick();
        return true;
    }
}
