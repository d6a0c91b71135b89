/*
 * Shows the inbox screen for the current congress. onCreate sets the layout and drawer, then
 * reuses or installs an InboxListFragment under the tag "retained" in the inbox container. The
 * back key first closes an open drawer. With the drawer closed and the fragment back stack empty,
 * it opens AgendaSherlockFragmentActivity for the same congress id and finishes this one. The
 * options menu resource depends on whether the current congress is dedicated, and selecting an
 * item launches the matching screen. The inherited visible flag is set true in onCreate and
 * onResume and false in onPause.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.InboxListFragment;

public class InboxSherlockFragmentActivity extends SherlockFragmentActivityMy {

    private ActionBar actionBar;
    private AbMenuAdapter adapter;
    private SubMenu usedSubMenu;
    private Menu globalMenu;
    private InboxListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_fragment_view);
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_inbox), R.drawable.inbox_toolbar_icon_merge);
        // find the retained fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag first means that a fragment kept by the fragment manager across a
        // restart is reused, instead of a second one being added to the container.
        this.listFragment = (InboxListFragment) fm.findFragmentByTag("retained");

        // create the fragment the first time
        if (listFragment == null) {
            this.listFragment = new InboxListFragment();
            // keep the fragment instance across configuration changes
            this.listFragment.setRetainInstance(true);
            // Add the fragment to the activity
            fm.beginTransaction().replace(R.id.inbox_list_fragment, listFragment, "retained").commitAllowingStateLoss();
            // Runs the commit now, so the fragment is attached before onCreate returns rather than
            // on a later pass of the main loop.
            fm.executePendingTransactions();
        }

        // The notification manager goes into the inherited mNM field, which the congresses menu
        // item uses to cancel notifications.
        mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open drawer takes the key press first and consumes it, so the key closes the drawer
        // without leaving the screen.
        if (mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
            return true;
        }
        // With no fragment back stack entries, back leaves for the agenda screen. Otherwise the
        // key goes to super, so the fragment manager can pop an entry.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {

            Intent intent1 = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
            intent1.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
            // NO_ANIMATION suppresses the window transition when switching to the agenda screen.
            intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent1);
            finish();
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
        MenuInflater menuInflater = getMenuInflater();
        // Dedicated congresses get custom_app_menu and others get main_app_menu. The item ids
        // handled in onOptionsItemSelected come from whichever menu was inflated.
        if (!getCurrentCongress().isDedicated()) {
            menuInflater.inflate(R.menu.main_app_menu, menu);
        } else {
            menuInflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuRateApp:
                // If no app can open the store link, startActivity throws
                // ActivityNotFoundException. It is caught and printed, so the tap does nothing
                // instead of crashing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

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
                // Before finishing, finished is set and every notification this app posted is
                // cancelled through mNM.
                finished = true;
                mNM.cancelAll();

                finish();
                break;
            case R.id.menuCongressInfo:
                Intent intent2 = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent2.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent2);
                break;
            case R.id.menuLicences:

                // Opens the licence list screen from the AboutLibraries builder, with icon and
                // version shown. The fields of R.string are handed over so the library can look up
                // string resources by name.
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
        // Returns true for every id, unknown ones included, so the selection always counts as
        // handled here.
        return true;
    }

}
