/*
 * Hosts the business-card list inside the shared drawer-based activity base and routes the options
 * menu and back key to other screens. onCreate reuses the list fragment retained under a fixed tag
 * or adds a new one, then sets the notification manager and visible flag kept by the superclass.
 * onResume and onPause keep that flag in step with the foreground state. Back with an empty
 * fragment back stack returns to the agenda for the current congress.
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

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.BcardsListFragment;

public class BcardsFragmentActivity extends SherlockFragmentActivityMy
{
	private BcardsListFragment listFragment;
	private Menu globalMenu;
	private AbMenuAdapter adapter;
	private ActionBar actionBar;
	private SubMenu usedSubMenu;

	public final int CUSTOMIZED_REQUEST_CODE = 16842751;
	private static final String TAG = "BcardsFragmentActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notes_fragment_view);
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_bcards), R.drawable.ic_notes);
		FragmentManager manager = getSupportFragmentManager();
		// After recreation the fragment is found again by its tag, so a second copy is not added.
		listFragment = (BcardsListFragment) manager.findFragmentByTag("retainedBcardsList");
		if (listFragment == null)
		{
			listFragment = new BcardsListFragment();
			// commitAllowingStateLoss avoids the exception a plain commit throws after state was
			// saved, and executePendingTransactions applies the replace immediately.
			manager.beginTransaction().replace(R.id.notes_fragment, listFragment, "retainedBcardsList").commitAllowingStateLoss();
			manager.executePendingTransactions();
		}

		super.mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.visible = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first closes an open drawer and consumes the key.
			if (super.mDrawerLayout != null && super.mDrawerMenu != null && super.mDrawerLayout.isDrawerOpen(super.mDrawerMenu))
			{
				super.mDrawerLayout.closeDrawer(super.mDrawerMenu);
				return true;
			}
			else
			{
				// Back leaves this screen only when no fragment transaction is on the back stack;
				// CLEAR_TOP reuses an agenda activity already in the task and drops the activities
				// above it.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				{
					Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, super.getCurrentCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				}
			}
		}

		// Reached for every other key and for back when the drawer is closed, including after the
		// agenda was started.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Results for this code and for the scanner code are consumed here and never reach the
		// superclass.
		if (requestCode == CUSTOMIZED_REQUEST_CODE)
		{
			return;
		}
		// barcode scanner request code
		else if (requestCode == 49374)
		{
			return;
		}
		//Handle other intents
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume, so the flag is already true while the superclass runs its
		// resume code.
		super.visible = true;
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.visible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Dedicated congresses get the custom menu; others get the main menu.
		if (!getCurrentCongress().isDedicated())
		{
			inflater.inflate(R.menu.main_app_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.custom_app_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		Intent in;
		switch (item.getItemId())
		{
		case R.id.menuSettings:
			in = new Intent(getApplicationContext(), Preferences.class);
			in.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(in);
			break;
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(), CongressManager.class));
			// Leaving for the congress list marks this activity finished, cancels every
			// notification this app has posted and closes this screen.
			super.finished = true;
			mNM.cancelAll();
			finish();
			break;
		case R.id.menuCongressInfo:
			in = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			in.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(in);
			break;
		case R.id.menuAbout:
			startActivity(new Intent(getApplicationContext(), AboutView.class));
			break;
		case R.id.menuRateApp:
			// Without an app that can open the store link, the exception is only logged.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.menuLicences:
			// The R.string fields are handed to the library, which reads its resource strings
			// through them.
			new LibsBuilder() 
					.withAboutIconShown(true)
					.withAboutVersionShown(true)
					.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
					.withFields(R.string.class.getFields()).start(this);
			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show(); 
			super.goGetUpdate();
			break;
		}
		// Every selection is reported as handled, including ids not listed above.
		return true;
	}
}
