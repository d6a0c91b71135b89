/*
 * Hosts the floorplans gallery fragment under the navigation drawer, reusing one kept under the
 * tag "retained" and otherwise creating one with newInstance(false). The back key and options menu
 * act as on the other main screens: an open drawer closes first, then with an empty back stack the
 * agenda of the current congress opens and this screen finishes.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.FloorplansGallerySherlockFragment;

public class FloorplansGallerySherlockActivity extends SherlockFragmentActivityMy {

	public int pos = 0;

	/**
	 * The gallery fragment, either found by tag or newly created in onCreate.
	 */
	private FloorplansGallerySherlockFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplans_gallery_sherlock);
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans);



		FragmentManager fm = getSupportFragmentManager();

		fragment = (FloorplansGallerySherlockFragment) fm.findFragmentByTag("retained");

		// Only a missing fragment is created, so after recreation the one found by tag is kept;
		// commitAllowingStateLoss lets the commit pass even after state was saved, and
		// executePendingTransactions attaches it before onCreate returns.
		if (fragment == null) {
			fragment = FloorplansGallerySherlockFragment.newInstance(false);
			fm.beginTransaction().replace(R.id.floorplans_fragment, fragment, "retained").commitAllowingStateLoss();
			fm.executePendingTransactions();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onResume() {
		// visible is true only between onResume and onPause.
		this.visible = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.visible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// An open drawer takes the back key and consumes it; otherwise the key goes on to the
			// superclass after the optional switch to the agenda.
			if ((this.mDrawerLayout != null) && this.mDrawerMenu != null
					& this.mDrawerLayout.isDrawerOpen(this.mDrawerMenu)) {
				this.mDrawerLayout.closeDrawer(this.mDrawerMenu);
				return true;
			} else {

				// An empty back stack means nothing in this screen can be popped, so back leaves
				// for the agenda with the congress id attached.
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
		// Returns true for every item, including ones not matched here.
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
				// finished is set and all notifications cancelled before this screen closes for
				// the congress list.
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

}
