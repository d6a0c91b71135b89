/*
 * Shows the venue screen and acts as the FragmentSwitcher that its fragments call to swap content
 * into containers. On creation it inflates a layout with drawer navigation and adds one retained
 * venue info fragment under the tag "retained". The back key first closes an open drawer; with an
 * empty back stack it opens the agenda for the current congress and finishes. The options menu is
 * inflated from one of two resources depending on whether the current congress is dedicated. Each
 * menu item either starts another screen, triggers an update check, shows the licence list or
 * opens a store link.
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
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.VenueInfoFragment;

public class VenueSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher {
	private static final int LOADER_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue_fragment_activity); 
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_venue), R.drawable.venue_toolbar_icon_merge);

		// The tag lookup keeps a second fragment from being added when the activity is recreated,
		// because setRetainInstance keeps the first instance alive across configuration changes.
		if (((VenueInfoFragment) getSupportFragmentManager().findFragmentByTag("retained")) == null) {
			VenueInfoFragment venueInfoFragment = new VenueInfoFragment();
			venueInfoFragment.setRetainInstance(true);	
			getSupportFragmentManager().beginTransaction().add(R.id.venue_info_fragment, venueInfoFragment, "retained").commitAllowingStateLoss();
			// Runs the queued add at once, so the fragment is attached before onCreate continues.
			getSupportFragmentManager().executePendingTransactions();
		}
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		visible = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open drawer takes the back press for itself, so nothing else happens and the key
			// is reported as handled.
			if (mDrawerLayout != null && mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
				return true;
			}
			// With nothing left on the back stack, back leaves this screen for the agenda of the
			// same congress, with no transition animation; otherwise the default handling below
			// pops the back stack.
			if (getSupportFragmentManager().getBackStackEntryCount()==0) {
		    	Intent backToAgenda = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
		    	backToAgenda.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
		    	backToAgenda.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(backToAgenda);
				finish();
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
		Log.e(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Dedicated congresses get custom_app_menu instead of the general main_app_menu.
		if (!getCurrentCongress().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The method returns true for every item, including ids this switch does not know.
		switch (item.getItemId()) {
		case R.id.menuSettings:
			Intent settings = new Intent(getApplicationContext(), Preferences.class);
			settings.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(settings);
			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
			goGetUpdate();
			break;
		case R.id.menuAbout:
			Intent aboutPage = new Intent(getApplicationContext(), AboutView.class);
			startActivity(aboutPage);
			break;
		case R.id.menuCongressInfo:
			Intent congressInfo = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			congressInfo.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(congressInfo);
			break;
		// Leaving for the congress list also cancels every notification through mNM and finishes
		// this screen.
		case R.id.menuCongresses:
			Intent toCongressList = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(toCongressList);
			finished = true;
			mNM.cancelAll();
			finish();
			break;
		case R.id.menuLicences:
		    // The app's string resource fields are passed so the library can look up its
		    // about-screen values among them.
		    new LibsBuilder()
			    //provide a style (optional) (LIGHT, DARK, LIGHT_DARK_TOOLBAR)
			    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
			    .withAboutIconShown(true)
		        .withAboutVersionShown(true)
			    .withFields(R.string.class.getFields())
			    .start(this);
			break;
		case R.id.menuRateApp:
			// If no installed app can open the store URL, only a stack trace is printed and the
			// user sees nothing.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
		}
		return true;
	}

	
	/**
	 * Switches fragment using transition into arbitrary container
	 * @param containerId
	 * @param fragment
	 * @param transition
	 * @param toBackStack - if null, previous "Child" entries are popped from the back stack first
	 */
	@Override
	public void switchFragment(int containerId, Fragment fragment, Integer transition, String toBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Any other value of toBackStack only skips this pop; the name itself is never used.
		if (toBackStack == null) {
			getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		transaction.replace(containerId, fragment);
		if (transition != null) {
			transaction.setTransition(transition);
		}
		// Every switch is recorded under the same name "Child", which is what lets the null case
		// above pop them as a group.
		transaction.addToBackStack("Child");
		transaction.commitAllowingStateLoss();
		// Forces the pop and the replace to run now, so callers can use the new fragment straight
		// after returning.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// If the container is missing from the current layout, the call does nothing; when it is
		// present, the replace is not put on the back stack, so back does not undo it.
		FrameLayout switchableLayout = (FrameLayout) findViewById(containerId);
		if (switchableLayout != null) {
			transaction.replace(containerId, fragment);
			transaction.commitAllowingStateLoss(); 
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
