/*
 * Hosts the agenda screen: three action-bar tabs, each keeping its own stack of fragment tags in
 * backStacks. The tab listener, back-key handling and switchFragment push, pop, attach and detach
 * fragments by those tags. The stacks and the selected tab survive recreation through the
 * saved-state Bundle. onCreate also asks for notification permission on newer platforms and starts
 * background tasks that move old planner data. It starts survey, rating and b2match refreshes, and
 * a self-rescheduling runnable that syncs logs and checks for data updates every ten minutes until
 * the activity is finished or destroyed.
 */
package pl.bramevex.myconf.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.appcompat.app.ActionBar.TabListener;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.b2match.B2MatchUpdateAsyncTask;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.CurrentFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.MyAgendaPagerFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stats.SynchronizeLogsTask;
import pl.bramevex.myconf.surveys.external.SurveyExtDownloadAT;
import pl.bramevex.myconf.surveys.external.SurveyStorageHelper;
import pl.bramevex.myconf.update.BackgroundUpdate;
import pl.bramevex.myconf.update.CheckUpdateAT;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class AgendaSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher, ChatAccountDialogFragment.EditChatNicknameDialogListener {
	/**
	 * Each value is both the tag of one action-bar tab and the key of its stack in backStacks, so
	 * the same constant is used in tab callbacks, saved state and the back key.
	 */
	enum TabType {
		DAYS, MYAGENDA, NOW
	}

	private SherlockFragmentActionTab sf;

	private TextView tvdetails;

	/**
	 * Per-tab stacks of fragment tags made by addFragment: the bottom tag is the tab's root
	 * fragment and the top tag is the attached one. It stays null only if restored state lacked
	 * "stacks", which is why switchFragment, onKeyDown and the save/restore methods check it.
	 */
	private HashMap<TabType, Stack<String>> backStacks;
	private final String TAG = AgendaSherlockFragmentActivity.class
			.getSimpleName();

	public ActionBar actionBar;

	public int pos = 0;

	/**
	 * One instance is created per tab. All navigation state lives in backStacks, looked up by the
	 * tab's tag, so the listener itself holds nothing.
	 */
	private class MyTabListener implements TabListener {

		/**
		 * The transaction passed in is committed by the action bar after this returns, so
		 * fragments are only queued on it here.
		 */
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			closeApp = false;

			// Block all queries to database during fast tab switching
			if (sf != null) {
				sf.setBlockDatabase(true);
			}

			Stack<String> stack = backStacks.get(tab.getTag());
			FrameLayout detailsFragmentFrame = (FrameLayout) findViewById(R.id.agenda_details_fragment);
			// onTabUnselected always empties a stack, so a non-empty stack here comes from stacks
			// restored from saved state; the fragment under the top tag is reattached instead of
			// building a new root.
			if (stack.isEmpty() == false) {
				showFragment(stack, ft);
			} else {
				Fragment frag;
				switch ((TabType) tab.getTag()) {
				case DAYS:
					frag = Fragment.instantiate(
							AgendaSherlockFragmentActivity.this,
							AgendaDaysPagerFragment.class.getName());
					break;
				case MYAGENDA:
					frag = Fragment.instantiate(
							AgendaSherlockFragmentActivity.this,
							MyAgendaPagerFragment.class.getName());
					break;
				case NOW:
					frag = Fragment.instantiate(
							AgendaSherlockFragmentActivity.this,
							CurrentFragment.class.getName());
					break;
				default:
					throw new IllegalArgumentException("Unknown tab");
				}

				// Without the details frame (single pane) the root goes into tabcontent. With it
				// (two panes) the root goes into agenda_days_fragment and the details pane is
				// reset to a DefaultDetailsFragment in a separate transaction.
				if (detailsFragmentFrame == null) {
					addFragment(frag, stack, ft, android.R.id.tabcontent);
				} else {
					addFragment(frag, stack, ft, R.id.agenda_days_fragment);
					DefaultDetailsFragment detailsFragment = new DefaultDetailsFragment();
					FragmentTransaction detailsFt = getSupportFragmentManager()
							.beginTransaction();
					detailsFt.replace(R.id.agenda_details_fragment,
							detailsFragment);
					detailsFt.commitAllowingStateLoss();
					// Runs the details transaction just committed at once rather than leaving it
					// queued.
					getSupportFragmentManager().executePendingTransactions();
				}

			}
		}

		/**
		 * Leaves the tab's stack empty and removes its fragments. For example, stack [A, B, C]
		 * becomes [A] after cleanTabStack removes C and B; popping A then gives [], so the next
		 * selection builds a fresh root.
		 */
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			// Hold the reference to stack as we will alter it's content
			Stack<String> stack = backStacks.get(tab.getTag());

			// Unwind the stack down to its root tag
			cleanTabStack(tab, ft, stack);

			// Now the stack contains only the root tag
			// The root fragment is removed as the tab changes
			String string = stack.pop();

			// Now remove fragment
			Fragment top = getSupportFragmentManager().findFragmentByTag(string);
			// A tag may have no fragment in the manager, for example if it was never committed, so
			// removal is skipped then.
			if (top != null) {
				ft.remove(top);
			}
		}

		/**
		 * Returns the current tab to its root screen. showFragment peeks the stack, so this relies
		 * on the stack holding at least its root tag.
		 */
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			closeApp = false;
			Stack<String> stack = backStacks.get(tab.getTag());
			// Unwind whole stack
			cleanTabStack(tab, ft, stack);
			// Attach the root fragment

			showFragment(stack, ft);
		}

		/**
		 * Pops and removes every tag above the bottom one, leaving exactly one tag in a non-empty
		 * stack; an empty stack is left as is. The removals are only queued on ft, and
		 * executePendingTransactions runs transactions already committed, not ft itself.
		 */
		private void cleanTabStack(Tab tab, FragmentTransaction ft,
				Stack<String> stack) {

			while (stack.size() > 1) {
				String pop = stack.pop();
				Fragment fragmentByTag = getSupportFragmentManager()
						.findFragmentByTag(pop);
				if (fragmentByTag != null) {
					ft.remove(fragmentByTag);
				}
			}

			getSupportFragmentManager().executePendingTransactions();
		}

		private void removeLastTabFragment(Tab tab,
				FragmentTransaction ft, Stack<String> stack) {

			while (stack.size() > 0) {
				String pop = stack.pop();
				Fragment fragmentByTag = getSupportFragmentManager()
						.findFragmentByTag(pop);
				if (fragmentByTag != null) {
					ft.remove(fragmentByTag);
				}
			}
		}
	}

	/**
	 * Registered as a field initializer because activity-result launchers must be registered
	 * before the activity is started. On denial it offers a Snackbar whose action opens this app's
	 * system settings page.
	 */
	final private ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (!isGranted) {
					// Looks first for the single-pane container and then for the two-pane one; if
					// neither exists no Snackbar is shown.
					View container = findViewById(android.R.id.tabcontent);
					if (container == null) {
						container = findViewById(R.id.agenda_days_fragment);
					}
					if (container != null) {
						Snackbar.make(this, container, "Push notifications disabled", Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Build intent that displays the App settings screen.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// The "package" scheme with this app's package name selects its
								// own details page in system settings.
								Uri uri = Uri.fromParts("package",
										AgendaSherlockFragmentActivity.this.getApplicationContext().getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}
						}).show();
					}
				}
			});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_fragment_view);

		ActionBar actionBar = getSupportActionBar();

		setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon_merge);

		int congressId = getCurrentCongress().getCongressId();

		// POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33) on, so older
		// versions skip the whole check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			switch (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
				case PackageManager.PERMISSION_GRANTED:
					break;
				case PackageManager.PERMISSION_DENIED:
					// A true rationale means the user already refused once. In that case the
					// Snackbar pointing to settings is shown instead of asking again; otherwise
					// the system dialog is launched and its answer arrives in
					// requestPermissionLauncher.
					if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
						View container = findViewById(android.R.id.tabcontent);
						if (container == null) {
							container = findViewById(R.id.agenda_days_fragment);
						}
						if (container != null) {
							Snackbar.make(container, "Push notifications disabled", Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Build intent that displays the App settings screen.
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Uri uri = Uri.fromParts("package",
											AgendaSherlockFragmentActivity.this.getApplicationContext().getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							}).show();
						}					}
					else {
						requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
					}
					break;
			}
		}

		// move my agenda entries from the old database tables
		new MyAgendaCompat().execute();
		// move visited stands from the old database tables
		new VisitedStandsCompat().execute();

		// download external surveys when it is time to update them
		if (SurveyStorageHelper.isTimeToUpdateSurveys(
				getApplicationContext(), congressId)) {
			// The survey task gets the congress id and this activity, and only runs when the
			// storage helper reports the surveys are due.
			SurveyExtDownloadAT surveyExtDownloadAT = SurveyExtDownloadAT
					.newInstance(congressId, this);
			surveyExtDownloadAT.execute();
		}

		if (Ratings.isTimeToUpdateRatings(getApplicationContext(), congressId)) {
			checkRatings();
		}

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Restored stacks are copied into new Stack instances, so backStacks holds its own Stack
		// objects rather than the ones returned by getSerializable.
		if (savedInstanceState != null) {

			@SuppressWarnings("unchecked")
			HashMap<TabType, Stack<String>> stacks = (HashMap<TabType, Stack<String>>) savedInstanceState
					.getSerializable("stacks");
			if (stacks != null) {
				backStacks = new HashMap<TabType, Stack<String>>();
				Set<TabType> stacksKeys = stacks.keySet();
				for (TabType tabType : stacksKeys) {
					Stack<String> stack = new Stack<String>();
					stack.addAll(stacks.get(tabType));
					backStacks.put(tabType, stack);
				}
			}
		} else {
			// stacks are stored by tab type
			// this is important to remember tab stack per each tab
			backStacks = new HashMap<TabType, Stack<String>>();

			backStacks.put(TabType.DAYS, new Stack<String>());
			backStacks.put(TabType.MYAGENDA, new Stack<String>());
			backStacks.put(TabType.NOW, new Stack<String>());
		}

		// Each tab's tag is its TabType, which the listener uses to find its stack. Adding the
		// first tab selects it and fires onTabSelected at once, so backStacks must be filled
		// before addTab.
		Tab tab1 = actionBar.newTab().setTag(TabType.DAYS);
		Tab tab2 = actionBar.newTab().setTag(TabType.MYAGENDA);
		Tab tab3 = actionBar.newTab().setTag(TabType.NOW);

		tab1.setText(getString(R.string.agenda_tabs_view_button_days));
		tab2.setText(getString(R.string.agenda_tabs_view_button_myagenda));
		tab3.setText(getString(R.string.now_filter_label));

		tab1.setTabListener(new MyTabListener());
		tab2.setTabListener(new MyTabListener());
		tab3.setTabListener(new MyTabListener());

		actionBar.addTab(tab1);
		actionBar.addTab(tab2);
		actionBar.addTab(tab3);

		// Runs the first auto-update pass now; the runnable then reposts itself.
		autoUpdateHandler.post(autoUpdateRunnable);

                AvailableCongresses congress = getCurrentCongress()
                        .getCongressObject();

                // The b2match feature is on only when the congress key/value map has "b2match"
                // mapped to the exact string "true".
                if (congress.getAndP() != null
                        && congress.getAndP().containsKey("b2match")
                        && congress.getAndP().get("b2match")
                                .equals("true")) {
                        // With an account already configured for this congress name the data is
                        // refreshed in the background. Otherwise B2MatchAccountDialog is opened,
                        // given the congress name and id.
                        if (LocalSettings.isB2matchAccountConfigured(
                                        getApplicationContext(),
                                        congress.getName())) {
                                // refresh b2match data
                                new B2MatchUpdateAsyncTask(
                                        getCurrentCongress(),
                                        congress.getName(),
                                        getApplicationContext()).execute();
                        } else {
                                // show invitation to configure account
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        B2MatchAccountDialog.class);
                                intent.putExtra("cName",
                                        congress.getName());
                                intent.putExtra(
                                        SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
                                        getCurrentCongress()
                                                .getCongressId());
                                startActivity(intent);
                                return;
                        }
                }
        }

	/**
	 * Created without an explicit Looper, so it posts to the thread that constructs the activity,
	 * the main thread.
	 */
	private final Handler autoUpdateHandler = new Handler();

	/**
	 * Each pass syncs stats logs when "stats" is "on" and checks for updates when the auto-update
	 * preference is set, then schedules itself again. Once finished is true a pass does nothing
	 * and does not reschedule, which ends the loop.
	 */
	private final Runnable autoUpdateRunnable = new Runnable() {

		@Override
		public void run() {

			// finished is set to true when the user leaves for the congress list or exits with the
			// back key.
			if (finished == false) {

				Context context = getApplicationContext();
				AvailableCongresses availableCongress = getCurrentCongress()
						.getCongressObject();

				if (availableCongress.getAndP() != null
						&& availableCongress.getAndP().containsKey("stats")
						&& availableCongress.getAndP().get("stats")
								.equals("on")) {
					// synchronize delivered logs to remote service
					new SynchronizeLogsTask(context).execute(availableCongress.getName());
				}

				if (Preferences.getAutoUpdatePrefs(context)) {
					// check for update using delta3 and update
					doAutoUpdate();
				}

				// 600000 ms = 600 s = 10 minutes between passes.
				autoUpdateHandler.postDelayed(this, 600000);
			}

		}

	};

	/**
	 * Receives the asynchronous result of doAutoUpdate's check. When an update exists it either
	 * reports to activityUIHandler that BackgroundUpdate refused to start, or runs the delta
	 * update with the progress and finish listeners below.
	 */
	private CheckUpdateAT.OnCheckListener autoUpdateOnCheckListener = new CheckUpdateAT.OnCheckListener() {

		@Override
		public void onCheck(CheckUpdateAT.UpdateResult updateResult) {

			if (updateResult.isAvailable()) {

				if (BackgroundUpdate
						.startDownloading(getApplicationContext()) == false) {
					Message bubbleTextMsg = activityUIHandler
							.obtainMessage();
					Message msg = activityUIHandler.obtainMessage();
					// Code 10 is the message sent when BackgroundUpdate.startDownloading returns
					// false; the download is then not started.
					msg.what = 10;
					activityUIHandler.sendMessage(msg);
					return;
				}

				Delta3UpdateDownloader instanceDelta3 = getDelta3UpdateDownloader();

				try {

					instanceDelta3.updateCongressToLastVersion(
							getApplicationContext(),
							onProgressUpdateListener,
							autoUpdateOnFinishListener, null, false);
				} catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
					Log.e("autoUpdateOnCheck", e.getMessage());
				}

			}

		}

	};

	/**
	 * Forwards three update statuses to activityUIHandler: -3 becomes code 12, -1 becomes 11 and
	 * -2 becomes 13. Any other status sends nothing.
	 */
	private UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener = new UpdateCongressAT.OnProgressUpdateListener() {

		@Override
		public void onProgressUpdate(int newStatus,
				AvailableCongresses currentCongress) {
			Message msg = activityUIHandler.obtainMessage();
			switch (newStatus) {
			case -3:
				msg.what = 12;
				activityUIHandler.sendMessage(msg);
				break;
			case -1:
				msg.what = 11;
				activityUIHandler.sendMessage(msg);
				break;
			case -2:
				msg.what = 13;
				activityUIHandler.sendMessage(msg);
				break;
			}

		}

	};

	/**
	 * Both callbacks are empty, so finishing or cancelling an automatic update has no effect in
	 * this activity.
	 */
	private UpdateCongressAT.OnFinishListener autoUpdateOnFinishListener = new UpdateCongressAT.OnFinishListener() {

		@Override
		public void onFinish(boolean anyError, Date congressUpdated,
				AvailableCongresses currentCongress) {

		}

		@Override
		public void onCancel(AvailableCongresses currentCongress) {

		}
	};

	/**
	 * Resetting closeApp means a single back press before a pause does not count toward the
	 * double-press exit after returning. invalidateOptionsMenu rebuilds the menu through
	 * onCreateOptionsMenu.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		visible = true;
		closeApp = false;

		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
	}

	/**
	 * Reselects the tab saved in onSaveInstanceState, or index 0 if none was saved. Any Throwable
	 * here is recorded in Crashlytics instead of ending the activity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			if (backStacks != null) {
				int tab = savedInstanceState.getInt("tab", 0);
				if (tab != getSupportActionBar().getSelectedNavigationIndex()) {
					getSupportActionBar().setSelectedNavigationItem(tab);
				}
			}
		} catch (Throwable e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * "tab" and "stacks" are written together only when backStacks exists. onCreate reads "stacks"
	 * and onRestoreInstanceState reads "tab"; HashMap and Stack are both Serializable.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (backStacks != null) {
			outState.putInt("tab", getSupportActionBar()
					.getSelectedNavigationIndex());
			outState.putSerializable("stacks", backStacks);
		}
	}

	@Override
	protected void onDestroy(){
		Log.e(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
		// Removing the pending runnable stops the ten-minute loop from running after the activity
		// is gone.
		autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// The menu resource depends on whether the current congress is dedicated.
		if (getCurrentCongress().isDedicated() == false) {
			inflater.inflate(R.menu.main_app_menu_switch, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu_switch, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning true for every item marks the selection as handled even for ids not listed
		// below.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menuLicences:
			new LibsBuilder()
					.withAboutIconShown(true).withAboutVersionShown(true)
					.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
					// Pass the fields of your application to the lib so it can
					// find all external lib information
					.withFields(R.string.class.getFields())
					// start the activity
					.start(this);
			break;
		case R.id.menuCongressInfo:
			Intent internal = new Intent(getApplicationContext(),
					CongressDescriptionListView.class);
			internal.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
					getCurrentCongress().getCongressId());
			startActivity(internal);
			break;
		case R.id.menuAbout:

			Intent about = new Intent(getApplicationContext(), AboutView.class);
			startActivity(about);

			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(),
					getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT).show();

			// The toast only announces the check; goGetUpdate performs it.
			goGetUpdate();

			break;
		case R.id.menuRateApp:
			// ActivityNotFoundException is thrown when no installed app can handle the VIEW intent
			// for the store link.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuSettings:
			Intent prefsTab = new Intent(getApplicationContext(),
					Preferences.class);
			prefsTab.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
					getCurrentCongress().getCongressId());
			startActivity(prefsTab);
			break;
		// Marks the activity finished so the auto-update loop stops, cancels all notifications
		// through mNM, then closes this screen after starting the congress list.
		case R.id.menuCongresses:
			Intent congresses = new Intent(getApplicationContext(),
					CongressManager.class);
			startActivity(congresses);
			finished = true;
			mNM.cancelAll();

			finish();
			break;
		}

		return true;
	}

	/**
	 * Back first closes an open drawer. When the fragment manager's own back stack is empty, the
	 * selected tab's stack is used: one or zero tags leads to the double-press exit, more pops one
	 * level. A non-empty manager back stack (fragments added with addToBackStack in
	 * switchFragment) falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawerLayout != null) {
				if (mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
					mDrawerLayout.closeDrawer(mDrawerMenu);
					return true;
				}
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				if (backStacks != null) {
					Tab selectedTab = getSupportActionBar().getSelectedTab();

					Stack<String> stack = backStacks.get(selectedTab.getTag());
					if (stack.size() < 2) {
						// The first press sets closeApp and shows a toast, and the second
						// finishes. Tab selection, onResume and switchFragment reset the flag in
						// between.
						if (closeApp) {
							finished = true;
							mNM.cancelAll();
							finish();
						} else {
							closeApp = true;
							Toast.makeText(
									AgendaSherlockFragmentActivity.this,
									R.string.press_back_again_to_exit,
									Toast.LENGTH_SHORT).show();
						}
						return true;
					} else {
						// For stack [root, X], X is popped and removed and root is reattached,
						// which undoes the detach done in addFragment.
						String tag = stack.pop();
						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();

						Fragment fragmentByTag = getSupportFragmentManager()
						.findFragmentByTag(tag);
						if (fragmentByTag != null) {
							ft.remove(fragmentByTag);
						}
						showFragment(stack, ft);
						ft.commitAllowingStateLoss();
						return true;
					}
				} else {
					if (closeApp) {
						finished = true;
						mNM.cancelAll();
						finish();
					} else {
						closeApp = true;
						Toast.makeText(AgendaSherlockFragmentActivity.this,
								R.string.press_back_again_to_exit,
								Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * ignoredId is not used. In two panes, or when backStacks is null, the fragment replaces the
	 * content of the details pane or tabcontent and goes on the manager's back stack. Otherwise it
	 * is pushed onto the selected tab's stack through addFragment.
	 */
	@Override
	public void switchFragment(int ignoredId, Fragment frag, Integer transition,
			String backstack) {
		closeApp = false;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		FrameLayout detailsfragmentFrame = (FrameLayout) findViewById(R.id.agenda_details_fragment);
		if (backStacks == null || detailsfragmentFrame != null) {
			int containerId = android.R.id.tabcontent;
			if (detailsfragmentFrame != null) {
				containerId = R.id.agenda_details_fragment;
				tvdetails = (TextView) findViewById(R.id.detailsemptytext);
				tvdetails.setVisibility(View.GONE);
			}

			// default details and tab root fragments are not put on the back stack
			if(frag instanceof DefaultDetailsFragment == true || (frag instanceof SherlockFragmentActionTab) == true){
				backstack = null;
			}else{
				// The caller's backstack name is overwritten: every other fragment goes on the
				// back stack under "Child".
				backstack = "Child";
			}
			
			ft.replace(containerId, frag);
			if (transition != null) {
				ft.setTransition(transition);
			}
			if (backstack != null) {
				ft.addToBackStack(backstack);
			}
			ft.commitAllowingStateLoss();
			// Runs the commit right away so the new fragment is in place when this method returns.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			addFragment(frag);
		}
	}

	/**
	 * Puts frag in the details pane when it exists, else in containerId, without adding it to any
	 * back stack.
	 */
	@Override
	public void setDefaultDetailsFragment(int containerId, Fragment frag) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		FrameLayout detailsfragmentFrame = (FrameLayout) findViewById(R.id.agenda_details_fragment);
		
		int replaceIn = containerId;
		if (detailsfragmentFrame != null) {
			replaceIn = R.id.agenda_details_fragment;
		}

		ft.replace(replaceIn, frag);

		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Detaches the current top of the selected tab's stack, keeping it in the manager so the back
	 * key can reattach it, then adds and commits the new fragment on top. peek requires the stack
	 * to hold at least its root.
	 */
	private void addFragment(Fragment frag) {
		Tab selectedTab = getSupportActionBar().getSelectedTab();

		Stack<String> stack = backStacks.get(selectedTab.getTag());

		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		String peek = stack.peek();
		Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(
				peek);
		if (fragmentByTag != null) {
			ft.detach(fragmentByTag);
		}

		addFragment(frag, stack, ft, android.R.id.tabcontent);
		ft.commitAllowingStateLoss();
	}

	private void addFragment(Fragment frag, Stack<String> stack,
			FragmentTransaction ft, int containerId) {

		// A random UUID gives each fragment a unique tag. The caller must commit ft; here the
		// fragment is only queued and its tag pushed as the new top.
		String tag = UUID.randomUUID().toString();
		ft.add(containerId, frag, tag);
		stack.push(tag);
	}

	/**
	 * Callback of the {@link ChatAccountDialogFragment}.
	 */
	@Override
	public void onFinishEditNickname(String nickname, int localId,
			String userColor, int neighborLocalId) {
		// Transition 0 is non-null, so on the replace path setTransition(0) is called.
		switchFragment(android.R.id.tabcontent, ChatFragment
				.newInstance(nickname, LocalSettings
						.getAppUUID(LocalSettings
								.getChatConfig(getApplicationContext())),
						getCurrentCongress().getCongressId(), userColor,
						neighborLocalId), 0, ("Child"));
	}

	/**
	 * Reattaches the fragment under the top tag, reversing the detach in addFragment; an empty
	 * stack makes peek throw EmptyStackException.
	 */
	private void showFragment(Stack<String> stack, FragmentTransaction ft) {
		String peek = stack.peek();
		Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(
				peek);
		if (fragmentByTag != null) {
			ft.attach(fragmentByTag);
		}
	}

	/**
	 * The check is asynchronous: its result reaches autoUpdateOnCheckListener, and a version
	 * exception is only logged.
	 */
	private void doAutoUpdate() {
		Delta3UpdateDownloader instanceDelta3 = getDelta3UpdateDownloader();
		try {
			instanceDelta3.isUpdateAvailable(getApplicationContext(),
					autoUpdateOnCheckListener);
		} catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
			Log.e("doAutoUpdate", e.getMessage());
		}
	}


	/**
	 * Moves My Agenda sessions and presentations from the old tables of the congress database into
	 * per-congress storage keyed by congress id. The old rows are then deleted and the new entries
	 * logged for checking.
	 */
	private class MyAgendaCompat extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int currentCongressId = getCurrentCongress().getCongressId();

			String congressName = getCurrentCongress().getCongressObject()
					.getName();
			// The lock comes from LockMultiton keyed by congress name; the read lock is shared
			// with other readers and held from opening to closing the database.
			ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(congressName).readLock();
			lock.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(
					getApplicationContext(), congressName);
			SQLiteDatabase sqLiteDatabase = db.openDatabase();

			List<Integer> oldMyAgendaSessions = PlannerActivityProvider
					.getAllMyAgendaSessions(getApplicationContext(),
							sqLiteDatabase);
			List<Integer> oldMyAgendaPresentations = PlannerActivityProvider
					.getAllMyAgendaPresentations(getApplicationContext(),
							sqLiteDatabase);

			// Null or empty lists skip the copy, but the old-table deletes below still run.
			if (oldMyAgendaSessions != null && oldMyAgendaSessions.size() > 0) {
				for (Integer sessionId : oldMyAgendaSessions) {
					PlannerActivityProvider.addToMyAgendaSessions(
							currentCongressId, sessionId,
							getApplicationContext());
				}
			}
			if (oldMyAgendaPresentations != null
					&& oldMyAgendaPresentations.size() > 0) {
				for (Integer presentationId : oldMyAgendaPresentations) {
					PlannerActivityProvider.addToMyAgendaPresentations(
							currentCongressId, presentationId,
							getApplicationContext());
				}
			}

			PlannerActivityProvider.deleteAllOldMyAgendaSessions(
					getApplicationContext(), sqLiteDatabase);
			PlannerActivityProvider.deleteAllOldMyAgendaPresentations(
					getApplicationContext(), sqLiteDatabase);
			// The database is closed and the lock released before the logging block, which reads
			// through the congress id and not this handle.
			db.closeDatabase();
			lock.unlock();
			// This block only logs the migrated ids; any exception is printed and the task still
			// ends normally.
			try {
				Integer[] newSessions = PlannerActivityProvider
						.getAllMyAgendaSessions(currentCongressId,
								getApplicationContext());
				Integer[] newPresentations = PlannerActivityProvider
						.getAllMyAgendaPresentations(currentCongressId,
								getApplicationContext());

				if (newSessions != null && newSessions.length > 0) {
					for (Integer integer : newSessions) {
						Log.d("AgendaSherlockFragmentActivity/Session"
								+ integer, integer + "");
					}
				}
				if (newPresentations != null && newPresentations.length > 0) {
					for (Integer integer : newPresentations) {
						Log.d("AgendaSherlockFragmentActivity/Presentation"
								+ integer, integer + "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Same pattern as MyAgendaCompat for visited stands: copy each old stand into the planner
	 * under the congress id, delete the old rows under the read lock, then log the new set.
	 */
	private class VisitedStandsCompat extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int currentCongressId = getCurrentCongress().getCongressId();
			String congressName = getCurrentCongress().getCongressObject()
					.getName();
			ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(congressName).readLock();
			lock.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(
					getApplicationContext(), congressName);
			SQLiteDatabase sqLiteDatabase = db.openDatabase();
			List<Integer> oldStands = PlannerActivityProvider
					.getAllOldPlannerStands(getApplicationContext(),
							sqLiteDatabase);
			if (oldStands != null && oldStands.size() > 0) {
				for (Integer standId : oldStands) {
					PlannerActivityProvider.addStandToPlanner(
							currentCongressId, standId,
							getApplicationContext());
				}
			}

			PlannerActivityProvider.deleteAllOldPlannerStands(
					getApplicationContext(), sqLiteDatabase);

			db.closeDatabase();
			lock.unlock();
			try {
				Integer[] newStands = PlannerActivityProvider
						.getAllPlannerStands(currentCongressId,
								getApplicationContext());

				// A null or empty array just logs nothing.
				if (newStands != null && newStands.length > 0) {
					for (Integer integer : newStands) {
						Log.d("AgendaSherlockFragmentActivity/Stand" + integer,
								integer + "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

}
