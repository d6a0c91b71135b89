/*
 * Shows a congress's exhibition screen in one of two layouts, chosen by whether the inflated
 * layout has a stands pane. Without it, the action bar runs in tab mode and each tab keeps its own
 * stack of fragment tags in backStacks. addFragment pushes onto that stack and detaches the old
 * top, the back key pops and reattaches, and the tab listener rebuilds or trims a tab's stack as
 * tabs change. With the stands pane, an info fragment and, when stands exist, a stands fragment
 * sit side by side. In both layouts the StandsAvailabilityLoader result decides whether stands
 * content appears, and backStacks being non-null marks tab mode everywhere.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.ExhibitionStandsFragment;
import pl.bramevex.myconf.fragments.ExhibitionVisitedFragment;
import pl.bramevex.myconf.fragments.ExhibitionsInfoFragment;
import pl.bramevex.myconf.loaders.StandsAvailabilityLoader;

public class ExhibitionSherlockFragmentActivity extends SherlockFragmentActivityMy
        implements LoaderManager.LoaderCallbacks<Boolean>, FragmentSwitcher {
    /**
     * Id under which the stands-availability loader is registered; initLoader with the same id
     * reconnects to an existing loader instead of creating another.
     */
    private static final int LOADER_ID = 11;
    /**
     * Bundle keys for tab mode's saved per-tab stacks and selected tab index; onSaveInstanceState
     * writes both together.
     */
    private static final String STACK_KEY = "stacks";
    private static final String TAB_KEY = "tab";
    public ActionBar actionBar;
    /**
     * Tab index last read from saved state in onRestoreInstanceState.
     */
    private int pos = 0;
    LinearLayout standsLayout;
    /**
     * Per-tab stacks of fragment tags, the top being the tag of the fragment showing in that tab;
     * each tag is a random UUID from addFragment. Stays null in the side-by-side layout, which is
     * how the other methods tell the two layouts apart.
     */
    private HashMap<TabType, Stack<String>> backStacks;
    private SherlockFragmentActionTab actionTab;

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only tab mode has stacks and a selected tab to save; the HashMap, its enum keys and its
        // Stacks of Strings are all Serializable, so the map goes into the bundle as is.
        if (backStacks != null) {
            outState.putInt(TAB_KEY, getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable(STACK_KEY, backStacks);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the selected tab only in tab mode, and only if the saved index lies inside the
        // current tab count. STANDS and VISITED are added later by onLoadFinished, so a saved
        // index of 1 or 2 is skipped while only the INFO tab exists.
        if (backStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            pos = savedInstanceState.getInt(TAB_KEY, 0);
            if (pos != getSupportActionBar().getSelectedNavigationIndex()) {
                if (pos < getSupportActionBar().getNavigationItemCount() && pos >= 0) {
                    getSupportActionBar().setSelectedNavigationItem(pos);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.exhibition_fragment_activity);

        actionBar = getSupportActionBar();
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_exhibition),
                R.drawable.exhibition_toolbar_icon_merge);

        standsLayout = (LinearLayout) findViewById(R.id.exhibition_stands_fragment_layout);

        // No stands pane in the layout means single-pane tab mode.
        if (standsLayout == null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (savedInstanceState != null && savedInstanceState.getSerializable(STACK_KEY) != null) {
                // Each saved stack is copied into a new Stack, so backStacks is a fresh HashMap
                // holding Stack instances.
                HashMap<TabType, Stack<String>> stack = (HashMap<TabType, Stack<String>>) savedInstanceState.getSerializable(STACK_KEY);
                backStacks = new HashMap<>();
                for (TabType tabType : stack.keySet()) {
                    Stack<String> tmpStack = new Stack<>();
                    tmpStack.addAll(stack.get(tabType));
                    backStacks.put(tabType, tmpStack);
                }
            } else {
                // A fresh start, or a saved state without stacks, gives every tab an empty stack,
                // and onTabSelected builds the root fragment when it finds a stack empty.
                backStacks = new HashMap<>();
                backStacks.put(TabType.INFO, new Stack<String>());
                backStacks.put(TabType.STANDS, new Stack<String>());
                backStacks.put(TabType.VISITED, new Stack<String>());
            }

            // call onCreateLoader
            getLoaderManager().initLoader(LOADER_ID, null, this);

            // Only the INFO tab is added here, unselected; STANDS and VISITED wait for the loader
            // to report stands. backStacks must be filled before this, since the tab listener
            // looks up a tab's stack by its TabType tag.
            ActionBar.Tab infoTab = actionBar.newTab().setTag(TabType.INFO);
            infoTab.setText(getString(R.string.exhibition_tabs_view_button_info));
            infoTab.setTabListener(new MyTabListener());
            actionBar.addTab(infoTab, false);
        } else {

            // Side-by-side layout: the info pane is filled at once, and the stands pane is filled
            // or left hidden in onLoadFinished.
            ExhibitionsInfoFragment exhibitionsInfoFragment = new ExhibitionsInfoFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.exhibition_info_fragment, exhibitionsInfoFragment)
                    .commitAllowingStateLoss();

            // call onCreateLoader
            getLoaderManager().initLoader(LOADER_ID, null, this);
            // Runs queued fragment transactions now, so the info fragment exists before onCreate
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
        // visible is set here and in onResume and cleared in onPause, so it reflects whether this
        // activity is in the foreground.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled here only when the fragment manager's own back stack is empty. The
            // order is: an open drawer closes first, then tab mode walks its own stack, and only
            // then does the activity leave for the agenda.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Intercept back button

                if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                    mDrawerLayout.closeDrawer(mDrawerMenu);
                    return true;
                }
                if (backStacks != null) {
                    ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
                    Stack<String> stack = backStacks.get(tab.getTag());
                    // A stack of one holds only the tab's root, so back leaves for the agenda.
                    // With two or more, e.g. [root, details], details is popped and its fragment
                    // removed, and showFragment reattaches root, which addFragment had detached.
                    if (stack.size() < 2) {

                        // Opens the agenda of the same congress without a transition and finishes
                        // this activity.
                        final Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                        intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();

                    } else {

                        String tag = stack.pop();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                        if (fragment != null) {
                            ft.remove(fragment);
                        }
                        showFragment(stack, ft);
                        ft.commitAllowingStateLoss();
                    }
                    return true;
                }

                // The side-by-side layout has no per-tab stacks, so back goes straight to the
                // agenda.
                final Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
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
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // Dedicated congresses get their own menu resource and others get the main one;
        // onOptionsItemSelected matches item ids from either.
        if (!getCurrentCongress().isDedicated()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        // Returns true for any item, matched here or not, after the superclass has seen it.
        switch (item.getItemId()) {
            // Leaving for the congress list marks the activity finished and cancels all of the
            // app's notifications before closing it.
            case R.id.menuCongresses:

                final Intent intentCongress = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(intentCongress);
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            case R.id.menuSettings:
                Intent intentPreferencesActivity = new Intent(getApplicationContext(), Preferences.class);
                intentPreferencesActivity.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intentPreferencesActivity);
                break;
            case R.id.menuAbout:
                Intent intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);
                break;
            case R.id.menuCongressInfo:
                Intent intentCongressDescription = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intentCongressDescription.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intentCongressDescription);
                break;
            // Opens the library licences screen, passing the fields of the app's R.string class
            // for the library to read.
            case R.id.menuLicences:
                new LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(R.string.class.getFields())
                        .start(this);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;
            case R.id.menuRateApp:
                // If no app can open the store link, the error is only logged.
                try {
                    final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(googlePlayIntent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                break;
        }
        return true;
    }

    /**
     * Called by initLoader when no loader with LOADER_ID exists; the Boolean result says whether
     * the current congress has stands.
     */
    @Override
    public Loader<Boolean> onCreateLoader(int loaderId, Bundle arg1) {
        // create the loader
        return new StandsAvailabilityLoader(this, getCurrentCongress());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean hasData) {
        // Tab mode: with stands, STANDS is added selected and VISITED unselected after INFO,
        // giving tab indexes 0, 1 and 2. A null or false result leaves only INFO and selects it.
        if (standsLayout == null) {
            if (actionBar != null && hasData != null && hasData) {

                ActionBar.Tab infoTab = actionBar.newTab().setTag(TabType.STANDS);
                infoTab.setText(getString(R.string.exhibition_tabs_view_button_stands));
                infoTab.setTabListener(new MyTabListener());
                actionBar.addTab(infoTab, true);
                actionBar.addTab(actionBar.newTab().setTag(TabType.VISITED).setText(R.string.exhibition_tabs_view_button_visited)
                        .setTabListener(new MyTabListener()), false);

            } else {
                // leave selected the first tab
                actionBar.selectTab(actionBar.getTabAt(0));
            }
        } else {
            // Side-by-side: with stands, the hidden stands pane is shown and filled; otherwise the
            // venue map frame's weight sum is set to 1.
            if (actionBar != null && hasData != null && hasData) {
                ExhibitionStandsFragment exhibitionStandsFragment = new ExhibitionStandsFragment();
                standsLayout.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.exhibition_stands_fragment, exhibitionStandsFragment)
                        .commitAllowingStateLoss();
            } else {
                LinearLayout venueMapFrame = (LinearLayout) findViewById(R.id.exhibition_venue_map_frame);
                venueMapFrame.setWeightSum(1);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> arg0) {
        // do nothing
    }

    /**
     * In tab mode, container, transition and back-stack name are ignored, and the fragment goes on
     * top of the selected tab's stack. Otherwise a plain replace is committed and executed at
     * once.
     */
    @Override
    public void switchFragment(int container, Fragment fragment, Integer trans, String stackName) {
        if (backStacks != null) {
            addFragment(fragment);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            FrameLayout layout = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);
            // Without the stands frame, the fragment goes into the tab content. It is put on the
            // fragment back stack as "Child" unless it is a DefaultDetailsFragment or a
            // SherlockFragmentActionTab.
            if (layout == null) {
                container = android.R.id.tabcontent;
                stackName = fragment instanceof DefaultDetailsFragment || fragment instanceof SherlockFragmentActionTab ? null : "Child";
            }
            ft.replace(container, fragment);
            if (trans != null) {
                ft.setTransition(trans);
            }
            if (stackName != null) {
                ft.addToBackStack(stackName);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void setDefaultDetailsFragment(int container, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FrameLayout lay = (FrameLayout) findViewById(container);

        // Replaces the container's content only if a view with that id exists in this layout;
        // otherwise nothing is committed.
        if (lay != null) {
            ft.replace(container, fragment);
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    /**
     * Precondition: the selected tab's stack is non-empty, since peek throws EmptyStackException
     * on an empty stack. The current top is detached, not removed, so it keeps its tag and back
     * can reattach it through showFragment.
     */
    private void addFragment(Fragment fragment) {
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> backStack = backStacks.get(tab.getTag());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String tag = backStack.peek();
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (oldFragment != null) {
            ft.detach(oldFragment);
        }
        addFragment(fragment, backStack, ft);
        ft.commitAllowingStateLoss();
    }

    /**
     * Each fragment gets a fresh random UUID as its tag, so tags in the stacks don't collide; the
     * caller commits ft.
     */
    private void addFragment(Fragment fragment, Stack<String> backStack, FragmentTransaction ft) {
        String name = UUID.randomUUID().toString();
        ft.add(android.R.id.tabcontent, fragment, name);
        backStack.push(name);
    }

    /**
     * Reattaches the fragment tagged at the top of the stack if the fragment manager still holds
     * it; a tag with no fragment leaves the tab content unchanged.
     */
    private void showFragment(Stack<String> backStack, FragmentTransaction ft) {
        String tag = backStack.peek();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            ft.attach(fragment);
        }
    }

    /**
     * Set as each action bar tab's tag and used as the keys of backStacks, so a tab finds its
     * stack through tab.getTag().
     */
    enum TabType {
        INFO,
        STANDS,
        VISITED;
    }

    private class MyTabListener implements ActionBar.TabListener {

        /**
         * An empty stack, as at first start or after the tab was last unselected, gets a new root
         * fragment of the tab's type; a non-empty stack has its top reattached. The STANDS root is
         * retained across configuration changes.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (actionTab != null) {
                actionTab.setBlockDatabase(true);
            }

            Stack<String> backStack = backStacks.get(tab.getTag());
            if (backStack.isEmpty()) {
                TabType type = (TabType) tab.getTag();
                Fragment fragment;
                switch (type) {
                    case INFO:
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionsInfoFragment.class.getName());
                        break;
                    case STANDS:
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionStandsFragment.class.getName());
                        fragment.setRetainInstance(true);
                        break;
                    case VISITED:
                        fragment = new ExhibitionVisitedFragment();
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown tab");
                }
                addFragment(fragment, backStack, ft);
            } else {
                showFragment(backStack, ft);
            }
        }

        /**
         * Trims the stack down to its root, then pops and removes the root too, so the tab is left
         * empty and onTabSelected builds a fresh root next time. For example, [root, a, b] loses b
         * and a in cleanTabStack, then root here.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Stack<String> backStack = backStacks.get(tab.getTag());
            cleanTabStack(tab, ft, backStack);
            String tag = backStack.pop();
            Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
            if (old != null) {
                ft.remove(old);
            }
        }

        /**
         * Reselecting a tab drops everything above its root and reattaches the root, returning the
         * tab to its first screen.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            closeApp = false;
            Stack<String> backStack = backStacks.get(tab.getTag());
            cleanTabStack(tab, ft, backStack);
            showFragment(backStack, ft);
        }

        /**
         * Pops every tag above the root and queues the removal of its fragment in ft, leaving the
         * root on the stack; already committed transactions are then run at once.
         */
        private void cleanTabStack(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> backStack) {
            while (backStack.size() > 1) {
                String tag = backStack.pop();
                Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
                if (old != null) {
                    ft.remove(old);
                }
            }
            getSupportFragmentManager().executePendingTransactions();
        }

        private void removeLastTabFragment(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> backStack) {
            while (backStack.size() > 0) {
                String tag = backStack.pop();
                Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
                if (old != null) {
                    ft.remove(old);
                }
            }
        }
    }
}
