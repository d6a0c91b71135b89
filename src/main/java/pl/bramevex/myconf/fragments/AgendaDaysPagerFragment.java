/*
 * Shows a conference's agenda as swipeable pages, one page per day. onResume and onUpdate start a
 * background thread that takes the congress's read lock, loads the day list and picks the day
 * closest to today. It then posts a message so the main thread can copy the list into days,
 * refresh the adapter and choose a page. onStop saves the current page into the host activity's
 * intent as "lastIndex", and the next onResume reads it back. The adapter also tracks which day
 * fragments are live, so the options menu can attach search to the page being shown.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.SerializationUtils;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class AgendaDaysPagerFragment extends SherlockFragmentActionTab
{

	private static final String TAG = "AgendaDaysPagerFragment";
	private FixedViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Monitor for the loader runnable, so that two loads never write daysTmp and dayIndex at the
	 * same time.
	 */
	private Object synchronizedObject = new Object();

	private ArrayList<String> days;
	private ArrayList<String> daysTmp;
	private PagerTabStrip mPagerStrip;
	
	private TimeZone tZone;
	/**
	 * Offset of the device's default time zone at onCreate time, in minutes: offset divided by
	 * 60000, so 7200000 ms becomes 120. Passed to AgendaActivityProvider.getDays.
	 */
	public static int offsetM;
	public static int offset;
	private Boolean preferenceTimezoneOn;
	
	public static boolean update = false;
	private int dayIndex;

	// handling results and UI elements on main thread
	private static final int DB_PREPARED_HANDLER = 1;

	private Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DB_PREPARED_HANDLER)
			{
				// Copies the worker's list by serialization, so later loads that replace daysTmp
				// cannot change the list the adapter is reading.
				days = SerializationUtils.clone(daysTmp);
				mPagerAdapter.notifyDataSetChanged();
				
				// A fresh load (lastIndex 0) with a nonzero closest-day index jumps to that day.
				// Otherwise the saved page is restored, but only when it still exists in the new
				// list.
				if(dayIndex != 0 && lastIndex == 0) {
					mPager.setCurrentItem(dayIndex, false);
				} else if (days != null && (lastIndex <= (days.size() -1)))
				{
					mPager.setCurrentItem(lastIndex, false);
				}
			}
		}
	};
	private int lastIndex;
	private int templateDayIndex;
	private SearchView searchView;

	/**
	 * Child fragment manager, so each day page is nested inside this fragment.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(this.getContext());
		mPagerAdapter = new DayFragmentPagerAdapter(this.getChildFragmentManager());

		tZone = TimeZone.getDefault();
		Date now = new Date();
		offset = tZone.getOffset(now.getTime());
		
		offsetM = offset/60000;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.agenda_days_pager_fragment_view, container, false);

		setHasOptionsMenu(true);

		mPager = (FixedViewPager) v.findViewById(R.id.pager);

		// Sets a 5 dp gap between pages, converted to pixels for the current screen density.
		int pixels = (int) Utils.convertDpToPixel(5, this.getActivity().getApplication());
		mPager.setPageMargin(pixels);

		mPagerStrip = (PagerTabStrip) v.findViewById(R.id.pager_header);
		mPagerStrip.setDrawFullUnderline(false);
		mPagerStrip.setTabIndicatorColorResource(R.color.actionbar_accent);

		mPager.setAdapter(mPagerAdapter);
		return v;
	}

	public void onResume()
	{
		super.onResume();
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(this.getContext());
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		if (!isBlockDatabase())
		{
			new Thread(getDataFromDB).start();
		}
		// Safe to read after starting the thread: the result comes back as a Handler message on
		// the main thread, so handleMessage cannot run before onResume returns and this value is
		// set.
		lastIndex = this.getActivity().getIntent().getExtras().getInt("lastIndex");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stored in the activity intent, so the page survives this fragment being stopped and
		// resumed.
		lastIndex = mPager.getCurrentItem();
		this.getActivity().getIntent().putExtra("lastIndex", lastIndex);
	}

	public void onUpdate()
	{
		// Calls the superclass onResume, not this class's onResume, so lastIndex is not read back
		// from the intent. With lastIndex forced to 0, the handler moves to the day closest to
		// today.
		super.onResume();
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(this.getContext());
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		lastIndex = 0;
		if (!isBlockDatabase())
		{
			new Thread(getDataFromDB).start();
		}
	}

	/**
	 * Runs off the main thread. It reads days only when the user has conferences stored for the
	 * current congress. Whether or not it loaded anything, it always posts DB_PREPARED_HANDLER, so
	 * the pager is refreshed from whatever daysTmp holds.
	 */
	private Runnable getDataFromDB = new Runnable() {
		@Override
		public void run()
		{
			synchronized (synchronizedObject)
			{
				// Stops quietly when the fragment is no longer attached. Otherwise it keeps only
				// the application context, so the worker does not hold on to the activity.
				Context context = AgendaDaysPagerFragment.this.getActivity();
				if (context == null) {
					return;
				} else {
					context = context.getApplicationContext();
				}
				// The read lock comes from LockMultiton, keyed by congress name. The database is
				// closed before the lock is released.
				final ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(AgendaDaysPagerFragment.this.currentCongress.getCongressObject().getName()).readLock();
				lock.lock();
				DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context, AgendaDaysPagerFragment.this.currentCongress.getCongressObject()
						.getName());
				SQLiteDatabase sqliteDatabase = dataBaseHelper.openDatabase();

				ArrayList<UserConference> usrConfTmpData = LocalSettings.readUserConferencesTEMP(context,
						AgendaDaysPagerFragment.this.currentCongress.getCongressId());
				// When the list is null or empty, daysTmp and dayIndex keep their values from the
				// previous load.
				if (usrConfTmpData != null && usrConfTmpData.size() > 0)
				{
					int mCongressId = AgendaDaysPagerFragment.this.currentCongress.getCongressObject().getLocalId();
					daysTmp = AgendaActivityProvider.getDays(context, mCongressId, usrConfTmpData, sqliteDatabase, offsetM, preferenceTimezoneOn);
					// Kept in both fields. Only dayIndex is read by the handler.
					dayIndex = templateDayIndex = getClosestDateArrayIndex();

				}
				dataBaseHelper.closeDatabase();
				lock.unlock();

				Message msg = activityUIHandler.obtainMessage();
				msg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Returns the index of today's date string if it is in daysTmp. Otherwise it returns the first
	 * day whose midnight lies after now, or 0 if no day is later; a null list gives -1. For
	 * example, if today falls between the first and second listed days, there is no exact match,
	 * the first day's midnight is not after now, and the second day is, so the result is 1.
	 */
	private int getClosestDateArrayIndex() {
		Date currentDate = new GregorianCalendar().getTime();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = df.format(currentDate);
		if(daysTmp != null) {
			
			if(daysTmp.contains(formattedDate)) {
				return daysTmp.indexOf(formattedDate);
			}
			
			for (int i = 0; i < daysTmp.size(); i++)
			{
				Date selectedDate;
				try
				{
					selectedDate = df.parse(daysTmp.get(i));
					// Parsed dates are at midnight, while currentDate includes the time of day. So
					// today's own entry is only found by the exact string match above, never by
					// this test.
					if (selectedDate.after(currentDate))
					{
						return i;
					}
				}
				catch (ParseException | NullPointerException e)
				{
					e.printStackTrace();
				}
			}
		}else {
			return -1;
		}
		
		
		return 0;
	}

	/**
	 * Creates one AgendaSingleDayFragment per entry of days. Live fragments are kept by position
	 * in registeredFragments, from instantiateItem until destroyItem. getFragment returns null for
	 * any page not currently instantiated.
	 */
	private class DayFragmentPagerAdapter extends FragmentStatePagerAdapter
	{
		SparseArray<AgendaSingleDayFragment> registeredFragments = new SparseArray<AgendaSingleDayFragment>();

		public DayFragmentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public AgendaSingleDayFragment getFragment(int position)
		{
			return registeredFragments.get(position);
		}

		@Override
		public AgendaSingleDayFragment getItem(int position)
		{
			// Only called for positions below getCount, which is 0 while days is null.
			AgendaSingleDayFragment frag = AgendaSingleDayFragment.create(position, days.get(position));
			return frag;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			AgendaSingleDayFragment fragment = (AgendaSingleDayFragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount()
		{
			if (days != null)
			{
				return days.size();
			}
			else
			{
				return 0;
			}
		}
		
		/**
		 * A calendar shared by all title calls. Each call overwrites the year, month and day and
		 * keeps the other fields.
		 */
		private Calendar mCalendar = Calendar.getInstance();
		private SimpleDateFormat dayTextDayFormat = new SimpleDateFormat("EEE d MMM");

		@Override
		public CharSequence getPageTitle(int position)
		{
			if (days != null)
			{
				// Expects yyyy-MM-dd strings and reads fixed character ranges. Calendar.MONTH
				// counts from 0, hence the minus one. The title shows a short weekday, the day
				// number and a short month name.
				mCalendar.set(Calendar.YEAR, Integer.valueOf(days.get(position).substring(0, 4)));
				mCalendar.set(Calendar.MONTH, Integer.valueOf(days.get(position).substring(5, 7)) - 1);
				mCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days.get(position).substring(8, 10)));

				return dayTextDayFormat.format(mCalendar.getTime());
			}else {
				return "";
			}
			
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// forces every page to be recreated on notifyDataSetChanged
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Leaves all item handling to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	// Sets up the search action for the currently shown day.
	public void onCreateOptionsMenu(final Menu menu, MenuInflater menuinflater)
	{
		// The search item is added only when the current page's fragment is registered. Otherwise
		// the menu gets no search entry.
		if (mPagerAdapter != null && mPager != null)
		{
			DayFragmentPagerAdapter adapterTab = (DayFragmentPagerAdapter) mPagerAdapter;
			final AgendaSingleDayFragment fragment = adapterTab.getFragment(mPager.getCurrentItem());
			if (fragment != null)
			{
				menuinflater.inflate(R.menu.search_within_fragment, menu);
				searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_filter_agenda));
				searchView.setQueryHint(getActivity().getString(R.string.search_hint));

				SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
				{
					public boolean onQueryTextSubmit(String newText)
					{
						Activity activity = null;
						// Queries of 3 or more characters open SearchSherlockFragmentActivity with
						// the text. If the host is AgendaSherlockFragmentActivity, the host is
						// finished after the start. Shorter queries only show the hint as a toast.
						if (newText != null && newText.length() >= 3)
						{
							Intent i = new Intent(AgendaDaysPagerFragment.this.getActivity(), SearchSherlockFragmentActivity.class);
							i.putExtra("textToSearch", newText);
							i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

							if (AgendaDaysPagerFragment.this.getActivity() instanceof AgendaSherlockFragmentActivity)
							{
								activity = AgendaDaysPagerFragment.this.getActivity();
							}

							AgendaDaysPagerFragment.this.startActivity(i);
							if (activity != null)
							{
								try
								{
									activity.finish();
								}
								catch (Exception e)
								{
									Log.d(TAG, "Activity could not be finished or already finished!");
								}
							}

						}
						else if (newText != null && newText.length() < 3)
						{
							Toast.makeText(AgendaDaysPagerFragment.this.getActivity(),
									AgendaDaysPagerFragment.this.getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
						}

						return true;
					}

					public boolean onQueryTextChange(String newText)
					{
						return true;
					}
				};
				MenuItem searchItem = menu.findItem(R.id.menu_filter_agenda);
				MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
				{
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item)
					{
						// Clears the filter on the fragment that was current when the menu was
						// built, which may not be the page shown now.
						fragment.resetSearch();
						return true; // Return true to collapse action view
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item)
					{
						return true; // Return true to expand action view
					}
				});
				searchView.setOnQueryTextListener(textChangeListener);
			}
		}
		super.onCreateOptionsMenu(menu, menuinflater);
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string, adds offS milliseconds and formats the result the
	 * same way. An offset of 3600000 moves the time one hour later. If parsing fails, the result
	 * is time 0 formatted in the default zone.
	 */
	private String timeLocalized(String myDate, long offS) {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		long timeInMilliseconds = 0;
		try {
			date = formatter.parse(myDate);
			timeInMilliseconds = date.getTime() + offS;
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(timeInMilliseconds);
		
	}

}
