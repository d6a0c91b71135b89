/*
 * Shows either a note editor or the notes list in the notes container. The choice depends on
 * whether the launching intent carries a note "type" and a positive "id". Each fragment is looked
 * up by its own tag before a new one is created, so a recreated activity keeps the existing
 * instance. On back, the activity first asks an attached editor to save. It then returns to the
 * agenda screen unless the intent set "fromDrawer" to false. The options menu offers the same
 * navigation items as the other main screens.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.NoteEditFragment;
import pl.bramevex.myconf.fragments.NotesListFragment;

public class NotesFragmentActivity extends SherlockFragmentActivityMy {
    private static final String TAG = "NotesFragmentActivity";

    private ActionBar actionBar;
    private SherlockFragmentActivityMy.AbMenuAdapter adapter;

    private Menu globalMenu;
    private SubMenu usedSubMenu;

    /**
     * Defaults to true when the intent has no "fromDrawer" extra, so back ends in the agenda
     * screen unless the caller opts out.
     */
    private boolean shouldOpenAgendaActivityOnExit;

    private NotesListFragment listFragment;
    private NoteEditFragment editFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notes_fragment_view);

        // Left Menu Setup.
        super.setupDrawerNavigation(
                getString(R.string.main_app_tabs_view_button_notes),
                R.drawable.ic_notes);

        FragmentManager fm = getSupportFragmentManager();

        // Checking if exit should end up in agenda or this is just fragment back button.
        shouldOpenAgendaActivityOnExit = getIntent().getBooleanExtra("fromDrawer", true);

        String noteTypeString = getIntent().getStringExtra("type");
        // A missing id reads as 0, which fails the positive-id test below.
        int noteIdInt = getIntent().getIntExtra("id", 0);

        // Both extras are required for the editor. For example, type "text" with id 0, or id 5
        // with no type, opens the list.
        if ((noteTypeString != null) && (noteIdInt > 0)) {
            // Retain Fragment GET.
            editFragment = (NoteEditFragment) fm.findFragmentByTag("retainedNotesEdit");

            // If not retained (or first time running), we need to create it.
            if (editFragment == null) {
                editFragment = NoteEditFragment.newInstance(noteTypeString,
                        noteIdInt);

                // Only the editor is marked retained, so its instance and unsaved state survive
                // configuration changes. The list is recreated and found by its tag instead.
                editFragment.setRetainInstance(true);

                fm.beginTransaction()
                        .replace(R.id.notes_fragment, editFragment,
                                "retainedNotesEdit")
                        .commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        } else {

            // Retain Fragment GET.
            listFragment = (NotesListFragment) fm.findFragmentByTag("retainedNotesList");

            // If not retained (or first time running), we need to create it.
            if (listFragment == null) {
                listFragment = new NotesListFragment();

                fm.beginTransaction()
                        .replace(R.id.notes_fragment, listFragment,
                                "retainedNotesList")
                        .commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This check runs before the key code is tested, so any key, not just back, closes an open
        // drawer and is consumed.
        if ((this.mDrawerLayout != null) && (this.mDrawerMenu != null) && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
            return true;
        }

        // Handle back click.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();

            // Try to save everything.
            try {
                // Asks the editor to save before leaving. Any exception, including none being
                // attached while the list is shown, is logged, and back handling continues.
                NoteEditFragment f = (NoteEditFragment) fm.findFragmentByTag("retainedNotesEdit");
                f.onBackKeyDownInFragment();
            } catch (Exception e) {
                Log.e(TAG, "Can't save note");
            }

            // When this is false, only super.onKeyDown handles the key, giving the default back
            // behaviour.
            if (shouldOpenAgendaActivityOnExit) {
                // Redirecting back to agenda.
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // visible is true only between onResume and onPause and mirrors whether this screen is in
        // the foreground.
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

        // Checking congresses type here. If congress is not dedicated (not a custom) we show all congresses in a menu.
        if (!getCurrentCongress().isDedicated())
            menuInflater.inflate(R.menu.main_app_menu, menu);
        else
            menuInflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees each item first, and its result is ignored. Returning true at the
        // end marks every item as handled here.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(),
                        getString(R.string.update_checking_updates),
                        Toast.LENGTH_SHORT).show();

                goGetUpdate();
                break;
            case R.id.menuSettings:
                Intent intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent);
                break;
            // A missing store app only prints the stack trace; the user sees no message.
            case R.id.menuRateApp:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menuAbout:
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;
            case R.id.menuCongressInfo:
                startActivity(new Intent(getApplicationContext(), CongressDescriptionListView.class).putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId()));
                break;
            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(),
                        CongressManager.class));
                // Switching congress clears every notification and finishes this screen after
                // starting the congress manager.
                finished = true;
                mNM.cancelAll();
                finish();
                break;
        }

        return true;
    }

}
