/*
 * Shows a searchable list of conference people, loaded from a SQLite database on a background
 * thread and drawn row by row by the inner adapter. onCreateView builds the list and starts the
 * getDataFromDB job. That job takes a per-congress read lock, loads the people, sorts them by
 * family name, stores them in templateSpeakers and tmpSpeakers, and posts DB_PREPARED_HANDLER. The
 * handler then copies tmpSpeakers into speakers, attaches the adapter and replaces the progress
 * bar with the list. Submitting a search runs GroupFilter over templateSpeakers, and collapsing
 * the search reloads from the database. Rows show a photo or coloured role cubes, and tapping a
 * row's icon area opens a roles legend that stays until it is explicitly hidden.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.StringSimplifier;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class SpeakersListFragment extends SherlockFragmentMy {
	
	/**
	 * Bundle key under which create stores the id of the container for person details; onCreate
	 * reads it back into detailsContainerId.
	 */
	private static final String ARG_DETAILS_CONTAINER_ID = "detail_id";
	/**
	 * Background load job, built once in the constructor and started from onCreateView, from
	 * onResume when update is set, and when the search action collapses.
	 */
	private Runnable getDataFromDB;


	/**
	 * The list the adapter renders; it is replaced as a whole on each load, with a copy of
	 * tmpSpeakers, and on each filter result.
	 */
	private ArrayList<PersonSearchModel> speakers;
	/**
	 * Full sorted list from the last database load; GroupFilter always searches this, so a new
	 * query never narrows an already filtered result.
	 */
	private ArrayList<PersonSearchModel> templateSpeakers;
	/**
	 * Hand-off list between the worker thread or the filter and the UI handler, which copies it
	 * into speakers.
	 */
	private ArrayList<PersonSearchModel> tmpSpeakers;


	/**
	 * Pixel sizes of large and small role cubes, 48dp and 24dp converted in onCreateView; enlarged
	 * cubes in prepareIconsView use the large size.
	 */
	private int personIconLargeSizePx;
	private int personIconSmallSizePx;
	/**
	 * marginHalfDp is 0.5dp rounded up to whole pixels, so it is at least 1px; e.g. on a 3x screen
	 * 1.5px becomes 2, giving marginOneDp 4.
	 */
	private int marginOneDp;
	private int marginHalfDp;
	/**
	 * Values come from getDimension, which returns pixels, truncated to int, and are later applied
	 * as text sizes of the role views.
	 */
	private int textSizeSmallSp;
	private int textSizeLargeSp;
	private int textSizeExtraLargeSp;
	private int iconColor1, iconColor2, iconColor3, iconColor4;
	private SearchView searchView;
	private Handler activityUIHandler;
	private ListView lv;
	private ProgressBar prb;
	/**
	 * Static flag shared by every instance: when it is set, the next onResume of any instance
	 * starts a reload and clears it.
	 */
	public static boolean update = false;
	private EfficientAdapter eAdapter;
	private GroupFilter groupFilter;
	private int detailsContainerId;
	/**
	 * Lock taken by getDataFromDB so that overlapping load threads, e.g. one from onCreateView and
	 * one from a search collapse, run one after another.
	 */
	private Object synchronizedObject = new Object();
	/**
	 * The roles legend currently shown, or null; kept so that a list touch, its close icon or a
	 * newly opened legend can hide it.
	 */
	private Crouton infiniteCroutonRolesLegend;
	
	/**
	 * Top row remembered across scrolling and state saving; the load handler restores it once and
	 * then sets it to -1, so later reloads keep their place.
	 */
	private int currentListPosition;

	/**
	 * True for null, empty or whitespace-only strings.
	 */
	private static boolean isNullOrBlank(String param) {
		return param == null || param.trim().equals("");
	}

	/**
	 * Passes the details container id through fragment arguments, which the framework keeps when
	 * it recreates the fragment, instead of through a constructor parameter.
	 */
	public static SpeakersListFragment create(int detailsContainerId) {
		SpeakersListFragment fragment = new SpeakersListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
	
		Context cont = getActivity().getApplicationContext();
	    this.personIconLargeSizePx = (int) Utils.convertDpToPixel(48, cont);
	    this.personIconSmallSizePx = (int) Utils.convertDpToPixel(24, cont);
	    
	    // The half margin is computed first and doubled, so one margin is exactly twice the other
	    // in whole pixels.
	    this.marginHalfDp = (int) Math.ceil(Utils.convertDpToPixel(0.5f, cont));
	    this.marginOneDp = marginHalfDp*2;
	    
	    this.textSizeSmallSp = (int) getResources().getDimension(R.dimen.peopleRolesSTextsize);
	    this.textSizeLargeSp = (int) getResources().getDimension(R.dimen.peopleRolesMTextsize);
	    this.textSizeExtraLargeSp = (int) getResources().getDimension(R.dimen.peopleRolesLTextsize);

		View v = inflater.inflate(R.layout.agenda_speakers_view, container,
				false);
		lv = (ListView) v.findViewById(R.id.speakerslist);
		lv.setFastScrollEnabled(true);
		
		// Records the position only when scrolling settles, so the stored value is the resting top
		// row rather than an in-flight one.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(SCROLL_STATE_IDLE==scrollState)
					currentListPosition=view.getFirstVisiblePosition();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		
		// Any touch on the list dismisses an open roles legend; returning false leaves the event
		// to the list, so scrolling and clicks still work.
		lv.setOnTouchListener (new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(infiniteCroutonRolesLegend!=null){
					Crouton.hide(infiniteCroutonRolesLegend);
					infiniteCroutonRolesLegend=null;
				}
				return false;
			}
		});
		
		this.prb = (ProgressBar)v.findViewById(R.id.speakers_progress_large);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		// Every newly created view starts a fresh load; the list stays hidden behind the progress
		// bar until the handler message arrives.
		Thread t = new Thread(getDataFromDB);
		t.start();
		return v;
	}
	
	

	private final int DB_PREPARED_HANDLER = 1;

	/**
	 * The load job and handler are created once; with setRetainInstance they survive configuration
	 * changes together with the loaded lists.
	 */
	public SpeakersListFragment() {
		super();
		getDataFromDB = new Runnable() {
			public void run() {
				synchronized (synchronizedObject) {
					Message m;
					// If the fragment is no longer attached when the thread runs, it returns
					// without loading or posting a message, leaving the progress bar shown.
					Context ctx = SpeakersListFragment.this.getActivity();
					if (ctx == null)
						return;
					ctx = ctx.getApplicationContext();
					
					
					// Read lock from LockMultiton keyed by the congress name; it is held while the
					// database is open and released after closeDatabase.
					ReentrantReadWriteLock lock = LockMultiton.getInstance(SpeakersListFragment.this.currentCongress.getCongressObject().getName());
					lock.readLock().lock();
					
					
					DataBaseHelper dbHelper = DataBaseHelper
							.getInstance( ctx,SpeakersListFragment.this.currentCongress.getCongressObject().getName());
					SQLiteDatabase db = dbHelper.openDatabase();
					// getPeople may return null; sorting is then skipped and null flows through to
					// speakers, which getCount treats as zero rows.
					ArrayList<PersonSearchModel> loaded = SpeakersActivityProvider.getPeople(ctx, db);
					if (loaded != null)
						Collections.sort(loaded,
								new PersonSearchModel.CompPeopleFamilyname());
					// Both fields point to the same list; the handler later copies it, so the list
					// rendered is a different object from the one searched.
					templateSpeakers = loaded;
					tmpSpeakers = loaded;
					dbHelper.closeDatabase();
					lock.readLock().unlock();
					// Results reach the UI through the handler, so adapter and list views are only
					// touched on the thread whose looper the handler was created with.
					m = activityUIHandler.obtainMessage();
					m.what = DB_PREPARED_HANDLER;
					activityUIHandler.sendMessage(m);
				}
			}
		};

		activityUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER: {
					// Shallow copy through cloneList; a null tmpSpeakers gives an empty list view.
					speakers = cloneList(tmpSpeakers);
					// The same retained adapter is attached on every load, including after the
					// view has been recreated.
					lv.setAdapter(eAdapter);
					
					if(lv!=null)
					if(lv.getAdapter()!=null)
					if(currentListPosition>=0 && currentListPosition<lv.getAdapter().getCount()){
							lv.setSelection(currentListPosition);
							currentListPosition=-1;
					}

					eAdapter.notifyDataSetChanged();

					// Clicks are enabled only once data is present, so the click accessors are
					// never called against an unloaded list.
					lv.setOnItemClickListener(speakerClickEvent);
					SpeakersListFragment.this.prb.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					break;
				}
				default:
					break;
				}
			}
		};
		// Has to have, when implementing SearchView.OnQueryTextListener in
		// Fragment that is pressent in ActionBar!!!!!!!!
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState!=null && savedInstanceState.containsKey("listPosition")){
			currentListPosition = savedInstanceState.getInt("listPosition");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (eAdapter == null)
			eAdapter = new EfficientAdapter();
		eAdapter.setLayoutInflater(activity.getLayoutInflater());
	}

	
	/**
	 * Opens the details of the clicked person in detailsContainerId when the host activity is a
	 * FragmentSwitcher; otherwise the click does nothing. Only the id, email and unique identifier
	 * reach the details fragment.
	 */
	private AdapterView.OnItemClickListener speakerClickEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int contactInfoId = eAdapter.getContactInfoId(position);
			String name = null;
			if (eAdapter.getContactInfoName(position) != null)
				name = eAdapter.getContactInfoName(position);
			String familyName = null;
			if (eAdapter.getContactInfoFamilyName(position) != null)
				familyName = eAdapter.getContactInfoFamilyName(position);
			String imageLoc = null;
			if (eAdapter.getContactInfoImageLocation(position) != null)
				imageLoc = eAdapter.getContactInfoImageLocation(position);
			String email = null;
			if (eAdapter.getContactInfoEmail(position) != null)
				email = eAdapter.getContactInfoEmail(position);
			String uid = null;
			if(eAdapter.getOtherUniqueIdentifier(position) != null)
				uid = eAdapter.getOtherUniqueIdentifier(position);
			
			FragmentActivity activity = null;
			if ((activity = getActivity()) instanceof FragmentSwitcher) {
				((FragmentSwitcher)activity).switchFragment(detailsContainerId, PersonDescriptionFragement
						.newInstance(contactInfoId, email, uid, detailsContainerId), 0, null);

			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// getArguments is dereferenced directly, so the fragment must be built through create.
		this.detailsContainerId = getArguments().getInt(ARG_DETAILS_CONTAINER_ID);
		
		
		Resources r = this.getResources();
		
		iconColor1 = r.getColor(R.color.role_icon_bg_col1);
		iconColor2 = r.getColor(R.color.role_icon_bg_col2);
		iconColor3 = r.getColor(R.color.role_icon_bg_col3);
		iconColor4 = r.getColor(R.color.role_icon_bg_col4);
	}

	

	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reload triggered from outside through the static flag; clearing it right away stops the
		// other instances from reloading on their next resume as well.
		if (update) {
			Thread t2 = new Thread(this.getDataFromDB);
			t2.start();
			update = false;
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is saved only while a list view exists; onActivityCreated reads it back
		// under the same key.
		if(lv!=null) {
			currentListPosition=lv.getFirstVisiblePosition();
			outState.putInt("listPosition", this.currentListPosition);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * New list holding the same PersonSearchModel objects; null passes through as null.
	 */
	private synchronized static ArrayList<PersonSearchModel> cloneList(
			ArrayList<PersonSearchModel> list) {
		if (list == null)
			return null;
		return new ArrayList<PersonSearchModel>(list);
	}

	/**
	 * As a Filter, performFiltering runs on the filter's worker thread and publishResults on the
	 * UI thread.
	 */
	class GroupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults fr = new FilterResults();
			if ((constraint == null) || (constraint.length() == 0)) {
				fr.values = templateSpeakers;
				fr.count = templateSpeakers.size();
			} else {
				ArrayList<PersonSearchModel> list = new ArrayList<PersonSearchModel>();
				// Both sides are lowercased and stripped of diacritics, and the query is matched
				// against family name followed directly by given name; e.g. "smithjo" matches
				// Smith, John, but "john smith" does not.
				String c = constraint.toString().toLowerCase();
				c =StringSimplifier.stripDiacritics(c);
				for (int i = 0; i < templateSpeakers.size(); i++) {
					String speaker =StringSimplifier.stripDiacritics(
							(templateSpeakers.get(i).getFamilyName() + templateSpeakers.get(i).getName()).toLowerCase());
					if (speaker.contains(c)) {
						// Matches are added as copies made with the PersonSearchModel copy
						// constructor, not as the objects held in templateSpeakers.
						list.add(new PersonSearchModel(templateSpeakers.get(i)));
					}
				}
				fr.values = list;
				fr.count = list.size();
			}
			return fr;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Setting tmpSpeakers too means a later load message keeps showing the filtered result
			// until a reload replaces it.
			speakers = (ArrayList<PersonSearchModel>) results.values;
			tmpSpeakers = speakers;
			eAdapter.notifyDataSetChanged();

		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		FragmentActivity fa = getActivity();
		if(fa instanceof SpeakersSherlockFragmentActivity)
		{
			Log.e("onCreateOptionsMenu", ""+fa.getSupportFragmentManager().getBackStackEntryCount());
		}
		inflater.inflate(R.menu.filter_speakers_fragment, menu);
	
			searchView =(SearchView) MenuItemCompat.getActionView(menu
					.findItem(R.id.menu_filter_people));
				
	
			searchView.setQueryHint(getActivity().getString(R.string.filter_hint));
		
		
		// Filtering runs only on submit and only for at least three characters; shorter queries
		// show a hint toast, and typing alone changes nothing.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// The length is checked before trimming, so "ab " passes and filters by "ab".
				if (newText != null && newText.length()>=3) {
					eAdapter.getFilter().filter(newText.trim());
				} else
				{
					if(newText!=null && newText.length()<3)
						Toast.makeText(SpeakersListFragment.this.getActivity(), SpeakersListFragment.this.getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		};

		// Collapsing the search starts a database reload, which brings back the full sorted list;
		// returning true lets the action expand and collapse.
		MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Thread t2 = new Thread(getDataFromDB);
				t2.start();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

		};
		MenuItemCompat.setOnActionExpandListener(menu
				.findItem(R.id.menu_filter_people), onActionExpandListener);
		searchView.setOnQueryTextListener(queryTextListener);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	/**
	 * Adapter that reads rows from the enclosing fragment's speakers list and provides GroupFilter
	 * through getFilter, creating it only once.
	 */
	private class EfficientAdapter extends BaseAdapter implements Filterable {
		class ViewHolder {
			TextView name;
			ImageView icon;
			ViewSwitcher iconsViewSwitcher;
			GridLayout iconsGridLayout;
			TextView extra;

		}

		private LayoutInflater mInflater;
		/**
		 * Field initializers run when onAttach constructs the adapter, after super.onAttach, so
		 * getActivity and getContext are already available.
		 */
		private int dpLogoPadding = (int) Utils.convertDpToPixel(8,
				SpeakersListFragment.this.getActivity());
		/**
		 * Two-dp inner padding applied to every row icon, whichever image source is used.
		 */
		private int padding = (int) Utils.convertDpToPixel(2, getContext());

		public EfficientAdapter() {
		}

		/**
		 * Called on every attach, so rows are inflated by the current activity even though the
		 * adapter itself is retained.
		 */
		public void setLayoutInflater(LayoutInflater inf) {
			this.mInflater = inf;
		}

		@Override
		public Filter getFilter() {
			if (groupFilter == null)
				groupFilter = new GroupFilter();
			return groupFilter;
		}

		public int getCount() {
			if (speakers != null)
				return speakers.size();
			return 0;
		}

		/**
		 * Returns the position rather than a model; row data is read through the getContactInfo
		 * accessors instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * These accessors index speakers directly and throw for positions outside the current
		 * list.
		 */
		public int getContactInfoId(int position) {
			return speakers.get(position).getContactInfoID();
		}

		public String getContactInfoName(int position) {
			return speakers.get(position).getName();
		}

		public String getContactInfoFamilyName(int position) {
			return speakers.get(position).getFamilyName();
		}

		public String getContactInfoImageLocation(int position) {
			return speakers.get(position).getImageLocation();
		}

		public String getContactInfoEmail(int position) {
			return speakers.get(position).getEmail();
		}
		
		public String getOtherUniqueIdentifier(int position) {
			return speakers.get(position).getOtherUniqueIdentifier();
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.speakers_element_list,
						parent, false);
				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.speaker_name);
				holder.extra = (TextView) convertView
						.findViewById(R.id.person_extra);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.speaker_list_icon);
				holder.iconsViewSwitcher = (ViewSwitcher) convertView.findViewById(R.id.speaker_list_icon_container);
				holder.iconsGridLayout = (GridLayout) convertView.findViewById(R.id.speaker_list_icon_gridview);
				
				

				// Bind the data efficiently with the holder.

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
				// A recycled row may still have an image request pending from its earlier row;
				// cancelling it keeps that image from landing here.
				ImageLoader.getInstance().cancelDisplayTask(holder.icon);
			}
			try {
				PersonSearchModel psm = speakers.get(position);
				holder.name.setText(String.format("%s %s", psm.getName(), psm.getFamilyName()));
				String attendance = psm.getAttendeePictureLink();
				Drawable d = null;
				// Image priority: a local image loaded through MemoryAccess, then the remote
				// attendee picture through ImageLoader, else the placeholder at 25% opacity; d
				// stays null unless the local path is used.
				if (psm.getImageLocation() != null
						&& !psm.getImageLocation().isEmpty()) {
					d = MemoryAccess.getImage(psm.getImageLocation(),
							SpeakersListFragment.this.getActivity());
					holder.icon.setAlpha(1f);
					holder.icon.setPadding(padding, padding, padding, padding);
					holder.icon.setImageDrawable(d);
				} else if (attendance != null && !attendance.isEmpty()) {
					holder.icon.setAlpha(1f);
					holder.icon.setPadding(padding, padding, padding, padding);
					ImageLoader.getInstance().displayImage(attendance, holder.icon);
				} else {
					holder.icon.setAlpha(0.25f);
					holder.icon.setPadding(padding, padding, padding, padding);
					holder.icon.setImageResource(R.drawable.ic_attendee);
				}
				
				// Phone text may hold "<br />" separators; they are shown as commas on one line.
				if (psm.getPhone() != null && psm.getPhone().length() > 0) {
					holder.extra.setText(psm.getPhone().replaceAll("<br />",
							", "));
				} else {
					holder.extra.setText("");
				}
				
				// The row's model is stored on the switcher, so the click listener reads whichever
				// person the recycled row currently shows.
				holder.iconsViewSwitcher.setTag(psm);
				holder.iconsViewSwitcher.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Hiding the previous legend first keeps at most one legend on screen.
						if(infiniteCroutonRolesLegend!=null){
							Crouton.hide(infiniteCroutonRolesLegend);
							infiniteCroutonRolesLegend=null;
						}
						
						PersonSearchModel psm = (PersonSearchModel)v.getTag();
						
						if(psm.getPersonRoles() != null){
							try{
								View view = prepareCroutonRolesView(psm);
								final Crouton crouton = Crouton.make(getActivity(),view);
								infiniteCroutonRolesLegend = crouton;
								// Infinite duration: the legend stays until a list touch, its
								// close icon or the next legend hides it.
								Configuration conf = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
								crouton.setConfiguration(conf);
								crouton.show();
							}catch(Exception e){
								
							}
						}
						
						
					}
				});
				// Passing the local drawable and the attendee URL lets prepareIconsView choose
				// between the picture and the role cubes.
				prepareIconsView(holder.iconsViewSwitcher, holder.iconsGridLayout, psm, d, attendance);
				
			} catch (Exception e) {
				// A failure while binding is logged, and the row is returned with whatever was
				// already set.
				Log.e("SpeakersListFragment", "getView", e);
			}

			return convertView;

		}
		/**
		 * Maps an uppercase role initial to a colour; unknown or empty initials fall back to the
		 * first colour.
		 */
		private int selectBackgroundColor(Context context, String role){
			int res;
			switch(role){
			case "S": {res = ContextCompat.getColor(context,R.color.role_icon_bg_col1);};break;
			case "A": {res = ContextCompat.getColor(context,R.color.role_icon_bg_col2);};break;
			case "C": {res = ContextCompat.getColor(context,R.color.role_icon_bg_col3);};break;
			case "D": {res = ContextCompat.getColor(context,R.color.role_icon_bg_col4);};break;
			default: {res = ContextCompat.getColor(context, R.color.role_icon_bg_col1);}
			}
			return res;
		}
		
		/**
		 * Builds the legend: for each role a square with its uppercase first letter in the role
		 * colour, then a label with the text after that first letter; e.g. "Speaker" gives "S" on
		 * the first colour and "peaker".
		 */
		private View prepareCroutonRolesView(PersonSearchModel psm) throws NoPersonRolesException{
			
			// Thrown when the person has no roles; the only caller checks for non-null roles first
			// and ignores any exception.
			if(psm == null || psm.getPersonRoles()==null || psm.getPersonRoles().size()<=0)
				throw new NoPersonRolesException("There is no roles related with the contactinfo id: "+psm.getContactInfoID());
			
			View view = LayoutInflater.from(getContext()).inflate(R.layout.roles_legend_crouton, null);
			ImageView imgView = (ImageView)view.findViewById(R.id.close_iv);
			LinearLayout linLay = (LinearLayout)view.findViewById(R.id.roles_container_ll);
			
			imgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(infiniteCroutonRolesLegend!=null){
						Crouton.hide(infiniteCroutonRolesLegend);
						infiniteCroutonRolesLegend=null;
					}
				}
			});
			
			int rolesQuantity = psm.getPersonRoles().size();
			String [] rolesArray = new String[rolesQuantity];
			try{
			rolesArray = psm.getPersonRoles().toArray(new String[rolesQuantity]);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Initial squares are small-icon sized with a right gap of one eighth of that size;
			// labels wrap their text and are followed by a gap of one third.
			LinearLayout.LayoutParams rolesNameWithIcon = new LinearLayout.LayoutParams(personIconSmallSizePx, personIconSmallSizePx);
			rolesNameWithIcon.setMargins(0, 0, personIconSmallSizePx/8, 0);
			LinearLayout.LayoutParams rolesNameAsSingleView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, personIconSmallSizePx);
			rolesNameAsSingleView.setMargins(0, 0, personIconSmallSizePx/3, 0);
			Context ctx = getActivity().getApplicationContext();
				for(int i = 0; i<rolesQuantity;i++){
				String roleType = (rolesArray[i].length()>0)?rolesArray[i].substring(1):"";
				String roleInitial = ((rolesArray[i].length()>0)?rolesArray[i].substring(0, 1):"").toUpperCase();
				int textBackgroundColor = selectBackgroundColor(getActivity(),roleInitial);
				RobotoLightTextView roleIconView = new RobotoLightTextView(ctx);
				roleIconView.setGravity(Gravity.CENTER);
				roleIconView.setTextColor(Color.WHITE);
				roleIconView.setText(((rolesArray[i].length()>0)?rolesArray[i].substring(0, 1):"").toUpperCase());
				roleIconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizeSmallSp);
				roleIconView.setTypeface(null, Typeface.BOLD);
				roleIconView.setLayoutParams(rolesNameWithIcon);
				roleIconView.setBackgroundColor(textBackgroundColor);
				linLay.addView(roleIconView);
				RobotoLightTextView rolesTextView = new RobotoLightTextView(ctx);
				rolesTextView.setGravity(Gravity.CENTER);
				rolesTextView.setTextColor(Color.WHITE);
				rolesTextView.setText(roleType);
				rolesTextView.setBackgroundColor(0x00FFFFFF);
				rolesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizeSmallSp);
				rolesTextView.setTypeface(null, Typeface.BOLD);
				rolesTextView.setLayoutParams(rolesNameAsSingleView);
				linLay.addView(rolesTextView);
			}
			
			return view;
		}
		 /**
		  * The switcher holds the picture and the role grid. It is first moved off the ImageView,
		  * so the grid is current, and switched back when a picture source exists or the person
		  * has no roles.
		  */
		 private void prepareIconsView(ViewSwitcher container, GridLayout gridLayout, PersonSearchModel psm, Drawable drawable, String imageUrl){
				if(container.getCurrentView() instanceof ImageView)
				container.showNext();
				// Cubes are drawn only when there is neither a local drawable nor any attendee
				// URL; an empty URL still counts as present and leaves the picture side showing.
				if(drawable==null && imageUrl==null){
					// Clears cubes left over from whichever person this recycled row showed
					// before.
					gridLayout.removeAllViews();
					if(psm.getPersonRoles() != null && psm.getPersonRoles().size() > 0){
						FragmentActivity ctx = getActivity();
						if(ctx!=null){
							int rolesQuantity = psm.getPersonRoles().size();
							String [] rolesArray = new String[rolesQuantity];
							try{
								rolesArray = psm.getPersonRoles().toArray(new String[rolesQuantity]);
							}catch(Exception e){
								e.printStackTrace();
							}
							// at most four role cubes fit into the icon grid
							for (int i = 0; i < rolesQuantity && i < 4 ; i++) {
								
								RobotoLightTextView roleCube = new RobotoLightTextView(ctx);
								GridLayout.LayoutParams lparams2 = new GridLayout.LayoutParams();
								roleCube.setGravity(Gravity.CENTER);
								roleCube.setTextColor(Color.WHITE);
								// The cube shows the initial in its original case, while the
								// colour lookup uses the uppercase form.
								roleCube.setText( (rolesArray[i].length()>0)?rolesArray[i].substring(0, 1):"" );
								roleCube.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizeSmallSp);
								roleCube.setHeight(personIconSmallSizePx);
								roleCube.setWidth(personIconSmallSizePx);
								String roleInitial = ((rolesArray[i].length()>0)?rolesArray[i].substring(0, 1):"").toUpperCase();
								int textBackgroundColor = selectBackgroundColor(getActivity(),roleInitial);
								// Layout by role count. One: a single cube of large height and
								// width large plus marginOneDp, with extra-large text. Two: two
								// full-height cubes. Three: two small cubes over a third spanning
								// columns 0 to 1. Four or more: four small cubes, the last showing
								// "..." when there are more than four.
								switch(i){
								case 0: 
								{
									 roleCube.setBackgroundColor(textBackgroundColor);
									 if(rolesQuantity<3){
										 roleCube.setHeight(personIconLargeSizePx);
										 roleCube.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
									 }if(rolesQuantity<2){
										 roleCube.setWidth(personIconLargeSizePx+marginOneDp);
										 roleCube.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeExtraLargeSp);
									 }
								};break;
								case 1:
								{
									roleCube.setBackgroundColor(textBackgroundColor);
									
									if(rolesQuantity<3){
										 roleCube.setHeight(personIconLargeSizePx);
										 roleCube.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
									 }
								};break;
								case 2: 
								{
									roleCube.setBackgroundColor(textBackgroundColor);
									if(rolesQuantity<4){
										 lparams2.columnSpec = GridLayout.spec(0, 2);
										 roleCube.setWidth(personIconLargeSizePx+marginOneDp);
									 }
								};break;
								case 3:
								{
									roleCube.setBackgroundColor(textBackgroundColor);
									if(rolesQuantity>4)
										roleCube.setText("...");
								};break;
								}
								
								// Every cube gets half a margin on each side, so neighbours sit
								// marginOneDp apart. That is why widened cubes add marginOneDp:
								// two 24dp cubes plus their gap roughly match 48dp plus
								// marginOneDp.
								lparams2.setMargins(marginHalfDp, marginHalfDp, marginHalfDp, marginHalfDp);
								roleCube.setLayoutParams(lparams2);
								gridLayout.addView(roleCube);
							}
						}
					}else
						container.showNext();
					
				}else{
					container.showNext();
				}
		 }

	}
	
	/**
	 * Checked exception raised by prepareCroutonRolesView when a person has no roles to show.
	 */
	public static class NoPersonRolesException extends Exception{
		

		private static final long serialVersionUID = 6719519162869583293L;

		public NoPersonRolesException(String s){
			super(s);	
		}
		
		public NoPersonRolesException(Throwable e){
			super(e);
		}
		
		public NoPersonRolesException(String s, Throwable e){
			super(s, e);
		}
	}
	
	
	/**
	 * Hides the current roles legend, if any, and clears the field so it is not hidden twice.
	 */
	private void hideInfiniteCroutonRolesLegend(){
		if(infiniteCroutonRolesLegend!=null){
			Crouton.hide(infiniteCroutonRolesLegend);
			infiniteCroutonRolesLegend=null;
		}
	}
	
	
}
