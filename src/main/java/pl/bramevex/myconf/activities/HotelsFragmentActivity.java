/*
 * Shows the hotel list of the current congress in a HotelsListFragment under the navigation
 * drawer, with the shared options menu. A new fragment replaces the container on every onCreate.
 * The back key always opens the agenda of the current congress and finishes this screen. As loader
 * callback it supplies a HotelsAvailabilityLoader for the current congress and does nothing with
 * the loaded result.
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
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.HotelsListFragment;
import pl.bramevex.myconf.loaders.HotelsAvailabilityLoader;

public class HotelsFragmentActivity extends SherlockFragmentActivityMy
		implements LoaderManager.LoaderCallbacks<Boolean> {

	final private static int LOADER_ID = 1;
	private int pos = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotels_fragment_activity);
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_hotels), R.drawable.accommodation_toolbar_icon_merge);

		// No tag lookup here: each creation, also after a configuration change, builds a fresh
		// fragment and replaces what the container held; commitAllowingStateLoss and
		// executePendingTransactions attach it at once even after state was saved.
		HotelsListFragment fragment = new HotelsListFragment();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.venue_hotels_fragment, fragment).commitAllowingStateLoss();
		fm.executePendingTransactions();

		// mNM is set here because the menuCongresses branch cancels all notifications through it.
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		visible = true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not checked against an open drawer or the back stack: it always switches to the
		// agenda, and the key still reaches the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
			intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// visible is set after the superclass call here, and cleared after it in onPause.
		super.onResume();
		this.visible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.visible = false;
	}

	@Override
	protected void onDestroy() {

		Log.e(HotelsFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
		if (getCurrentCongress().isDedicated()) {
			inflater.inflate(R.menu.custom_app_menu, menu);
		} else {
			inflater.inflate(R.menu.main_app_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Every path returns true, so all items count as handled.
		switch (item.getItemId()) {
			case R.id.menuSettings:
				Intent i = new Intent(this.getApplicationContext(), Preferences.class);
				i.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				this.startActivity(i);
				break;

			case R.id.menuCheckUpdate:
				Toast.makeText(this.getApplicationContext(), getString(R.string.update_checking_updates),
						Toast.LENGTH_SHORT).show();
				goGetUpdate();
				break;

			case R.id.menuAbout:
				Intent intent = new Intent(this.getApplicationContext(), AboutView.class);
				this.startActivity(intent);
				break;

			case R.id.menuCongresses:
				startActivity(new Intent(this.getApplicationContext(), CongressManager.class));
				finished = true;
				mNM.cancelAll();
				this.finish();
				break;

			case R.id.menuCongressInfo:
				Intent i2 = new Intent(this.getApplicationContext(), CongressDescriptionListView.class);
				i2.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				this.startActivity(i2);
				break;

			case R.id.menuRateApp:
				// A missing store app only prints the stack trace.
				try {
					Intent rate = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.google_play_store_c4me_url)));
					startActivity(rate);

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
		}
		return true;
	}


	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// Builds the availability loader for the current congress; onLoadFinished leaves its
		// Boolean result unused.
		return new HotelsAvailabilityLoader(this, getCurrentCongress());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {

	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {

	}
}
