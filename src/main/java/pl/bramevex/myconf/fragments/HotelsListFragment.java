package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueExtraInfoModel;

/**
 * Lists the current congress's hotels. Rows are read on a worker thread under the congress's read
 * lock, and the result is posted to activityUIHandler, which switches between progress bar, list
 * and empty text.
 */
public class HotelsListFragment extends SherlockFragmentActionTab {
	private final int SHOW_MAP_HANDLER = 2;
	private final String MSG_MAP = "mapurl";
	private final int DB_PREPARED_HANDLER = 1;
	private final int DB_NO_HOTELS = 3;
	private final String INFOTYPE = "hotel";
	/**
	 * Shared by every instance. When set, the next onResume reloads the hotels and clears it;
	 * onActivityCreated ignores it.
	 */
	public static boolean update = false;
	private ProgressBar prb;
	private ListView lv;
	private TextView emptyTextView;
	private ArrayList<VenueExtraInfoModel> hotels;
	private EfficientAdapter eAdapter;
	/**
	 * Handler that shows the loaded list, the empty text, or opens a link or map in an external application.
	 */
	private Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				// The adapter is attached only here, after hotels is set from the worker's result, so
				// the list is first bound to loaded data.
				hotels = (ArrayList<VenueExtraInfoModel>) msg.obj;
				lv.setAdapter(eAdapter);
				eAdapter.notifyDataSetChanged();
				emptyTextView.setVisibility(View.GONE);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);

				break;
			case SHOW_MAP_HANDLER:
				// Any failure here, such as no installed application handling the URI, is only
				// logged and the click does nothing.
				try {
					Bundle b = msg.getData();
					String urlString = b.getString(MSG_MAP);
					if (!urlString.startsWith("http://")
							&& !urlString.startsWith("https://"))
						urlString = "http://" + urlString;
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlString));
					startActivity(i);
				} catch (Exception e) {
					Log.e("HotelsListFragment",
							e.getMessage());
				}
				break;
			case DB_NO_HOTELS:// no hotels
				hotels = (ArrayList<VenueExtraInfoModel>) msg.obj;
				eAdapter.notifyDataSetChanged();
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Loads hotels from the database in a background thread.
	 */
	private Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			// A detached fragment has no activity; the load then stops and no message is posted,
			// so the view stays as it was.
			FragmentActivity ctx = getActivity();
			if (ctx == null)
				return;
			// The read lock for this congress name is held from opening the database until it is
			// closed, so a writer using the same lock cannot change the data mid-query.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton
					.getInstance(
							currentCongress.getCongressObject().getName())
					.readLock();
			readLock.lock();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,
					currentCongress.getCongressObject().getName());
			SQLiteDatabase sqliteDatabase = dbHelper.openDatabase();
			int locId = currentCongress.getCongressObject().getLocalId();
			ArrayList<VenueExtraInfoModel> loaded = VenueActivityProvider.getVenueExtraInfo(ctx, INFOTYPE,
					locId, sqliteDatabase);
			dbHelper.closeDatabase();
			readLock.unlock();
			Message msg = activityUIHandler.obtainMessage();
			// A null or empty result both show the empty text instead of the list.
			msg.obj = loaded;
			if (loaded != null && loaded.size() > 0)
				msg.what = DB_PREPARED_HANDLER;
			else
				msg.what = DB_NO_HOTELS;
			activityUIHandler.sendMessage(msg);
		}
	};

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of hotels in our array.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			if (hotels != null)
				return hotels.size();
			else
				return 0;
		}

		/**
		 * Since the data comes from an array, just returning the index is sufficient to get at the data. If we were using a more complex data structure, we
		 * would return whatever object represents one row in the list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// When convertView is not null, we can reuse it directly, there is no
			// need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.venue_extra_info_list_elem, parent,
						false);
			}
			TextView txvName = (TextView) convertView.findViewById(R.id.venu_extra_info_name);
			RobotoLightTextView descriptionTxv = (RobotoLightTextView) convertView
					.findViewById(R.id.venu_extra_info_description);
			ImageView linkTxv = (ImageView) convertView.findViewById(R.id.venu_extra_info_link);
			ImageView mapTxv = (ImageView) convertView.findViewById(R.id.venu_extra_info_map);

			VenueExtraInfoModel model = hotels.get(position);
			String description;
			txvName.setText(model.getName());
			description = model.getDescription();
			// Recycled rows keep old content, so an empty description is both hidden and cleared.
			if (description != null && description.length() > 0) {
				descriptionTxv.setText(Html.fromHtml(description));
				descriptionTxv.setVisibility(View.VISIBLE);
			} else {
				descriptionTxv.setVisibility(View.GONE);
				descriptionTxv.setText("");
			}
			// The URL is kept in the view's tag and the listener is replaced on every bind, so a
			// recycled row opens the link of the row it now shows.
			if (model.getLink() != null && model.getLink().length() > 0) {
				linkTxv.setVisibility(View.VISIBLE);
				linkTxv.setTag(model.getLink());
				linkTxv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = v.getTag().toString();
						if (!url.equals("")) {
							Message msg = activityUIHandler.obtainMessage();
							msg.what = SHOW_MAP_HANDLER;
							Bundle b = new Bundle();
							b.putString(MSG_MAP, url);
							msg.setData(b);
							activityUIHandler.sendMessage(msg);
						}
					}
				});
			} else {
				linkTxv.setVisibility(View.GONE);
			}
			// if location is valid pass to messages url in Tag.
			if (null != model.getMapUrl()) {
				// The map icon appears for any non-null map URL; an empty one is shown but its
				// click does nothing.
				mapTxv.setTag(model.getMapUrl());
				mapTxv.setFocusable(true);
				mapTxv.setVisibility(View.VISIBLE);
				// on click map image view.
				mapTxv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a tag, a toast says no map is available instead of opening
						// anything.
						if (null == v.getTag())
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						else {
							String url = v.getTag().toString();
							if (!url.equals("")) {
								Message msg = activityUIHandler.obtainMessage();
								msg.what = SHOW_MAP_HANDLER;
								Bundle b = new Bundle();
								b.putString(MSG_MAP, url);
								msg.setData(b);
								activityUIHandler.sendMessage(msg);
							}
						}
					}
				});
			} else {
				mapTxv.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.venue_hotels_view, container, false);
		lv = (ListView) v.findViewById(R.id.venuehotelslist);
		prb = (ProgressBar) v.findViewById(R.id.venue_hotels_progress_large);
		emptyTextView = (TextView) v.findViewById(R.id.venuehotelsemptytext);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		Log.e(HotelsListFragment.class.getName(), ": onCreateView");
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the database is blocked nothing is loaded here; only a later onResume with update
		// set starts a load.
		if (!isBlockDatabase())
			new Thread(getDataFromDB).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView, so the handler always has an adapter to attach.
		eAdapter = new EfficientAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared as the load starts, so one request triggers one reload.
		if (update && !isBlockDatabase()) {
			new Thread(getDataFromDB).start();
			update = false;
		}
	}
}
