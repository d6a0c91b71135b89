/*
 * Hosts the live streams list and, in layouts that contain the agenda_details_fragment container,
 * a details pane beside it. The list sits in its own container under the "retained" tag, and a
 * placeholder fills the details pane. Fragments opened later come in through switchFragment or
 * setDefaultDetailsFragment and are stacked under the back stack name "Child". Finishing the chat
 * nickname dialog goes through onFinishEditNickname into switchFragment, so the chat joins the
 * same stack. Back closes the drawer first and, with an empty stack, returns to the agenda screen;
 * the options menu matches the sponsors screen.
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

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.StreamsSimpleListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StreamsSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher, ChatAccountDialogFragment.EditChatNicknameDialogListener {

    public ActionBar actionBar;
    private StreamsSimpleListFragment listFragment;
    private DefaultDetailsFragment defaultFragment;

    public Menu globalMenu;
    public SubMenu usedSubMenu;

    private int usedMenuType = R.menu.main_app_menu_with_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streams_fragment_view);

        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_streams), R.drawable.livestreams_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // Reusing the fragment found under "retained" keeps the list that the fragment manager
        // restored after recreation instead of adding a second one.
        listFragment = (StreamsSimpleListFragment) fm.findFragmentByTag("retained");
        if (listFragment == null) {
            listFragment = new StreamsSimpleListFragment();
            fm.beginTransaction().replace(R.id.streams_simplelist_fragment, listFragment, "retained").commitAllowingStateLoss();
            // Executing now attaches the list before the details placeholder is looked up and
            // added.
            fm.executePendingTransactions();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The details pane exists only in the two-pane layout
        FrameLayout defLayout =(FrameLayout) findViewById(R.id.agenda_details_fragment);
        if(defLayout != null){
            // The placeholder is added only when the details container exists and no retained
            // instance was restored under "retainedDatails"; setRetainInstance keeps it across
            // recreation.
            defaultFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");
            if (defaultFragment == null) {
                defaultFragment = DefaultDetailsFragment.newInstance(getString(R.string.search_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
                defaultFragment.setRetainInstance(true);
                fm.beginTransaction().replace(R.id.agenda_details_fragment, defaultFragment, "retainedDatails").commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }

        // mNM is kept for the congress-list menu action, which cancels notifications; visible
        // starts true and is then kept in step by onResume and onPause.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        visible = true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // An open drawer is closed and the key consumed. With an empty back stack, the agenda
        // activity is started for the current congress without animation and this activity
        // finishes. The key is still passed to the default handler, which otherwise pops the top
        // "Child" entry.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mDrawerLayout!=null && mDrawerMenu !=null &mDrawerLayout.isDrawerOpen(mDrawerMenu))
            {
                mDrawerLayout.closeDrawer(mDrawerMenu);

                return true;
            }


            int stackCount = this.getSupportFragmentManager().getBackStackEntryCount();

            if (stackCount == 0){

                Intent i = new Intent (getApplicationContext(), AgendaSherlockFragmentActivity.class);
                i.putExtra(CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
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
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The menu resource depends on whether the current congress is dedicated; returning true
        // lets the menu be shown.
        if(!this.getCurrentCongress().isDedicated()){
            inflater.inflate(R.menu.main_app_menu, menu);
        }
        else{
            inflater.inflate(R.menu.custom_app_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case breaks to the common return true, so unknown item ids are also reported as
        // handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;
            case R.id.menuSettings:
                Intent ii = new Intent (getApplicationContext(), Preferences.class);
                ii.putExtra(CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
                startActivity(ii);
                break;
            case R.id.menuAbout:
                Intent intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);
                break;
            case R.id.menuCongressInfo:
                Intent congressInfoIntent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                congressInfoIntent.putExtra(CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
                startActivity(congressInfoIntent);
                break;
            case R.id.menuCongresses:
                Intent ij = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(ij);
                // Choosing another congress sets the finished flag, cancels this app's
                // notifications and closes this screen after starting the congress manager.
                finished = true;
                mNM.cancelAll();
                finish();
                break;

            case R.id.menuRateApp:
                // A device with no app for the store URL only prints the
                // ActivityNotFoundException.
                try{
                    Intent appStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(appStore);
                }
                catch(ActivityNotFoundException anfe){
                    anfe.printStackTrace();
                }
                break;


            // The string resource fields of R.string are passed to the library so it can find its
            // entries among them.
            case R.id.menuLicences:

                (new LibsBuilder())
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
     * Unlike the sponsors screen, this checks the container given in id, not a fixed details
     * container. If that container is absent, the fragment goes into the list container. If it is
     * present and sourceFragmentTag is null, every "Child" entry is popped first, so the pane
     * keeps only one entry. The queued pop and this commit are run in order by
     * executePendingTransactions. Each call adds exactly one "Child" entry.
     */
    @Override
    public void switchFragment(int id, Fragment fragmentChild, Integer trasition, String sourceFragmentTag) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FrameLayout detailsFragment =(FrameLayout) findViewById(id);

        if(detailsFragment == null){
            // Target container missing: fall back to the list container
            id=R.id.streams_simplelist_fragment;

        }
        else if(sourceFragmentTag == null)
            getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        ft.replace(id, fragmentChild);
        if(trasition != null){
            ft.setTransition(trasition);
        }
        ft.addToBackStack("Child");
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Replaces container id with an open animation and no back stack entry; if the container is
     * not in this layout, no transaction is committed.
     */
    @Override
    public void setDefaultDetailsFragment(int id, Fragment fragmentChild) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FrameLayout defLayout =(FrameLayout) findViewById(id);
        boolean needCommit=false;
        if (defLayout != null){
            ft.replace(id, fragmentChild);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            needCommit=true;
        }

        if(needCommit){
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }




    }

    /**
     * Callback of the {@link ChatAccountDialogFragment}: the chat opens where the session or
     * presentation was shown.
     */
    @Override
    public void onFinishEditNickname(String nickname, int congressId, String type, int roomId) {
        // Passing tag "Child" skips the pop in switchFragment, so the chat is stacked above
        // whatever the details pane shows and back returns to it. The transition 0 is non-null and
        // is applied as given. The chat also receives the app UUID read from the chat
        // configuration.
        switchFragment(R.id.agenda_details_fragment, ChatFragment.newInstance(nickname,
                LocalSettings.getAppUUID(LocalSettings.getChatConfig(getApplicationContext())), congressId, type, roomId), 0, "Child");
    }

}
