/*
 * Hosts the speakers screen: a list pane and, when the layout has a detail container, a detail
 * pane that starts with a placeholder fragment. onCreate attaches both fragments under tags, so an
 * existing instance is reused instead of being created again. switchFragment swaps content into a
 * pane and records each swap on a back stack named "Child". A back press first closes the
 * navigation drawer; if the back stack is empty, it then jumps to the agenda for the current
 * congress. The options menu opens settings, congress screens, the about screen and license views.
 * After the nickname dialog finishes, onFinishEditNickname opens a chat in the detail pane.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SpeakersListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * The nickname dialog callback, onFinishEditNickname, opens a chat in the detail pane through
 * switchFragment.
 */
public class SpeakersSherlockFragmentActivity extends SherlockFragmentActivityMy
        implements FragmentSwitcher,ChatAccountDialogFragment.EditChatNicknameDialogListener {

    /**
     * Looked up under the "retained" tag in onCreate, so an attached list is reused rather than
     * added twice.
     */
    private SpeakersListFragment listFragment;
    /**
     * Looked up under the "retainedDatails" tag, and created only when the layout has a detail
     * container.
     */
    private DefaultDetailsFragment defaultFragment;

    //TODO move to superclass
    public ActionBar actionBar;

    AbMenuAdapter adapter;
    public Menu globalMenu;
    public SubMenu usedSubMenu;
    private int usedMenuType = R.menu.main_app_menu_with_search;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speakers_fragment_view);

        String title = getString(R.string.agenda_tabs_view_button_speakers);
        super.setupDrawerNavigation(title, R.drawable.people_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the speakers list fragment
        listFragment = (SpeakersListFragment)
                fm.findFragmentByTag("retained");

        // If not retained (or first time running), we need to create it.
        if (listFragment == null) {
            listFragment = SpeakersListFragment.create(R.id.speakers_detail_fragment);

            // commitAllowingStateLoss does not throw if state was already saved.
            // executePendingTransactions runs the replace at once, so the list is attached before
            // the detail pane is set up below.
            fm.beginTransaction().replace(R.id.speakers_list_fragment, listFragment, "retained").commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        getSupportFragmentManager().beginTransaction();

        // If the current layout has no detail container, findViewById returns null and no
        // placeholder is created; switchFragment then falls back to the list container.
        FrameLayout fl = (FrameLayout) findViewById(R.id.speakers_detail_fragment);
        if(fl != null) {
            defaultFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");
            if (defaultFragment == null) {
                defaultFragment = DefaultDetailsFragment.newInstance(

                        getString(R.string.speakers_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
                // Retaining the instance keeps the fragment across configuration changes, so the
                // tag lookup above finds it again after a rotation.
                defaultFragment.setRetainInstance(true);
                fm.beginTransaction().replace(R.id.speakers_detail_fragment, defaultFragment, "retainedDatails").commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }

        // The menuCongresses item uses this manager to cancel all notifications before leaving.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        visible = true;
    }

    /**
     * Back press handling runs in this order. An open drawer is closed and the key is consumed.
     * Otherwise, if no "Child" swap is on the back stack, the agenda is started for the same
     * congress and this activity finishes. The key is then still passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //First check if drawer is opened
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mDrawerLayout != null && mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }

            FragmentManager childFragMan = getSupportFragmentManager();
            if(childFragMan.getBackStackEntryCount() == 0) {
                // Return to agenda view
                Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                i.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition, so the switch to
                // the agenda shows no animation.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        Crouton.clearCroutonsForActivity(this);
        visible = false;

        //ON PAUSE IS CALLED BEFORE DESTROY - SAFE IS TO CLEAR CROUTONS ASAP
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        if (!getCurrentCongress().isDedicated()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }

        return true;
    }

    /** Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored. This method always returns true, so every item,
        // including unmatched ids that fall to default, is reported as handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuSettings:
                //TODO go to settings set current context
                Intent a = new Intent(getApplicationContext(), Preferences.class);
                //set it once again - in case of state lost
                a.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(a);
                break;

            case R.id.menuCongresses:
                Intent i = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(i);
                // Sets the inherited finished flag and clears every notification this app posted
                // before closing this screen behind the congress manager.
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            case R.id.menuCongressInfo:
                Intent b = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                //set it once again - in case of state lost
                b.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(b);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                // The toast is shown first, so the user gets feedback before goGetUpdate runs.
                goGetUpdate();
                break;
            case R.id.menuAbout:
                Intent c = new Intent(getApplicationContext(), AboutView.class);
                startActivity(c);
                break;
            case R.id.menuRateApp:
                // If no app can open the store URL, startActivity throws
                // ActivityNotFoundException; it is only logged, so the menu keeps working.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(intent);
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

    /**
     * Replaces the content of container with fragment and pushes the change onto the "Child" back
     * stack. A container missing from the layout is swapped for the list container, so on a
     * single-pane layout the new content covers the list. When the container exists and back is
     * null, earlier "Child" entries are popped first, so those earlier swaps are dropped. Passing
     * a non-null back keeps them: onFinishEditNickname passes "Child", so back from a chat returns
     * to the details shown before it.
     */
    public void switchFragment(int container, final Fragment fragment, final Integer transition, String back){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FrameLayout fl = (FrameLayout) findViewById(container);

        if(fl == null) {
            if(fragment instanceof DefaultDetailsFragment) {
                //do nothing - default
            } else if (fragment instanceof SherlockFragmentActionTab) {
                //do nothing - default
            }
            //would be better with callbacks
            container = R.id.speakers_list_fragment;

        } else {
            if(back == null) {
                getSupportFragmentManager().popBackStack("Child",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        // The container is either the one passed in or, without it in the layout, the list
        // container.
        ft.replace(container, fragment);

        // A null transition leaves the transaction's default animation.
        if(transition != null) {
            ft.setTransition(transition);
        }

        ft.addToBackStack("Child");
        ft.commitAllowingStateLoss();
        // Runs the transaction at once, so the new fragment is in place when this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Puts fragment into container with an open transition but no back stack entry, so back cannot
     * return past it. Does nothing when the container is not in the current layout.
     */
    public void setDefaultDetailsFragment(int container, final Fragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FrameLayout fl = (FrameLayout) findViewById(container);

        if(fl != null) {
            ft.replace(container, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onFinishEditNickname(String inputText, int selectedPosition, String presenterId, int presenterPosition) {
        //Set fragment view
        switchFragment(R.id.speakers_detail_fragment,
                ChatFragment.newInstance(
                        inputText,
                        LocalSettings.getAppUUID(LocalSettings.getChatConfig(getApplicationContext())),
                        getCurrentCongress().getCongressId(),
                        presenterId,
                        presenterPosition),
                FragmentTransaction.TRANSIT_NONE, "Child");
    }
}
