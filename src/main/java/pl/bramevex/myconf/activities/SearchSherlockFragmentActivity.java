/*
 * Runs the search screen, which hosts a result list fragment and, on layouts with a detail pane, a
 * details fragment beside the list. Both fragments are registered under tags, so after recreation
 * they are found again instead of being created twice. Navigation goes through switchFragment,
 * which puts detail fragments in the detail pane on two-pane layouts or over the list on
 * single-pane ones, all under the "Child" back stack name. Back with an empty back stack leaves
 * for the agenda screen, and the options menu opens the other app screens for the current
 * congress.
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
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SearchListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SearchSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher, ChatAccountDialogFragment.EditChatNicknameDialogListener {

	private int usedMenuType = R.menu.main_app_menu_with_search;

	private SearchListFragment listFragment;
	private DefaultDetailsFragment defaultFragment;

	public ActionBar actionBar;
	SherlockFragmentActivityMy.AbMenuAdapter adapter;

	public SubMenu usedSubMenu;
	public Menu globalMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_fragment_view);

		String title = getString(R.string.main_app_tabs_view_button_search);

		super.setupDrawerNavigation(title, R.drawable.search_toolbar_icon_merge);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the list is found again by its tag, and the existing fragment is kept.
		listFragment = (SearchListFragment) fm.findFragmentByTag("retained");

		if (listFragment == null) {
			// An incoming "textToSearch" extra starts the list with that query; without the extra
			// the list is created without a query.
			if (getIntent() != null && getIntent().hasExtra("textToSearch")) {
				String textToSearch =  getIntent().getStringExtra("textToSearch");
				if (textToSearch != null)
					listFragment = SearchListFragment.create(R.id.search_detail_fragment, textToSearch);
			} else {
				listFragment = SearchListFragment.create(R.id.search_detail_fragment);
			}
			fm.beginTransaction()
			.replace(R.id.search_list_fragment, listFragment, "retained")
			.commitAllowingStateLoss();
			// Runs the transaction at once so the list is attached before the detail pane is set
			// up below.
			fm.executePendingTransactions();
		}

		FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(R.id.search_detail_fragment);

		// The detail container exists only in the two-pane layout; on a single pane no default
		// fragment is added.
		if (fl != null) {
			defaultFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");

			if (defaultFragment == null) {
				defaultFragment = DefaultDetailsFragment.newInstance(getString(R.string.search_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
				// Retained so the placeholder fragment survives configuration changes.
				defaultFragment.setRetainInstance(true);
				fm.beginTransaction()
				.replace(R.id.search_detail_fragment, defaultFragment, "retainedDatails")
				.commitAllowingStateLoss();
				fm.executePendingTransactions();
			}
		}

		mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		visible = true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// An open drawer is closed first and the key is consumed, so that press of Back does
			// nothing else.
			if (mDrawerLayout != null && mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
				return true;
			}

			int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

			// With no detail fragments stacked, Back leaves search for the agenda of the same
			// congress, without animation, and this activity finishes. super.onKeyDown still runs
			// afterwards.
			if (backStackCount == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}

		return super.onKeyDown(keyCode, msg);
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
		// Dedicated congresses get their own menu resource, and the handler below switches on item
		// ids for both menus.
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

		switch (item.getItemId()) {

		case R.id.menuAbout:
			Intent aboutIntent = new Intent(getApplicationContext(), AboutView.class);
			startActivity(aboutIntent);
			break;

		case R.id.menuLicences:

			// Passes the app's string resource fields to the builder so the licences screen can
			// read the library details defined there.
			new LibsBuilder().withAboutIconShown(true).withAboutVersionShown(true).withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR).withFields(R.string.class.getFields()).start(this);

			break;

		case R.id.menuRateApp:
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			break;

		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
			goGetUpdate();
			break;

		case R.id.menuSettings:
			Intent settingsIntent = new Intent(getApplicationContext(), Preferences.class);
			settingsIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(settingsIntent);
			break;
		case R.id.menuCongressInfo:
			Intent infoIntent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			infoIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(infoIntent);
			break;

		case R.id.menuCongresses:
			Intent congressIntent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(congressIntent);
			// Marks the activity as finished, cancels the notifications this app has shown and
			// closes, leaving the congress manager on screen.
			finished = true;

			mNM.cancelAll();

			finish();
			break;
		}
		return true;
	}

	@Override
	public void switchFragment(int container, Fragment abFragment, Integer animation, String fatherFrag) {

		FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(container);

		// A missing container means a single-pane layout, so the fragment is placed over the list
		// instead.
		if (fl == null) {
			// means that it is handset and that there is only one view
			// and it needs to be attached to container - container parameter is omitted

			if (!(abFragment instanceof DefaultDetailsFragment) && abFragment instanceof SherlockFragmentActionTab) {
			}

			container = R.id.search_list_fragment;
		} else {
			if (fatherFrag == null)
				getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		fr.replace(container, abFragment);
		if (animation != null)
			fr.setTransition(animation);

		// Every switch adds one "Child" entry, and onKeyDown counts these entries to decide
		// whether Back stays in search.
		fr.addToBackStack("Child");

		fr.commitAllowingStateLoss();
		// Executed at once so the new fragment is in place before the caller continues.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void setDefaultDetailsFragment(int container, Fragment defaultFragment) {
		FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(container);

		// Only two-pane layouts get the default detail fragment. It is not added to the back
		// stack, so Back cannot undo this replacement.
		if (fl != null) {
			fr.replace(container, defaultFragment);
			fr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			fr.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}

	}



	@Override
	public void onFinishEditNickname(String appUUID, int id, String nickname, int chatType) {

		// Opens the chat with the chosen nickname in the detail pane. The app UUID from the stored
		// chat config is passed alongside the one the dialog returned.
		ChatFragment abOneFragment = ChatFragment.newInstance(appUUID, LocalSettings.getAppUUID(LocalSettings.getChatConfig(getApplicationContext())), getCurrentCongress().getCongressId(), nickname, chatType);
		// Passing "Child" as fatherFrag skips popping the back stack, and the animation argument
		// of 0 is set as the transition.
		switchFragment(R.id.search_detail_fragment, abOneFragment, 0, "Child");

	}

}
