/*
 * Shows the extra-info entries of one info type for the current congress venue as a list.
 * newInstance puts the type id and description into the arguments, and onCreate reads them back.
 * onCreateView inflates the list and progress bar, then starts a worker thread. The thread loads
 * the entries from the congress database while holding that congress's read lock, stores them in
 * otherParticular and posts DB_PREPARED_HANDLER. The Handler reacts by attaching the adapter and
 * swapping the progress bar for the list. Each row shows a name, an HTML description, and optional
 * link and map icons that open the URL in a browser.
 */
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

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueExtraInfoModel;

public class VenueOtherParticularFragment extends SherlockFragmentMy {

	private String infoType;
	private int infotypeId;
	private EfficientAdapter eAdapter;
	private ListView lv;
	private ArrayList<VenueExtraInfoModel> otherParticular;
	private ProgressBar prb;

	/**
	 * Message code posted by getDataFromDB once otherParticular has been assigned.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private Runnable getDataFromDB;
	private Handler activityUIHandler;

	/**
	 * Create a new instance of VenueOtherParticularFragment, providing the
	 * info type id and description as arguments.
	 */
	static VenueOtherParticularFragment newInstance(Integer infoType_id,
			String infoType) {
		VenueOtherParticularFragment f = new VenueOtherParticularFragment();

		Bundle args = new Bundle();
		// Keys are written only for non-null values, and onCreate checks containsKey, so a missing
		// id leaves infotypeId at 0.
		if (infoType_id != null)
			args.putInt("infotype_id", infoType_id);
		if (infoType != null)
			args.putString("infotype_description", infoType);

		f.setArguments(args);

		return f;
	}

	public VenueOtherParticularFragment() {
		// Built in the constructor but run on a new thread, so nothing in it may touch views;
		// results reach the UI only through activityUIHandler.
		getDataFromDB = new Runnable() {
			@Override
			public void run() {
				Context context = getActivity();
				// A fragment that is no longer attached loads nothing and posts no message, so its
				// progress bar is never replaced.
				if (context == null)
					return;
				Context ac = context.getApplicationContext();
				// Taking the read lock for this congress name lets loads run beside other readers,
				// but they wait while a writer holds the write lock of the same
				// ReentrantReadWriteLock.
				ReentrantReadWriteLock.ReadLock lock = LockMultiton
						.getInstance(currentCongress.getCongressObject()
								.getName()).readLock();
				lock.lock();
				DataBaseHelper db = DataBaseHelper.getInstance(ac,
						currentCongress.getCongressObject().getName());
				SQLiteDatabase db1 = db.openDatabase();

				int locId = currentCongress.getCongressObject()
						.getLocalId();
				otherParticular = VenueActivityProvider
						.getVenueOtherExtraInfo(ac, infotypeId, locId, db1);
				db.closeDatabase();
				lock.unlock();

				Message msg1;
				// The no-argument Handler is bound to the looper of the thread that ran the
				// constructor, so handleMessage runs there rather than on the loader thread.
				msg1 = activityUIHandler.obtainMessage();
				msg1.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(msg1);

			}
		};

		activityUIHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER:
					// The adapter is attached only here, after otherParticular is set, so the list
					// never asks for rows before data exists.
					lv.setAdapter(eAdapter);
					eAdapter.notifyDataSetChanged();
					prb.setVisibility(ProgressBar.GONE);
					lv.setVisibility(ListView.VISIBLE);
					break;
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.venue_other_particular_view,
				container, false);
		lv = (ListView) v.findViewById(R.id.venueotherparticularlist);
		prb = (ProgressBar) v.findViewById(R.id.venue_other_particular_progress_large);

		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		
		// Every view creation starts a fresh load, so a view rebuilt from the back stack queries
		// the database again.
		new Thread(getDataFromDB).start();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before onCreateView starts the loader, so eAdapter is non-null when the handler
		// uses it.
		eAdapter = new EfficientAdapter(getActivity());
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("infotype_description"))
				infoType = args.getString("infotype_description");
			if (args.containsKey("infotype_id"))
				infotypeId = args.getInt("infotype_id");
		}

	}

	private class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context cont;

		public EfficientAdapter(Context context) {
			cont = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// otherParticular stays null until loading finishes, and a null list counts as zero
			// rows.
			if (otherParticular != null)
				return otherParticular.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the index, not the model; callers must look the entry up in otherParticular
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.venue_extra_info_other_list_elem, parent,
						false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.venu_extra_info_name);
				holder.description = (TextView) convertView
						.findViewById(R.id.venu_extra_info_description);
				holder.link = (ImageView) convertView
						.findViewById(R.id.venu_extra_info_link);
				holder.map = (ImageView) convertView
						.findViewById(R.id.venu_extra_info_map);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VenueExtraInfoModel extraInfo = otherParticular.get(position);

			String empty = extraInfo.getName();
			String description = extraInfo.getDescription();
			if (empty != null) {
				holder.name.setText(empty.trim());
			}
			// A null description is set to "" so a recycled row does not keep the previous entry's
			// text.
			if (description != null) {
				holder.description.setText(Html.fromHtml(description.trim()));
			} else {
				holder.description.setText("");
			}
			// A null or empty link hides the icon. Otherwise the URL is stored in the icon's tag,
			// so the shared listener code opens the URL of the row it is bound to.
			if (extraInfo.getLink() == null
					|| extraInfo.getLink().length() <= 0) {
				holder.link.setVisibility(ImageView.GONE);
			} else {
				holder.link.setTag(extraInfo.getLink());
				holder.link.setVisibility(ImageView.VISIBLE);
				holder.link.setFocusable(true);
				holder.link.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							String url = v.getTag().toString();
							if (!url.startsWith("http://")
									&& !url.startsWith("https://"))
								url = "http://" + url;
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			// Only null hides the map icon; an empty string keeps it visible, but the click
			// handler then does nothing.
			if (extraInfo.getMapUrl() == null) {
				holder.map.setVisibility(ImageView.GONE);

			} else {
				holder.map.setTag(extraInfo.getMapUrl());
				holder.map.setFocusable(false);
				holder.map.setVisibility(ImageView.VISIBLE);
				holder.map.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (v.getTag() == null) {
							Toast.makeText(getActivity(),
									getString(R.string.no_map),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								String url = v.getTag().toString();
								if (!url.equals("")) {
									if (!url.startsWith("http://")
											&& !url.startsWith("https://"))
										url = "http://" + url;
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(url));
									startActivity(i);
								}
							} catch (Exception ex) {

							}
						}
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Caches the four child views of one row layout so getView can refill them without new
	 * lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView description;
		ImageView map;
		ImageView link;
	}
}
