package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.CongressesListUiFragment.CongressesWrapper;
import pl.bramevex.myconf.navigationdrawer.NDItem;
import pl.bramevex.myconf.update.LockMultiton;

import standin.StandIn;

/**
 * The host's part that a device would do: starts the stand-in server, launches the app from its
 * launcher intent, runs the main looper while the app's background work goes on, and starts the
 * activities the app asks for. It does none of the app's work.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for this package (MAIN/LAUNCHER from the manifest), started as a device would. */
    public static Activity launch() {
        StandIn.ensureRunning();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) throw new AssertionError("no launcher activity in the manifest");
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user's steps while an update of the congress holds its write lock, so the screens' loads wait;
     * then the update ends, and the answers of the loads it held back reach the screens.
     */
    public static void whileUpdating(String congressName, Runnable steps) {
        ReentrantReadWriteLock lock = LockMultiton.getInstance(congressName);
        lock.writeLock().lock();
        try {
            steps.run();
        } finally {
            lock.writeLock().unlock();
        }
        waitUntil("the held-back loads", 15000, () -> !lock.hasQueuedThreads() && lock.getReadLockCount() == 0);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Waits for the next activity the app starts (from any context) and starts it. */
    public static Activity follow(long millis) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to be started", millis, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /**
     * Starts each activity of the app that the app starts, in order, until one of the given type is up,
     * and returns it. Intents for other apps or the system (no component, e.g. a permission request) are passed by.
     */
    public static <T extends Activity> T follow(Class<T> type, long millis) {
        Intent[] next = new Intent[1];
        while (true) {
            waitUntil("a " + type.getSimpleName() + " to be started", millis,
                    () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && next[0].getComponent() != null);
            Activity started = start(next[0]);
            if (type.isInstance(started)) return type.cast(started);
        }
    }

    /** The first view under root (depth first) that matches, or null. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The catalogue card row of a congress, as the user sees it in CongressManager. */
    public static View congressRow(Activity catalogue, String congressName) {
        View[] row = new View[1];
        waitUntil("the card row of " + congressName, 30000, () -> (row[0] = find(catalogue.getWindow().getDecorView(),
                v -> v.getTag() instanceof CongressesWrapper && v.isShown()
                        && congressName.equals(((CongressesWrapper) v.getTag()).getAvailableCongresses().getName()))) != null);
        return row[0];
    }

    /**
     * From the launcher to the agenda of a congress of the stand-in: the catalogue opens, the user taps
     * the congress's card, the app downloads and installs it and opens its agenda.
     */
    public static SherlockFragmentActivityMy openCongress(String congressName) {
        launch();
        Activity catalogue = follow(CongressManager.class, 30000);
        congressRow(catalogue, congressName).performClick();
        return follow(AgendaSherlockFragmentActivity.class, 120000);
    }

    public static Activity openTechconf() {
        Activity agenda = openCongress("techconf");
        // the agenda asks for the b2match id at start; that dialog is not part of these jobs
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return agenda;
    }

    /** Opens the left drawer's item of the screen, as the user does, and returns the screen it starts. */
    public static <T extends Activity> T drawer(Activity from, Class<T> screen) {
        ListView list = from.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NDItem && ((NDItem) item).getActivity() == screen) {
                list.performItemClick(null, i, i);
                return follow(screen, 30000);
            }
        }
        throw new AssertionError("no drawer item for " + screen.getSimpleName());
    }

    /**
     * Waits as waitUntil does, but with the device's clock running meanwhile (delayed work: Picasso's
     * batches, snack bars, layout passes).
     */
    public static void await(String what, BooleanSupplier condition) {
        waitUntil(what, 30000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** The row of a list that holds the view. */
    public static View rowOf(View view) {
        View row = view;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A tap: a list row is clicked through its list, any other view directly. */
    public static void tap(View view) {
        ViewParent parent = view.getParent();
        View row = view;
        while (parent instanceof View && !(parent instanceof AdapterView) && !view.hasOnClickListeners()) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    /** Picks an item of the screen's options menu, as the user taps it: it must be offered and handled. */
    public static void menu(Activity a, int id) {
        idle();
        Menu menu = shadowOf(a).getOptionsMenu();
        assertNotNull("an options menu", menu);
        MenuItem item = menu.findItem(id);
        assertTrue(a.getResources().getResourceEntryName(id) + " offered", item != null && item.isVisible());
        assertTrue(menu.performIdentifierAction(id, 0));
        idle();
    }

    /** The QR scanner the screen has just started, answered as zxing answers the screen that asked; returns the scanner's intent. */
    public static Intent scanned(Activity screen, String contents) {
        Intent scanner = nextStarted();
        assertEquals(Intents.Scan.ACTION, scanner.getAction());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        idle();
        return scanner;
    }

    public static Intent nextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** The shown text view whose text contains the given text, waited for. */
    public static TextView shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    public static TextView shown(View root, String text) {
        TextView[] found = new TextView[1];
        try {
            await("\"" + text + "\"", () -> (found[0] = find(root, text)) != null);
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            find(root, v -> {
                if (v instanceof TextView && v.isShown()) texts.append(" |").append(((TextView) v).getText());
                return false;
            });
            throw new AssertionError(e.getMessage() + " on " + root.getContext() + ", shown:" + texts);
        }
        return found[0];
    }

    /** The shown text view whose text contains the given text, or null. */
    public static TextView find(Activity activity, String text) {
        idle();
        return find(activity.getWindow().getDecorView(), text);
    }

    public static TextView find(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
    }
}
