/*
 * Shows the conference's sponsor list and, when the layout has a details container, a second pane
 * for the chosen sponsor's details. onCreate attaches or reuses the list fragment and a
 * placeholder details fragment by tag. The list then calls back through switchFragment and
 * setDefaultDetailsFragment to put fragments into a pane. Fragments opened by switchFragment go on
 * the back stack under the name "Child", and the back key relies on that stack: once it is empty,
 * back leaves for the agenda screen. The options menu opens settings, congress info, the congress
 * list, the store page and the licence screen.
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
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SponsorsFragment;

public class SponsorsSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher{

    public ActionBar actionBar;
    SherlockFragmentActivityMy.AbMenuAdapter adapter;
    private SponsorsFragment listFragment;
    private DefaultDetailsFragment defaultFragment;

    public Menu globalMenu;
    public SubMenu usedSubMenu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsors_fragment_view);

        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_partners), R.drawable.partners_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // Looking the list fragment up by tag reuses the instance the fragment manager restored
        // after recreation, so a second list is not put on top of it.
        listFragment = (SponsorsFragment) fm.findFragmentByTag("retained");
        if (listFragment == null) {
            listFragment = SponsorsFragment.create(R.id.sponsors_detail_fragment);
            fm.beginTransaction().replace(R.id.sponsors_list_fragment, listFragment, "retained").commitAllowingStateLoss();
            // Running the transaction at once attaches the list before the details pane is set up,
            // instead of leaving it queued until the next drain.
            fm.executePendingTransactions();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The details pane exists only in the two-pane layout
        FrameLayout defLayout =(FrameLayout) findViewById(R.id.sponsors_detail_fragment);
        if (defLayout != null){
            // The placeholder is created only in two-pane layouts and only once; it is retained
            // across recreation and found again under the "retainedDatails" tag.
            defaultFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");
            if (defaultFragment == null) {
                defaultFragment = DefaultDetailsFragment.newInstance(getString(R.string.select_sponsor), R.drawable.one_finger_tap_gestureworks);
                defaultFragment.setRetainInstance(true);
                fm.beginTransaction().replace(R.id.sponsors_detail_fragment, defaultFragment, "retainedDatails").commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }

        // The notification manager is stored in the base-class field so the congress-list menu
        // action can cancel notifications; visible is set here too and is toggled by onResume and
        // onPause.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        visible = true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the drawer open only closes the drawer and consumes the key. Otherwise, when
        // no entry is left on the back stack, it starts the agenda activity for the same congress
        // without animation and finishes this one. The key still goes on to the default handler,
        // which pops one back stack entry when there is one.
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
        // Dedicated congresses get their own menu resource and all others get the main app menu;
        // returning true lets the menu be shown.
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
        // Every item, handled or not, is reported as consumed because the method returns true
        // after the switch.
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
                // Switching congress marks the activity as finished, cancels this app's
                // notifications and closes the screen, leaving the congress manager in front.
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            case R.id.menuRateApp:
                // If no app can open the store link, the ActivityNotFoundException is only printed
                // and the user sees nothing.
                try{
                    Intent appStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(appStore);
                }
                catch(ActivityNotFoundException anfe){
                    anfe.printStackTrace();
                }

                break;

            // The licence screen is given the string resource fields of R.string, among which the
            // library looks up its entries.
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
     * Puts fragmentChild into a pane and records it on the back stack as "Child". In the
     * single-pane layout the passed id is ignored and the list container is used. In the two-pane
     * layout a null sourceFragmentTag first pops every "Child" entry. For example, opening sponsor
     * A and then sponsor B from the list leaves one entry, and back after B returns to the
     * placeholder, not to A. The pop is queued before this commit, so executePendingTransactions
     * runs it before the replace.
     */
    @Override
    public void switchFragment(int id, Fragment fragmentChild, Integer trasition, String sourceFragmentTag) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FrameLayout detailsFragment =(FrameLayout) findViewById(R.id.sponsors_detail_fragment);

        if(detailsFragment == null){
            // Single-pane layout: everything goes into the list container
            id=R.id.sponsors_list_fragment;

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
     * Replaces the contents of container id without a back stack entry, so back does not undo it;
     * if this layout has no such container, nothing is committed.
     */
    @Override
    public void setDefaultDetailsFragment(int id, Fragment fragmentChild) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FrameLayout defLayout =(FrameLayout) findViewById(id);
        boolean needCommit=false;
        if (defLayout != null){
            ft.replace(id, fragmentChild);
            needCommit=true;
        }

        if(needCommit){
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

    }

}
