/*
 * Shows the info screen for the current congress. onCreate sets the layout and drawer, starts a
 * loader built as a HotelsAvailabilityLoader, and installs a VenueOthersFragment under the tag
 * "retained" unless one is already there. Through FragmentSwitcher, fragments ask the activity to
 * change content, and switchFragment works in one of two modes. When backStacks is set, each tab
 * keeps a stack of fragment tags, and fragments are added, detached and reattached by tag. When it
 * is null, a plain replace is done, with an optional transition and back stack name. The back key,
 * options menu and visible flag work as on the other top-level screens, with back handing over to
 * the agenda activity for the same congress id.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.VenueOthersFragment;
import pl.bramevex.myconf.loaders.HotelsAvailabilityLoader;

public class InfoFragmentActivity extends SherlockFragmentActivityMy
        implements LoaderManager.LoaderCallbacks<Boolean>, FragmentSwitcher {

    /**
     * Keys of backStacks, which are looked up with the selected action-bar tab's tag. A tab whose
     * tag is not one of these values gets a null stack.
     */
    enum TabType {OTHER}

    /**
     * Per-tab stack of fragment tags, newest on top. The top tag names the fragment currently
     * attached in venue_other_fragment. While this is null, switchFragment and the back key use
     * the ordinary fragment manager path.
     */
    private HashMap<TabType, Stack<String>> backStacks;

    /**
     * Identifies the hotels availability loader in this activity's LoaderManager. Calling
     * initLoader with the same id reuses an existing loader instead of creating another.
     */
    private static final int LOADER_ID = 1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_fragment_activity);
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_info), R.drawable.info_toolbar_icon_merge);
        // If no loader with LOADER_ID exists yet, initLoader calls onCreateLoader, which builds
        // one for the current congress.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        // Reusing the fragment found by tag avoids adding a second VenueOthersFragment to the
        // container when the activity is recreated.
        VenueOthersFragment otherFragment = (VenueOthersFragment)getSupportFragmentManager().findFragmentByTag("retained");
        if (otherFragment == null) {
            otherFragment = new VenueOthersFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.venue_other_fragment, otherFragment, "retained").commitAllowingStateLoss();
            // Executes the commit at once, so the fragment is in place before onCreate continues.
            getSupportFragmentManager().executePendingTransactions();
        }
        mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Within the back branch, an open drawer is closed first and the press is consumed.
            if (mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }
            // In stack mode, back walks the active tab's stack. Otherwise it leaves straight for
            // the agenda screen.
            if (backStacks != null) {
                ActionBar.Tab activeTab = getSupportActionBar().getSelectedTab();
                Stack<String> stack = backStacks.get(activeTab.getTag());
                // With fewer than two tags there is nothing earlier in the tab, so the activity
                // hands over to the agenda screen. For example, stack [a, b] pops b, removes its
                // fragment and reattaches a.
                if (stack.size() < 2) {
                    Intent intent1 = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    intent1.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    finish();
                } else {
                    // The popped fragment is removed rather than detached, so it leaves the
                    // manager. showFragment then reattaches the fragment under the new top tag in
                    // the same transaction.
                    String pop = stack.pop();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment popFragment = getSupportFragmentManager().findFragmentByTag(pop);
                    if (popFragment != null) {
                        transaction.remove(popFragment);
                    }
                    showFragment(stack, transaction);
                    transaction.commitAllowingStateLoss();
                }
                // Both stack outcomes consume the key, so super does not act on it as well.
                return true;
            } else {

                Intent intent1 = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent1.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent1);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        Log.e(InfoFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        if (!getCurrentCongress().isDedicated()) {
            menuInflater.inflate(R.menu.main_app_menu, menu);
        } else {
            menuInflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // As in the inbox screen, every id returns true, and the store link failure is caught and
        // printed.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case R.id.menuAbout:
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;

            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;

            case R.id.menuSettings:
                Intent intent1 = new Intent(getApplicationContext(), Preferences.class);
                intent1.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent1);
                break;

            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                finished = true;
                mNM.cancelAll();
                finish();
                break;

            case R.id.menuCongressInfo:
                Intent intent2 = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent2.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent2);
                break;

            case R.id.menuRateApp:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.menuLicences:

                new LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(R.string.class.getFields())
                        .start(this);
                break;
            default:
                break;
        }
        return true;
    }
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // The loader is given the current congress at creation, so it works on that congress's
        // data.
        return new HotelsAvailabilityLoader(this, getCurrentCongress());
    }

    @Override
    public void switchFragment(int containerId, Fragment fragment, Integer transition, String backStack) {
        // In stack mode, containerId, transition and backStack are ignored. The fragment is added
        // to venue_other_fragment and its tag is pushed onto the active tab's stack.
        if (backStacks != null) {
            addFragment(fragment);
            return;
        }
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(containerId, fragment);
        if (transition != null) {
            t.setTransition(transition);
        }
        // Only with a name does the replace go onto the fragment manager's back stack. That makes
        // getBackStackEntryCount non-zero, which lets the back key fall through to super to pop
        // it.
        if (backStack != null) {
            t.addToBackStack(backStack);
        }
        t.commitAllowingStateLoss();
        // Runs the transaction now, so the new fragment is in place when switchFragment returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void setDefaultDetailsFragment(int containerId, Fragment f) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The replace happens only if the current layout has a view with this id, so a layout
        // without that pane skips the default fragment.
        FrameLayout detailsFrame = (FrameLayout) findViewById(containerId);
        if (detailsFrame != null) {
            t.replace(containerId, f);
            t.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }


    private void addFragment(Fragment f) {
        ActionBar.Tab activeTab = getSupportActionBar().getSelectedTab();
        Stack<String> activeBackStack = backStacks.get(activeTab.getTag());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Stack.peek throws EmptyStackException on an empty stack, so the active tab's stack must
        // hold at least one tag before a fragment is added.
        String lastItem = activeBackStack.peek();
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(lastItem);
        if (activeFragment != null) {
            // Detaching instead of removing keeps the previous fragment in the manager under its
            // tag, so showFragment can attach it again on back.
            transaction.detach(activeFragment);
        }
        addFragment(f, activeBackStack, transaction);
        transaction.commitAllowingStateLoss();
    }

    private void addFragment(Fragment f, Stack<String> activeBackStack, FragmentTransaction transaction) {
        // A random UUID gives each added fragment a tag distinct from the others on the stack, so
        // findFragmentByTag returns exactly the fragment pushed here.
        String newestItem = UUID.randomUUID().toString();
        // Uses add rather than replace, so fragments detached earlier stay in the manager until
        // they are popped.
        transaction.add(R.id.venue_other_fragment, f, newestItem);
        activeBackStack.push(newestItem);
    }

    private void showFragment(Stack<String> activeBackStack, FragmentTransaction transaction) {
        String newestItem = activeBackStack.peek();
        Fragment showFragment = getSupportFragmentManager().findFragmentByTag(newestItem);
        // If no fragment exists for the top tag, nothing is attached and the transaction still
        // commits.
        if (showFragment != null) {
            transaction.attach(showFragment);
        }
    }

}
