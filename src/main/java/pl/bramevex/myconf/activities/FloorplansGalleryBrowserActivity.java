/*
 * Shows the congress floorplans as a gallery: onCreate reads the venue maps of the current
 * congress through getAllImagesFromDB and hands them to a FloorplansGalleryBrowserFragment kept
 * under the tag "retained". The database read holds the congress read lock for its whole span and
 * also records stand availability in LocalSettings. The back key closes an open navigation drawer
 * first; otherwise, with an empty fragment back stack, it opens the agenda of the same congress.
 * The options menu leads to settings, updates, about, congress list and info, store rating and
 * licences.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.FloorplansGalleryBrowserFragment;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class FloorplansGalleryBrowserActivity extends SherlockFragmentActivityMy {

	public int pos = 0;

	/**
	 * Holds the last maps read by getAllImagesFromDB; onCreate resets it to an empty list before
	 * reading.
	 */
	ArrayList<VenueMapsModel> venue_maps;

	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplans_gallery_browser);
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans);

		this.venue_maps = new ArrayList<VenueMapsModel>();
		progressBar = findViewById(R.id.maps_progressBar);

		FragmentManager sfm = getSupportFragmentManager();
		FloorplansGalleryBrowserFragment floorplansGalleryBrowserFragment = (FloorplansGalleryBrowserFragment) sfm.findFragmentByTag("retained");

		// venue_maps was set to an empty list just above, so this block runs on every onCreate.
		if (this.venue_maps.isEmpty()) {

			progressBar.setVisibility(View.VISIBLE);

			// The database is read on each creation, even when a retained fragment exists; the
			// list is only passed on when a new fragment must be built.
			ArrayList<VenueMapsModel> images = getAllImagesFromDB();

			// A fragment found under "retained" is reused with what it got at its own creation;
			// only when none exists is a new one made at position 0 and committed, then executed
			// at once so it is attached before onCreate returns.
			if (floorplansGalleryBrowserFragment == null) {
				floorplansGalleryBrowserFragment = FloorplansGalleryBrowserFragment.newInstance(images ,0);
				sfm.beginTransaction().replace(R.id.maps_browser_fragment, floorplansGalleryBrowserFragment, "retained").commit();
				getSupportFragmentManager().executePendingTransactions();
			}

			progressBar.setVisibility(View.GONE);

		}

	}

	@Override
	protected void onResume() {
		this.visible = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.visible = false;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open drawer takes the back key and consumes it; otherwise, with nothing on the back
		// stack, the agenda for the current congress starts without animation and this screen
		// finishes, and the key still reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if ((this.mDrawerLayout != null) && this.mDrawerMenu != null
					& this.mDrawerLayout.isDrawerOpen(this.mDrawerMenu)) {
				this.mDrawerLayout.closeDrawer(this.mDrawerMenu);
				return true;
			} else {

				if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
					Intent intent = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					this.startActivity(intent);
					this.finish();
				}

			}

		}
		return super.onKeyDown(keyCode, event);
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
		// Every item, handled or not, ends in a true return.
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
			// Leaving for the congress list sets finished and cancels all notifications of mNM
			// before closing this screen.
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
				try {
					Intent rate = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.google_play_store_c4me_url)));
					startActivity(rate);

				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;

			case R.id.menuLicences:
				// The R.string fields let the licences library find library definitions kept in
				// string resources.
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

	/**
	 * Takes the LockMultiton read lock keyed by congress name before opening the database and
	 * releases it only after closing, so the read does not overlap a writer of the same lock. If
	 * no venue is found the field is returned unchanged, an empty list after onCreate.
	 */
	public ArrayList<VenueMapsModel> getAllImagesFromDB () {
		CurrentCongress currentCongress = getCurrentCongress();

		ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
		readLock.lock();

		DataBaseHelper dbHelper = DataBaseHelper.getInstance(this, currentCongress.getCongressObject().getName());
		SQLiteDatabase db = dbHelper.openDatabase();

		VenueInfo venue = VenueActivityProvider.getVenueInfo(this, currentCongress.getCongressObject().getLocalId(), db);

		if (venue != null) {
			venue_maps = VenueActivityProvider.getVenueMaps(this, venue.getId(), db);
			// The maps are queried again for the exhibition filter; a non-empty result marks
			// stands available, an empty one sets stands hidden, so the outcomes write different
			// settings.
			ArrayList<VenueMapsModel> exhibitionMaps = VenueActivityProvider.getExhibitionMaps(VenueActivityProvider.getVenueMaps(this, venue.getId(), db));
			if (!exhibitionMaps.isEmpty()) {
				LocalSettings.setStandsAvailability(this, true);
			} else {
				LocalSettings.setStandsVisibility(this, false);
			}
		}
		dbHelper.closeDatabase();

		readLock.unlock();
		return venue_maps;
	}

}
