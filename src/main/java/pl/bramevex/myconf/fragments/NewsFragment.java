/*
 * Shows a list of tweets for the current congress and reloads it on background tasks. The fragment
 * is retained across configuration changes, so the `tweets` and `sources` fields and the load
 * flags outlive each recreated view. `onActivityCreated` binds the adapter and starts one
 * `GetTwitterData` load. Later loads come from pull-to-refresh, a tap on the empty text,
 * `refreshResults` or the local-only `filterResults`. Each task reads the congress database under
 * a per-congress read lock and merges channel and hashtag tweets into one list ordered by the
 * reverse of `Tweet`'s natural order. On the UI thread it replaces `tweets`, switches between
 * progress, list and empty views, and passes `sources` to the host's right drawer.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.gson.model.twitter.Media;
import pl.bramevex.myconf.gson.model.twitter.Tweet;
import pl.bramevex.myconf.gson.model.twitter.TwitterMetadata;
import pl.bramevex.myconf.gson.model.twitter.TwitterUser;
import pl.bramevex.myconf.news.CustomTwitterProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class NewsFragment extends SherlockFragmentActionTab {

	/**
	 * The `Z` pattern letter parses numeric offsets, so a value such as "2014-05-12T10:30:00+0200"
	 * parses while a trailing "Z" letter does not.
	 */
	private final String TWITTER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private ListView lv;
	private TextView emptyText;
	private ProgressBar prb;
	private EfficientAdapter eNAdapter;
	private SwipeRefreshLayout mPullToRefreshLayout;

	private SimpleDateFormat sdf;

	/**
	 * Set in `GetTwitterData.onPreExecute` and cleared in its `onPostExecute`, so a view rebuilt
	 * mid-load keeps the progress bar instead of the empty text.
	 */
	private boolean isAsyncTaskRunning = false;
	/**
	 * Limits the automatic load in `onActivityCreated` to one per retained instance, so rotation
	 * rebuilds views without fetching again.
	 */
	private boolean isAfterAsyncTask = false;
	private final String[] XML_ESCAPE_CHARS = new String[] { "&amp;" };

	public static boolean update = false;
	/**
	 * Replaced only in `onPostExecute` on the UI thread, and the adapter reads this list directly,
	 * so `notifyDataSetChanged` must follow each assignment.
	 */
	private List<Tweet> tweets;
	/**
	 * Written by the tasks' `doInBackground` on a worker thread and read on the UI thread to fill
	 * the right drawer.
	 */
	private List<TwitterMetadata> sources;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.news_view, container, false);

		lv = (ListView) contentView.findViewById(R.id.newsexpandablelist);
		prb = (ProgressBar) contentView.findViewById(R.id.news_progress_large);
		emptyText = (TextView) contentView.findViewById(R.id.social_empty_view);
		mPullToRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.ptr_layout);
		AnimationManager.setAnimationOnObject(lv, 2, 100);
		return contentView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyText.setOnClickListener(onEmptyTextClickListener);
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetTwitterData().execute();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Keeping the instance means `tweets`, `sources`, `sdf` and the two flags survive the
		// activity being recreated; only the views are re-bound.
		setRetainInstance(true);
		// An English locale makes parsing independent of the device language.
		sdf = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.ENGLISH);
		sdf.setLenient(true);
	}


    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh adapter is needed because the list view is new after each view creation, while
		// the retained `tweets` is reused.
		eNAdapter = new EfficientAdapter(getActivity());
		lv.setAdapter(eNAdapter);
		FragmentActivity fragmentActivity = getActivity();

		if (fragmentActivity != null) {
			if (fragmentActivity instanceof NewsSherlockFragmentActivity && sources != null) {
				((NewsSherlockFragmentActivity) fragmentActivity).setupRightDrawer(sources);
			}
		}
		// Progress is shown first and then overridden: non-empty tweets show the list, and an
		// empty list with no task running shows the empty text. An empty list during a running
		// load leaves the progress bar.
		showProgress();

		if (tweets != null && tweets.size() > 0) {
			showList();
		}
		if ((tweets == null || tweets.size() == 0) && !isAsyncTaskRunning) {
			showTextOnListEmpty();
		}

		// When the database is blocked, no load starts here and `isAfterAsyncTask` stays false, so
		// the next `onActivityCreated` tries again.
		if (!isBlockDatabase() && !isAfterAsyncTask) {
			new GetTwitterData().execute();
			isAfterAsyncTask = true;

		}
	}

	private void showTextOnListEmpty() {

		prb.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		emptyText.setVisibility(View.VISIBLE);
	}

	private void showProgress() {

		prb.setVisibility(View.VISIBLE);
		lv.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	private void showList() {

		prb.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.social_menu, menu);
		MenuItem item = menu.findItem(R.id.social_menuitem_filter);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The cast requires the host to be `NewsSherlockFragmentActivity`; any other host
				// activity throws `ClassCastException` when the item is clicked.
				NewsSherlockFragmentActivity f = (NewsSherlockFragmentActivity) getActivity();
				if (f != null) {
					DrawerLayout dl = f.getMainDrawerLayout();
					RelativeLayout rs = f.getRightDrawerLayout();
					RelativeLayout ls = f.getLeftDrawerLayout();
					if (rs != null && dl != null) {
						// Toggles the right drawer, closing the left one first so both are never
						// open together.
						if (!dl.isDrawerOpen(rs)) {
							dl.closeDrawer(ls);
							dl.openDrawer(rs);
						}
						else {
							dl.closeDrawer(rs);
						}
					}
					// Consumes the click whenever a host exists, even if the drawer layouts are
					// missing.
					return true;
				}
				return false;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private OnClickListener onEmptyTextClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Skips while the database is blocked or a refresh is already spinning. The spinner is
			// started before `execute` so `onPreExecute` reads `isRefreshing` as true and the
			// provider is asked to refresh.
			if (!isBlockDatabase() && !mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshing(true);
				new GetTwitterData().execute();

			}
		}
	};

	/**
	 * Serves rows straight from the outer `tweets` field, so counts and items always reflect the
	 * latest list assigned in `onPostExecute`.
	 */
	private class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			if (tweets != null) {
				return tweets.size();
			}
			else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the tag, which avoids repeated
			// `findViewById` calls.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.social_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.social_screenname);
				holder.created_at = (TextView) convertView.findViewById(R.id.social_timestamp);
				holder.text = (TextView) convertView.findViewById(R.id.social_text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
				holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
				convertView.setTag(holder);

			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			Tweet tw = tweets.get(position);
			TwitterUser user = tw.getUser();
			// The name and avatar are set or cleared in every branch because a recycled row still
			// shows the previous tweet's values.
			if (user != null) {
				holder.name.setText(user.getDisplayname());
				if (user.getProfileImageUrl() != null) {
					holder.avatar.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(user.getProfileImageUrl(), holder.avatar);
				}
				else {
					holder.avatar.setVisibility(View.GONE);
				}
			}
			else {
				holder.name.setText(null);
				holder.avatar.setVisibility(View.GONE);
			}
			String tagAndContent = tw.getContent();
			// A retweet's text replaces the outer text only when it is non-empty; otherwise the
			// outer content is kept.
			Tweet tmpRetweet = tw.getRetweetedTweet();
			if (tmpRetweet != null) {
				if (tmpRetweet.getContent() != null && !tmpRetweet.getContent().isEmpty()) {
					tagAndContent = tmpRetweet.getContent();
				}
			}
			if (tagAndContent != null) {
				holder.text.setText(unescapeXML(tagAndContent));
			}
			// A null media list throws `NullPointerException` and an empty one throws
			// `IndexOutOfBoundsException`. Both hide the photo. On success the URL is stored in
			// the view's tag for `onPhotoClickListener`.
			try {
				String url = tw.getMedia().get(0).getPreviewUrl();
				ImageLoader.getInstance().displayImage(url, holder.photo);
				holder.photo.setTag(url);
				holder.photo.setVisibility(View.VISIBLE);
				holder.photo.setOnClickListener(onPhotoClickListener);
			}
			catch (NullPointerException e) {
				holder.photo.setVisibility(View.GONE);
			}
			catch (IndexOutOfBoundsException e2) {
				holder.photo.setVisibility(View.GONE);
			}
			try {
				// If parsing fails, the timestamp view shows the raw date string.
				Date date = sdf.parse(tw.getDate());
				if (date != null) {
					Utils.PrettyDate pdate = new Utils.PrettyDate(date);
					holder.created_at.setText(pdate.toString());
				}
				else {
					holder.created_at.setText(tw.getDate());
				}

			}
			catch (ParseException e) {
				System.out.println(tw.getDate());
				e.printStackTrace();
				holder.created_at.setText(tw.getDate());
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView created_at;
			TextView text;
			ImageView avatar;

			ImageView photo;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}

	/**
	 * Only "&amp;" is handled, in a single pass. "Tom &amp; Jerry" becomes "Tom & Jerry", and
	 * "&amp;amp;" becomes "&amp;", not "&". Null input returns null.
	 */
	private String unescapeXML(String contentText) {
		// `replaceAll` takes a regex, but "&amp;" has no metacharacters, so it matches literally.
		// `output` stays null when nothing matches, and the input is then returned unchanged.
		String output = null;
		if (contentText != null) {
			for (String escape : XML_ESCAPE_CHARS) {
				if (contentText.contains(escape)) {
					if (escape.equals("&amp;")) {
						output = contentText.replaceAll(escape, "&");
					}
				}
			}
		}

		if (output == null) {
			return contentText;
		}
		return output;
	}

	/**
	 * Loads tweets through the provider, passing whether a pull-to-refresh is in progress.
	 * `getActivity()` must be non-null when the task starts.
	 */
	private class GetTwitterData extends AsyncTask<Void, Void, List<Tweet>> {

		Context ctx;
		boolean isRefreshing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isAsyncTaskRunning = true;
			ctx = getActivity().getApplicationContext();
			// The full-screen progress bar is used only when the refresh layout is not on screen;
			// otherwise its own spinner indicates the load.
			if (!mPullToRefreshLayout.isShown()) {
				showProgress();
			}
			isRefreshing = mPullToRefreshLayout.isRefreshing();
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> all = new ArrayList<Tweet>();
			CustomTwitterProvider twitterProvider = CustomTwitterProvider.getInstance();
			// The read lock for this congress name is held from before the database opens until
			// after it closes, so all queries run under it.
			ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			readLock.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
			SQLiteDatabase dba = db.openDatabase();
			int id = currentCongress.getCongressObject().getLocalId();
			List<Tweet> listFromChannel = twitterProvider.fromChannel(ctx, id, dba, isRefreshing);
			List<Tweet> listFromHashtag = twitterProvider.fromHashtag(ctx, id, dba, isRefreshing);
			if (listFromChannel != null && listFromChannel.size() > 0) {
				all.addAll(listFromChannel);
			}
			if (listFromHashtag != null && listFromHashtag.size() > 0) {
				all.addAll(listFromHashtag);
			}

			// Channel and hashtag results can contain the same tweet, so the merged list is
			// de-duplicated before sorting.
			List<Tweet> result = CustomTwitterProvider.removeDuplicates(all);

			// Sorting and then reversing yields descending natural order: ascending [a, b, c]
			// becomes [c, b, a].
			Collections.sort(result);
			Collections.reverse(result);
			sources = twitterProvider.getMetadataLite(ctx, id, dba);
			db.closeDatabase();
			readLock.unlock();
			return result;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			mPullToRefreshLayout.setRefreshing(false);
			isAsyncTaskRunning = false;
			// An empty or null result keeps the old `tweets` in memory but hides it behind the
			// empty text.
			if (result != null && result.size() > 0) {
				tweets = result;
				showList();
				eNAdapter.notifyDataSetChanged();
			}
			else {
				showTextOnListEmpty();
			}
			FragmentActivity fragmentActivity = getActivity();

			if (fragmentActivity != null) {
				if (fragmentActivity instanceof NewsSherlockFragmentActivity && sources != null) {
					((NewsSherlockFragmentActivity) fragmentActivity).setupRightDrawer(sources);
				}
			}
		}
	}

	/**
	 * Rebuilds the list from locally stored tweets only, without de-duplication and without
	 * touching `isAsyncTaskRunning`.
	 */
	private class GetTwitterOfflineData extends AsyncTask<Void, Void, List<Tweet>> {

		Context ctx;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ctx = getActivity().getApplicationContext();
			showProgress();
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> all = new ArrayList<Tweet>();
			CustomTwitterProvider twitterProvider = CustomTwitterProvider.getInstance();
			ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			readLock.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
			SQLiteDatabase dba = db.openDatabase();
			int id = currentCongress.getCongressObject().getLocalId();
			List<Tweet> listFromChannel = twitterProvider.fromChannelOnlyLocal(ctx, id, dba);
			List<Tweet> listFromHashtag = twitterProvider.fromHashtagOnlyLocal(ctx, id, dba);
			if (listFromChannel != null) {
				all.addAll(listFromChannel);
			}

			if (listFromHashtag != null) {
				all.addAll(listFromHashtag);
			}

			Collections.sort(all);
			Collections.reverse(all);
			sources = twitterProvider.getMetadataLite(ctx, id, dba);
			db.closeDatabase();
			readLock.unlock();
			return all;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			mPullToRefreshLayout.setRefreshing(false);
			// Unlike `GetTwitterData`, an empty non-null result does replace `tweets`, and the
			// empty check below then shows the empty text. A null result keeps the previous list.
			if (result != null) {
				tweets = result;
				showList();
				eNAdapter.notifyDataSetChanged();
			}
			if (tweets == null || tweets.size() == 0) {
				showTextOnListEmpty();
			}
			FragmentActivity fragmentActivity = getActivity();

			if (fragmentActivity != null) {
				if (fragmentActivity instanceof NewsSherlockFragmentActivity && sources != null) {
					((NewsSherlockFragmentActivity) fragmentActivity).setupRightDrawer(sources);
				}
			}

		}
	}

	/**
	 * Reloads from local storage only, with no network refresh.
	 */
	public void filterResults() {
		new GetTwitterOfflineData().execute();
	}

	/**
	 * Starts a provider load without the empty-text guards, so `isRefreshing` follows the swipe
	 * layout's current spinner state.
	 */
	public void refreshResults() {
		new GetTwitterData().execute();
	}

	private OnClickListener onPhotoClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v != null && v.getTag() != null) {
				if (HttpConnector.isOnline(getActivity())) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String url = v.getTag().toString();
					intent.setDataAndType(Uri.parse(url), "image/*");
					try {
						startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						Log.e("NewsFragment", "No activity found for handling this situation");
					}

				}
			}
		}
	};

	public int dpToPx(int dp) {
		// Scales by horizontal physical dpi over the 160 baseline rather than by the display
		// density: with xdpi 320, 10 dp gives 10 × 2 = 20 px.
		float px = dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

}
