/*
 * Shows the details of one session and the list of its events. onCreateView starts a worker
 * thread, getDataFromDB, which holds a per-congress read lock and reads the session, its stream,
 * chairs, planner rights, events and per-event details from the congress database into fields. It
 * then posts DB_PREPARED_HANDLER to activityUIHandler on the UI thread, which sets up a player or
 * a link placeholder for the stream and attaches EfficientAdapter. The adapter draws row 0 as the
 * session header and every later row as an event or a block. The header's planner button moves sps
 * between ALLOWED and ADDED and can lead to onAddClick, which creates a calendar entry.
 */
package pl.bramevex.myconf.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.agenda.model.SimpleEventModel;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Hyperlink;
import pl.bramevex.myconf.common.InternalURLSpan;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.dialogs.AddToCalendarDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.RateDialog;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import pl.bramevex.myconf.planner.model.CalendarPlanner;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stats.AddNewLogTask;
import pl.bramevex.myconf.streaming.PlayerResolver;
import pl.bramevex.myconf.streaming.StreamBehaviour;
import pl.bramevex.myconf.streaming.model.StreamInfo;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class SessionEventListFragment extends SherlockFragmentMy implements RateDialog.RateDialogListener
    {
        /**
         * Bundle key for the first visible list row. onSaveInstanceState writes it and
         * onActivityCreated reads it back into lastIndex.
         */
        private static final String LAST_INDEX = "last_index";
	/**
	 * Bundle key for the container id that newInstance stores. When the key is absent, the default
	 * set in the constructor stays in use.
	 */
	private static final String ARG_DETAILS_CONTAINER_ID = "detail_id";
        /**
         * First visible list row, or -1 when none has been recorded. The scroll listener updates
         * it once scrolling stops, and the handler reselects this row after the data loads.
         */
        private int lastIndex;

	/**
	 * Planner state of the session. getDataFromDB sets DENIED when checkRightsToSession returns
	 * -1, ADDED when the session is already in the planner, and ALLOWED otherwise.
	 */
	public enum SessionPlannerState
	{
		ALLOWED, DENIED, ADDED
	};
	/**
	 * Written by the worker thread and read by the adapter. While it is null, getCount returns 0
	 * and no rows are drawn.
	 */
	private SessionModel sessionInfo;
	/**
	 * Chairs of the session, shown as clickable names in the header row.
	 */
	private List<PersonModel> sessionChairs;
	private StreamInfo stream;
	/**
	 * The rating button and stats views are taken from the most recently bound header row, so
	 * onRateDialogSubmitClick updates the header that is currently visible.
	 */
	private ImageButton rb;
	private LinearLayout rlStatsView;
	private TextView rlStatsNov, rlStatsRating;
	private EfficientAdapter eAdapter;
        /**
         * Details of each event, kept in the same order as eventsOfSession so both lists share an
         * index. It is created only when at least one event exists, so it can stay null.
         */
        private ArrayList<EventModel> eventsDetails;
	/**
	 * Event summaries of the session. Index i appears as list row i + 1, because row 0 is the
	 * header.
	 */
	private ArrayList<SimpleEventModel> eventsOfSession;
	private static final String TAG = "SessionEventListView";
	/**
	 * Current planner state. The header button label depends on it, and the planner click handler
	 * and RESPONSE_OK change it.
	 */
	private SessionPlannerState sps;
	/**
	 * onAddClick overwrites the two time strings with event-zone or localized values before it
	 * parses them.
	 */
	private String URL,sessionStartTime,sessionEndTime;
	// variable for responses from Database methods
	private static final int RESPONSE_OK = 0;
	/**
	 * Message codes matched by activityUIHandler. For RESPONSE_OK the message data must carry an
	 * "action" string.
	 */
	private static final int RESPONSE_BAD_CREDENTIALS = 1;
	private static final int RESPONSE_NOT_REGISTERED = 2;
	private static final int RESPONSE_SERVER_ERROR = 3;
	private static final int RESPONSE_DUPLICATE_ENTRY = 4;

	/**
	 * Sent by getDataFromDB once loading is done. Its value differs from the response codes 0 to 4
	 * and from TOAST, so each switch case stays distinct.
	 */
	private final int DB_PREPARED_HANDLER = 5;
        private final int TOAST = 6;

	/**
	 * True only when the database has a session_videostream table. Only then is the stream
	 * queried.
	 */
	private boolean isStreamingForSessionAvailable;

	private int sessionId;
	protected boolean spinnerInitialized;
	private ListView lv;
	private ProgressBar prb;
	/**
	 * PlayerResolver may return no player. In that case the handler shows the placeholder that
	 * opens the stream URL in another app.
	 */
	private WeakReference<ExoPlayer> player;
	private PlayerView playerView;
	private RelativeLayout playerPlaceholder;
	private Context activityCtx;
	/**
	 * Offset of the default time zone in milliseconds, taken at onCreate. timeLocalized adds it to
	 * UTC times. For example, a zone one hour ahead of UTC gives 3,600,000.
	 */
	private long offset;
	private int containerId;

	/**
	 * Parses session times in onAddClick into epoch milliseconds for the calendar entry.
	 */
	private DateFormat formatter;
	/**
	 * True when the tsession table has UTC columns. The header then uses the UTC times when the
	 * time zone preference is on.
	 */
	private boolean utcColumnSExist;
	/**
	 * Time zone preference, read once in onCreate. It is combined with the UTC column flags to
	 * choose local times.
	 */
	private Boolean preferenceTimezoneOn;

	/**
	 * Same as utcColumnSExist, but for the event table. It is used by the event and block rows.
	 */
	private boolean utcColumnEExist;

	/**
	 * Playback state restored from saved state. The handler applies it to a newly resolved player
	 * so playback resumes where it stopped.
	 */
	private boolean playWhenReady;
	private boolean shouldOpenFullScreen;
	private long seekTo;

	/**
	 * Sets the defaults: lastIndex -1 means no saved scroll, seekTo 0 means play from the start,
	 * and containerId falls back to the agenda days container.
	 */
	public SessionEventListFragment()
	{
		containerId = R.id.agenda_days_fragment;
                spinnerInitialized = true;
                utcColumnEExist = false;
                playWhenReady = false;
                shouldOpenFullScreen = false;
                lastIndex=-1;
                seekTo = 0;
		isStreamingForSessionAvailable = false;
	}

	/**
	 * Builds the fragment with its session id. A containerId of 0 means "not given", so the key is
	 * left out and the default container is used.
	 */
	public static SessionEventListFragment newInstance(int sesId, int containerId)
	{
		SessionEventListFragment f = new SessionEventListFragment();
		Bundle args = new Bundle();
		args.putInt("session_id", sesId);
		if (containerId != 0)
			args.putInt(ARG_DETAILS_CONTAINER_ID, containerId);
		f.setArguments(args);
		return f;
	}

        /**
         * Stops the player and swaps in an empty weak reference. Later calls to onPause or
         * onSaveInstanceState then find get() null and skip the player.
         */
        @Override
        public void onDestroyView()
            {
                if(player !=null){
                    if(player.get()!=null){
                        player.get().stop();
                        player = new WeakReference<ExoPlayer>(null);
                    }
                }

                super.onDestroyView();
            }

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Reads the arguments and caches the formatter, context, adapter, time zone offset and time
	 * zone preference before any view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		activityCtx = getActivity();
		eAdapter = new EfficientAdapter(getActivity());
		// The offset is taken for the current moment, so a daylight saving change later in the
		// session is not reflected.
		offset = TimeZone.getDefault().getOffset(new Date().getTime());
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

		// Without arguments, sessionId stays 0 and containerId keeps its default.
		Bundle args = getArguments();
		if (args != null && !args.isEmpty())
		{
			if (args.containsKey("session_id"))
			{
				sessionId = getArguments().getInt("session_id");
			}
			if (args.containsKey(ARG_DETAILS_CONTAINER_ID))
			{
				containerId = getArguments().getInt(ARG_DETAILS_CONTAINER_ID);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the layout and starts loading. The list gets its adapter only when the handler
		// receives DB_PREPARED_HANDLER.
		final View v = inflater.inflate(R.layout.session_events_view, container, false);
		setHasOptionsMenu(true);
		playerView = (PlayerView) v.findViewById(R.id.session_stream_player);
		playerView.setControllerAutoShow(true);
		playerPlaceholder = (RelativeLayout) v.findViewById(R.id.session_stream_placeholder);
		lv = (ListView) v.findViewById(R.id.sessioneventslist);
                // Records the first visible row only when scrolling goes idle, so lastIndex holds
                // where the user stopped rather than every position passed.
                lv.setOnScrollListener(new AbsListView.OnScrollListener()
                    {

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState)
                            {
                                if(scrollState == SCROLL_STATE_IDLE){
                                    lastIndex = listView.getFirstVisiblePosition();
                                }
                            }


			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                            {
                                
                            }
                    });
                ViewCompat.setNestedScrollingEnabled(lv, true);
		prb = (ProgressBar) v.findViewById(R.id.session_events_progress_large);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);

		// Database reads run on a plain new thread to keep them off the UI thread. The results
		// come back through activityUIHandler.
		new Thread(getDataFromDB).start();
		return v;
	}

        /**
         * Restores the playback flag and position saved by onSaveInstanceState, defaulting to not
         * playing and position 0.
         */
        @Override
        public void onViewStateRestored(Bundle savedInstanceState)
            {
                super.onViewStateRestored(savedInstanceState);
                if (savedInstanceState != null)
                {
                    playWhenReady = savedInstanceState.getBoolean("playWhenReady", false);
                    seekTo = savedInstanceState.getLong("seekTo", 0);
                }
            }

	/**
	 * Pauses playback and stores the content position in seekTo, so a newly resolved player can
	 * resume from the same point.
	 */
	@Override
	public void onPause()
	{
		if (player != null)
		{
			if (player.get() != null)
			{
				player.get().setPlayWhenReady(false);
				seekTo = player.get().getContentPosition();
			}
		}
		super.onPause();
	}

	/**
	 * Only delegates. The notes item does its work through the click listener set in
	 * onCreateOptionsMenu, which consumes the click first by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.event_menu_notes:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always shows the notes item. The chat item is shown only when the congress settings enable
	 * chat.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Context appCtx = getActivity().getApplicationContext();
		inflater.inflate(R.menu.event_menu, menu);
		MenuItem mi = menu.findItem(R.id.event_menu_notes);
		mi.setVisible(true);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Opens the notes screen for this session, marked with type "session" and the
				// session id.
				Intent n = new Intent(getContext(), NotesFragmentActivity.class);
				n.putExtra("type", "session");
				n.putExtra("id", sessionId);
				n.putExtra("fromDrawer", false);
				startActivity(n);
				return true;
			}
		});
		// show the chat menu item if chat is enabled for this congress
		AvailableCongresses conObj = this.currentCongress.getCongressObject();
		if (conObj.getAndP() != null)
			if (conObj.getAndP().containsKey("s_chat"))
				if (conObj.getAndP().get("s_chat").equalsIgnoreCase("true"))
				{
					MenuItem mi2 = menu.findItem(R.id.event_menu_chat);
					mi2.setVisible(true);
					mi2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{

						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							// Chat needs a connection. When offline, a long toast is shown
							// instead.
							if (HttpConnector.isOnline(getActivity().getApplicationContext()))
							{
								SharedPreferences chatCfg = LocalSettings.getChatConfig(getActivity()
										.getApplicationContext());
								String username = LocalSettings.getChatUserNickname(chatCfg);
                                                                String uuid = LocalSettings.getAppUUID(chatCfg);

								// With both a stored nickname and a UUID, the dialog is skipped
								// and the activity is called directly, but only if it implements
								// the nickname listener. Otherwise the nickname dialog is shown.
								if (username != null && uuid != null)
								{
									FragmentActivity activity = SessionEventListFragment.this.getActivity();
									if (activity != null)
									{
										if (activity instanceof ChatAccountDialogFragment.EditChatNicknameDialogListener)
										{
											((ChatAccountDialogFragment.EditChatNicknameDialogListener) activity).onFinishEditNickname(
													username, currentCongress.getCongressId(), "session",
													sessionId);
										}
									}
								}
								else
								{
									FragmentManager fm = getFragmentManager();
									ChatAccountDialogFragment editNameDialog2 = ChatAccountDialogFragment.newInstance(
											currentCongress.getCongressId(), "session", sessionId);
									editNameDialog2.show(fm, "fragment_chat_nickname");
								}

							}
							else
							{
								Toast.makeText(getActivity().getApplicationContext(), R.string.chat_requires_internet_connection, Toast.LENGTH_LONG).show();
							}

							return true;
						}
					});
				}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns true only when there is an active network that is connected or connecting. No active
	 * network gives false.
	 */
	private boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}



        /**
         * Loads everything the screen needs in one pass on a worker thread, then notifies the
         * handler. All reads share one database session opened and closed within this run.
         */
        private Runnable getDataFromDB = new Runnable()
            {
                @Override
                public void run()
                {
                    Context ctx = getActivity();
                    // The fragment may have been detached while the thread was starting. The run
                    // then ends without touching the database or the lock.
                    if (ctx == null)
                        return; // fragment was detached from activity
                    ctx = ctx.getApplicationContext();
                    // A read lock shared per congress name through LockMultiton. It is held from
                    // before the database opens until after it closes.
                    ReentrantReadWriteLock.ReadLock readLockVar = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();

                    readLockVar.lock();

                    DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject()
                            .getName());
                    SQLiteDatabase db = myDbHelper.openDatabase();
                    // The stream is queried only when the stream table exists, so stream stays
                    // null otherwise.
                    isStreamingForSessionAvailable = PlannerActivityProvider
                            .checkIfTableExists("session_videostream", ctx, db);
                    if (isStreamingForSessionAvailable)
                    {
                        stream = AgendaActivityProvider.getSessionStream(ctx, sessionId, db);
                    }
                    Log.i(TAG, "sess id "+sessionId);
                    sessionInfo = AgendaActivityProvider.getSessionInfo(ctx, sessionId, db);

                    // Converts each literal "<br />" in the short and long descriptions to a
                    // newline. The two null checks run separately, so a missing description is
                    // left as it is.
                    if (sessionInfo != null)
                    {
                        if(sessionInfo.getShortDescription() !=null){
                            sessionInfo.setShortDescription(sessionInfo.getShortDescription().replaceAll("<br />",
                                    "\n"));
                        }

                    }
                    if (sessionInfo != null)
                    {
                        if( sessionInfo.getLongDescription()!=null){
                            sessionInfo.setLongDescription(sessionInfo.getLongDescription().replaceAll("<br />",
                                    "\n"));
                        }

                    }

                    sessionChairs = AgendaActivityProvider.getChairs(ctx, sessionId, db);
                    // Tags crash reports with the session being viewed.
                    FirebaseCrashlytics.getInstance().setCustomKey("visited_session",sessionId);

                    final ArrayList<UserConference> uConfs = LocalSettings.readUserConferencesTEMP(ctx,currentCongress.getCongressId());
                    // If checkRightsToSession returns -1, the state is DENIED. Otherwise
                    // checkSessionInPlanner chooses ADDED when true and ALLOWED when false.
                    sps = PlannerActivityProvider.checkRightsToSession(ctx, sessionId, uConfs, db) != -1 ?
                            PlannerActivityProvider.checkSessionInPlanner(ctx, sessionId, currentCongress.getCongressId()) ? SessionPlannerState.ADDED : SessionPlannerState.ALLOWED : SessionPlannerState.DENIED;

                    eventsOfSession = AgendaActivityProvider.getEventsOfSession(ctx, sessionId, db);

                    // Fetches full details for each event in list order, so eventsDetails index i
                    // matches eventsOfSession index i.
                    if (eventsOfSession != null && eventsOfSession.size() > 0)
                    {
                        for (SimpleEventModel simpleEventInfo : eventsOfSession)
                        {
                            if(eventsDetails==null){
                                eventsDetails = new ArrayList<EventModel>(eventsOfSession.size());
                            }
                            eventsDetails.add(AgendaActivityProvider.getEventInfo2(ctx, simpleEventInfo.getEventId(), db));
                        }
                    }
                    // Records whether the session and event tables have UTC columns. The rows and
                    // onAddClick read these flags.
                    utcColumnSExist =AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(),db,"tsession");
                    utcColumnEExist =AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(),db,"event");
                    // Closes the database before releasing the lock, so no other writer can work
                    // while reads are still open.
                    myDbHelper.closeDatabase();
                    readLockVar.unlock();
                    // Hands control to the UI thread, where all view work happens.
                    Message msg = activityUIHandler.obtainMessage();
                    msg.what = DB_PREPARED_HANDLER;
                    activityUIHandler.sendMessage(msg);

                }
            };

        /**
         * Created with the no-argument constructor, so it runs on the looper of the thread that
         * builds the fragment. It applies loaded data and responses to the views.
         */
        private Handler activityUIHandler = new Handler(){
                @Override
		public void handleMessage(android.os.Message msg)
                    {
                        Bundle data;
                        String action;
                        boolean result;
                        // Ignores messages that arrive after the fragment has left its activity,
                        // because the views and resources need a context.
                        if (getActivity() == null)
                            return;
                        switch (msg.what)
                        {

                        case DB_PREPARED_HANDLER:
                            // A stream exists. A resolved player goes into the player view; if
                            // none can be resolved, the placeholder is shown and opens the stream
                            // URL.
                            if (stream!= null)
                            {
                                player = new WeakReference<ExoPlayer>(PlayerResolver.get(getContext(),stream));
                                if (player.get() == null)
                                {
                                    playerPlaceholder.setVisibility(View.VISIBLE);
                                    playerView.setVisibility(View.GONE);
                                    // The placeholder hands the stream URL to any app that can
                                    // view it. If no app can, a toast asks the user to install a
                                    // browser.
                                    playerPlaceholder.setOnClickListener(new View.OnClickListener()
                                    {

					@Override
					public void onClick(View clickedView)
					{
                                            try
                                                {
                                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(stream.getStreamUrl()));
                                                    startActivity(i);
                                                }
                                            catch (ActivityNotFoundException e)
                                                {
                                                    Toast.makeText(getContext(), "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                                                    e.printStackTrace();
                                                }
					}
                                    });
                                }
                                else
                                {
                                    if (player.get() != null)
                                    {
                                        // Applies the saved position and play flag before
                                        // attaching the player, so playback continues from the
                                        // stored state.
                                        player.get().seekTo(seekTo);
                                        player.get().setPlayWhenReady(playWhenReady);
                                        playerView.setPlayer(player.get());
                                        playerPlaceholder.setVisibility(View.GONE);
                                        playerView.setVisibility(View.VISIBLE);
					
                                    }
                                }

                            }
                            else
                            {
                                // Without a stream, both the player and the placeholder are
                                // hidden.
                                playerPlaceholder.setVisibility(View.GONE);
                                playerView.setVisibility(View.GONE);
                            }

                            // Sets the adapter after the data fields are filled, then refreshes so
                            // getCount sees the loaded lists.
                            lv.setAdapter(eAdapter);
                            eAdapter.notifyDataSetChanged();
                            // Reselects the remembered row when it is within the row count. For
                            // example, lastIndex 3 with 5 rows selects row 3, and -1 skips this
                            // step.
                            if (
                                lastIndex >= 0
                                    &&
                                eAdapter
                                    .getCount() >=lastIndex){
                                lv.setSelection(lastIndex);
                            }

                            lv.setOnItemClickListener(lvOnEventItemClick);
                            prb.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                            // For a native stream in landscape, the player fills its parent and
                            // the list is hidden. In every other case the list is visible.
                            if (stream != null )
                            if (stream.getStreamBehaviour() == StreamBehaviour.NATIVE)
                            {
                                if (getActivity() != null)
				{
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						playerView.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						lv.setVisibility(View.GONE);
					}
					else
					{
						lv.setVisibility(View.VISIBLE);
						
					}
				}
                                
                            }else{
                                   lv.setVisibility(View.VISIBLE);
                                
                            }
                            break;
                        case RESPONSE_DUPLICATE_ENTRY:
                            Toast.makeText(getActivity(), "You have scheduled this conference earlier.",
                                Toast.LENGTH_SHORT).show();
                            break;
                        case RESPONSE_BAD_CREDENTIALS:
                            Toast.makeText(getActivity(), "Fill out credentials form in application settings"
                                + "or incorrect credentials was entered.", Toast.LENGTH_SHORT)
                                .show();
                            break;
                        case RESPONSE_SERVER_ERROR:
                            Toast.makeText(getActivity(), "Please try again, server connection error!",
                                Toast.LENGTH_SHORT).show();
                        case RESPONSE_NOT_REGISTERED:
                            Toast.makeText(getActivity(), "You are not registered for this conference.\n"
                                    + "You cannot add to planner.", Toast.LENGTH_SHORT).show();
                            break;
                        // Handles a finished planner change. "add" or "delete" in the message data
                        // decides the call, sps changes only on success, and the refresh redraws
                        // the button label.
                        case RESPONSE_OK:
                            data = msg.getData();
                            action = data.getString("action");
                            if (action.equals("add"))
                            {
                                result = PlannerActivityProvider.addToMyAgendaSessions(currentCongress.getCongressId(), sessionId, activityCtx);
                                if (result)
                                    sps = SessionPlannerState.ADDED;
                            }
                            else if (action.equals("delete"))
                            {
                                result = PlannerActivityProvider.deleteFromMyAgendaSessions(currentCongress.getCongressId(), sessionId, activityCtx);
                                if (result)
                                    sps = SessionPlannerState.ALLOWED;
                            }
                            eAdapter.notifyDataSetChanged();
                            break;
                        // Shows the offline mode message.
                        case TOAST:
                            Toast.makeText(getActivity(), getString(R.string.session_event_list_view_offline_mode),Toast.LENGTH_SHORT).show();
                            break;
			}
                }
            };

        /**
         * Returns this fragment to code inside anonymous listeners, where this means the listener.
         * The planner click uses it to open the calendar dialog.
         */
        public SessionEventListFragment getMySelf(){
            return this;
        }

	/**
	 * Feeds the list: row 0 is the session header and rows 1 to n show eventsOfSession in order.
	 * It reads the fragment fields filled by getDataFromDB.
	 */
	private class EfficientAdapter extends BaseAdapter
	{
		/**
		 * Three row layouts. getViewTypeCount must report all three so the ListView recycles each
		 * layout only for rows of the same type.
		 */
		private static final int TYPE_SESSION = 0;
		private static final int TYPE_EVENT = 1;
		private static final int TYPE_BLOCK = 2;
		private static final int TYPE_COUNT = TYPE_BLOCK + 1;
		private LayoutInflater mInflater;
		/**
		 * Whether the header shows the long description. The more/less button flips it, and each
		 * new bind of the header reads it, so the state survives recycling.
		 */
		boolean isMoreVisible = false;

		public EfficientAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Returns 0 with no session, 1 with only the header, and otherwise the number of events
		 * plus 1. For example, 4 events give 5 rows.
		 */
		public int getCount()
		{
			if (sessionInfo == null)
				return 0;
			if (eventsOfSession == null)
				return 1; // just info about session
			return eventsOfSession.size() + 1; // info about session + events
		}

		/**
		 * The item is just its position. The event id is looked up through getItemEventId instead.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}

		/**
		 * Maps a list row to its event id. Position must be at least 1: row 1 reads event index 0.
		 */
		public int getItemEventId(int position)
		{
			return eventsOfSession.get(position - 1).getEventId();
		}

		/**
		 * Row 0 is the header. An event with a rating above 1 is drawn as a block row, so rating 2
		 * gives TYPE_BLOCK and rating 1 gives TYPE_EVENT.
		 */
		public int getItemViewType(int position)
		{
			int type;
			if (position > 0)
			{
				if (eventsOfSession.get(position - 1).getRating() > 1)
				{
					type = TYPE_BLOCK;
				}
				else
				{
					type = TYPE_EVENT;
				}
			}
			else
			{
				type = TYPE_SESSION;
			}
			return type;
		}

		/**
		 * Dispatches on the row type. The ListView passes a recycled view only of the same type,
		 * so each builder can reuse convertView as it is.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{

			int type = getItemViewType(position);
			View retView = null;
			switch (type)
			{
			case TYPE_SESSION:
			{
				retView = getSessionInfoElementView(convertView);
				break;
			}
			case TYPE_EVENT:
			{
				retView = getSessionEventElementView(position, convertView);
				break;
			}
			case TYPE_BLOCK:
			{
				retView = getSessionBlockElementView(position, convertView);
				break;
			}
			}
			return retView;
		}

		/**
		 * A string of only whitespace counts as blank as well as null.
		 */
		private boolean isNullOrBlank(String s)
                    {
                        return (s == null || s.trim().equals("")) ? true : false;
                    }


		/**
		 * Parses the "yyyy-MM-dd" part of a time string and reformats it as abbreviated weekday,
		 * abbreviated month and day number in the default locale.
		 */
		public String convertToNicerDate(String date)
		{
			Date d = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try
			{
				d = format.parse(date);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			DateFormat nicerDate = new SimpleDateFormat("EEE, MMM d");
			return nicerDate.format(d);
		}

		/**
		 * Binds the header row: name, time range, chairs, location, abstract with the more/less
		 * toggle, rating stats and planner button. It rebuilds every part on each bind because
		 * convertView may be a recycled header.
		 */
		private View getSessionInfoElementView(View convertView)
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.session_info_list_elem, null);
			}

			final TextView absLabel = (TextView) convertView.findViewById(R.id.session_info_abstract_label);
			RobotoTextView resName = (RobotoTextView) convertView.findViewById(R.id.session_info_name);
			// Each bind reassigns the rating button and stats fields, so the fragment always
			// points at the visible header.
			rb = (ImageButton) convertView.findViewById(R.id.session_info_rate_button);
			RobotoTextView resStartDate = (RobotoTextView) convertView.findViewById(R.id.session_info_start_date);
			RobotoTextView resEndDate = (RobotoTextView) convertView.findViewById(R.id.session_info_end_date);
			RobotoTextView resChair = (RobotoTextView) convertView.findViewById(R.id.session_info_chairs);
                     
			RobotoTextView resChairTitle = (RobotoTextView) convertView.findViewById(R.id.session_info_chairs_title);
                        
			RobotoTextView resPlace = (RobotoTextView) convertView.findViewById(R.id.session_info_place);
			WebViewFormatted resAbstract = (WebViewFormatted) convertView.findViewById(R.id.session_info_abstract);

			// The abstract view carries its label as a tag, and the more/less button carries the
			// abstract view. The click handler reaches both through these tags.
			resAbstract.setTag(absLabel);
			WebViewFormatted resDescription = (WebViewFormatted) convertView.findViewById(R.id.session_info_description);
			rlStatsView = (LinearLayout) convertView.findViewById(R.id.session_info_stats_view);
			rlStatsNov = (TextView) convertView.findViewById(R.id.session_info_stats_nov);
			rlStatsRating = (TextView) convertView.findViewById(R.id.session_info_stats_rate);
			resAbstract.setTag(absLabel);
			LinearLayout moreLayout = (LinearLayout) convertView.findViewById(R.id.session_info_more_view);
			final Button resMoreless = (Button) convertView.findViewById(R.id.session_info_moreless);
			resMoreless.setTag(resAbstract);
			final Button resAddDelFromPlanerButton = (Button) convertView.findViewById(R.id.session_info_add_del_planner);
			// The same planner listener serves every header bind. It reads sps at click time.
			resAddDelFromPlanerButton.setOnClickListener(addRemFromPlannerClick);

			// The button label and icon follow sps. DENIED also disables the button, so its click
			// does nothing.
			switch (sps)
			{
			case DENIED:
			{
				resAddDelFromPlanerButton.setText(getString(R.string.session_event_list_view_not_registered));
				resAddDelFromPlanerButton.setEnabled(false);
				break;
			}
			case ALLOWED:
			{
				resAddDelFromPlanerButton.setText(getString(R.string.session_event_list_view_add_to_planner));
				resAddDelFromPlanerButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.add_to_planer), null, null, null);
				break;
			}
			case ADDED:
			{
				resAddDelFromPlanerButton.setText(getString(R.string.session_event_list_view_del_from_planner));
				resAddDelFromPlanerButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.del_from_planer), null, null, null);
				break;
			}
			}
                        // The more/less button is hidden when there is no long description or when
                        // it equals the short one, because toggling would change nothing.
                        if(sessionInfo.getLongDescription() ==null || 
                                sessionInfo.getLongDescription().length()==0){
                            resMoreless.setEnabled(false);
                            resMoreless.setVisibility(View.GONE);
                        }else if (
                                sessionInfo.getShortDescription()!=null
                                    && sessionInfo.getLongDescription()!=null
                                    &&
                                sessionInfo.getShortDescription()
                                    .equals(sessionInfo.getLongDescription())){

                            resMoreless.setEnabled(false);
                            resMoreless.setVisibility(View.GONE);
                        }else{
                            resMoreless.setFocusable(true);
                            resMoreless.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                        {
                                            if (v.getTag() instanceof WebViewFormatted)
                                            {
                                                // Flips isMoreVisible first, so the branch below
                                                // shows the state just chosen.
                                                isMoreVisible ^= true;
                                                final WebViewFormatted tmp = (WebViewFormatted) v.getTag();
                                                if (isMoreVisible)
                                                {
                                                    final String sessionDescription = sessionInfo.getLongDescription();			
                                                    tmp.setPureHTMLContent(sessionDescription);
                                                    ((Button) v).setText(getString(R.string.session_event_list_view_less_button));
                                                    ((TextView) tmp.getTag()).setVisibility(View.VISIBLE);                                                          
                                                }
                                                else
                                                {
                                                    final String sessionAbstract = sessionInfo.getShortDescription();
                                                    if (sessionAbstract != null && sessionAbstract.length()>0)
                                                    {
                                                        tmp.setPureHTMLContent(sessionAbstract.trim());
                                                        ((TextView) tmp.getTag()).setVisibility(View.VISIBLE);
                                                    }
                                                    else
                                                    {
                                                        tmp.setPureHTMLContent("");
                                                        ((TextView) tmp.getTag()).setVisibility(View.GONE);
                                                    }
				
                                                    ((Button) v).setText(getString(R.string.session_event_list_view_more_button));

                                                    // After collapsing, it waits 200 ms before scrolling
                                                    // back to the top, which gives the shorter content
                                                    // time to lay out.
                                                    new Handler().postDelayed(new Runnable()
                                                        {

                                                            @Override
                                                            public void run()
                                                                {
                                                                    lv.smoothScrollToPosition(0);
                                                                }
                                                        }, 200);
                                                }

                                                // cheap trick to render content
                                                tmp.setVisibility(View.GONE);
                                                tmp.setVisibility(View.VISIBLE);
                                            }

                                        }
                                });
                        }

			// Defaults to the session's own time strings. Localized UTC times replace them only
			// when the table has UTC columns and the preference is on.
			String resStartTime = sessionInfo.getStartTime();
			String resEndTime = sessionInfo.getEndTime();

			if (utcColumnSExist && preferenceTimezoneOn)
			{
				resStartTime = timeLocalized(sessionInfo.getStartTimeUTC(), offset);
				resEndTime = timeLocalized(sessionInfo.getEndTimeUTC(), offset);
			}

			final String sesLocaltion = sessionInfo.getLocation();
            
			if (!isNullOrBlank(resStartTime))
			{
				// Setting session start and end time
				String date = resStartTime.substring(0, resStartTime.lastIndexOf(' '));
				// The clock runs from the last space to one character before the end, then is cut
				// at the last colon. For example, " 09:30:00" becomes " 09:30:0" and then "
				// 09:30".
				String clock = resStartTime.substring(resStartTime.lastIndexOf(' '), resStartTime.length() - 1);
				resStartDate.setText(Html.fromHtml(convertToNicerDate(date) + ", <b>"
						+ clock.substring(0, clock.lastIndexOf(":")) + "</b> -"));
				resStartDate.setVisibility(View.VISIBLE);
			}
			if (!isNullOrBlank(resEndTime))
			{
				// Same clock extraction as for the start. The end shows only the time, not the
				// date.
				String clock = resEndTime.substring(resEndTime.lastIndexOf(' '), resEndTime.length() - 1);
				resEndDate.setText(Html.fromHtml("<b>" + clock.substring(0, clock.lastIndexOf(":")) + "</b>"));
				resEndDate.setVisibility(View.VISIBLE);
			}

                        ArrayList<Hyperlink> linkList = null;

			// Turns each chair into a clickable span that carries the person id. Names that trim
			// to empty are not added to the list.
			if (sessionChairs != null)
			{

				linkList = new ArrayList<Hyperlink>();

				for (PersonModel fp : sessionChairs)
				{
					String authorName = fp.getName() + " " + fp.getLastName();
					if (authorName == null || authorName.length() == 0)
						continue;
                                        Hyperlink sLink = new Hyperlink();
					sLink.textSpan = authorName.trim();
					sLink.span = new InternalURLSpan(fp.getId(), (SherlockFragmentActivityMy) getActivity(),
							sLink.textSpan.toString());
					sLink.start = 0;
					sLink.end = sLink.textSpan.length();

					SpannableString ss = new SpannableString(sLink.textSpan);
					ss.setSpan(sLink.span, sLink.start, sLink.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (sLink.textSpan.length() > 0)
						linkList.add(sLink);
				}
			}

                        // Joins the chair spans with ", " into one text. LinkMovementMethod makes
                        // the spans respond to taps. The title and names are shown whenever a
                        // chairs list was loaded.
                        if (linkList != null)
				{
					SpannableString ssResult = null;
					for (Hyperlink h : linkList)
					{
						SpannableString currentSpan = new SpannableString(h.textSpan);
						currentSpan.setSpan(h.span, h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (ssResult == null)
						{
							ssResult = new SpannableString(currentSpan);
						}
						else
						{
							ssResult = new SpannableString(TextUtils.concat(ssResult, ", ", currentSpan));
						}
					}
                                        resChair.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                                        resChair.setText(ssResult);
					resChair.setMovementMethod(LinkMovementMethod.getInstance());
                                        resChairTitle.setVisibility(View.VISIBLE);
                                        resChair.setVisibility(View.VISIBLE);
                                }
                        
			// Location is shown only when it is not blank, in bold after the location label.
			if (!isNullOrBlank(sesLocaltion))
			{
				// Setting place
				resPlace.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>" + sesLocaltion + "</b>"));
				resPlace.setVisibility(View.VISIBLE);
			}

			final String sessionName = sessionInfo.getSessionName();
			if (sessionName != null && sessionName.length() >0)
			{
				resName.setVisibility(View.VISIBLE);
				resName.setText(sessionInfo.getSessionName().trim());
			}

			// With session ratings on, a user who has voted sees the stats, or "Thank you!" and
			// "Voted" when ratings are hidden. A user who has not voted gets the rate button
			// instead.
			if (Ratings.forSessions)
			{
				RateStatModel model = Ratings.getSessionRate(getActivity(), currentCongress.getCongressId(),
						sessionId);
				if (Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), sessionId, Ratings.SESSION)
						&& model != null)
				{
					if (Ratings.isRatingsHidden(getActivity(), currentCongress))
					{
						rlStatsNov.setText("Thank you!");
						rlStatsRating.setText("Voted");
					}
					else
					{
						rlStatsNov.setText(String.valueOf(model.getNov()));
						rlStatsRating.setText(String.format("%1$.2f", model.getAvg()));
					}
					rlStatsView.setVisibility(View.VISIBLE);
				}
				else if (!Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), sessionId, Ratings.SESSION))
				{
					rb.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{

							// Rating needs a connection. When offline, only a short toast is
							// shown.
							if (!HttpConnector.isOnline(getActivity().getApplicationContext()))
							{
								Toast.makeText(getActivity().getApplicationContext(),
										getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
								return;
							}
							RateDialog dialog = RateDialog.newInstance(sessionId, Ratings.SESSION,
									currentCongress.getCongressId());
							// Shown through the child fragment manager. On submit,
							// onRateDialogSubmitClick on this fragment updates the stats.
							dialog.show(getChildFragmentManager(), "rateDialog");
						}
					});
					rlStatsView.setVisibility(View.GONE);
					rb.setVisibility(View.VISIBLE);
				}

			}
			// Reapplies the current more/less state on every bind, so a recycled or redrawn header
			// keeps what the user chose.
			if (isMoreVisible)
                        {					
				absLabel.setVisibility(View.VISIBLE);				
                                resAbstract.setVisibility(View.VISIBLE);
				final String sessionDescription = sessionInfo.getLongDescription();
				resAbstract.setPureHTMLContent(sessionDescription);
				resMoreless.setText(getString(R.string.session_event_list_view_less_button));
			}
			else
			{
				final String sesisonAbstract = sessionInfo.getShortDescription();
				if (sesisonAbstract != null && sesisonAbstract.length()>0)
				{
					absLabel.setVisibility(View.VISIBLE);
                                        resAbstract.setVisibility(View.VISIBLE);
					resAbstract.setPureHTMLContent(sesisonAbstract.trim());
				}
				else
				{
					absLabel.setVisibility(View.GONE);
                                        resAbstract.setVisibility(View.GONE);
					resAbstract.setPureHTMLContent("");
				}

				resMoreless.setText(getString(R.string.session_event_list_view_more_button));
			}

			// The separate description view always gets the long description, whatever the toggle
			// state.
			final String sessionDescription = sessionInfo.getLongDescription();
			resDescription.setPureHTMLContent(sessionDescription);

			return convertView;
		}

		/**
		 * Binds an event row: a time label, the title, a stream icon, and speakers and authors
		 * when congress settings allow them. eventIndex is the row position minus one.
		 */
		private View getSessionEventElementView(int position, View convertView)
		{
			final int eventIndex = position - 1;
			SimpleEventModel event = eventsOfSession.get(eventIndex);
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.session_event_list_elem, null);
			}

			TextView resTime = (TextView) convertView.findViewById(R.id.session_event_start_time);
			RobotoTextView resTitle = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_title);
			RobotoTextView resAuthors = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_authors);
			RobotoTextView resSpeakers = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_speakers);
			LinearLayout authorsContainer = (LinearLayout) convertView.findViewById(R.id.session_event_elem_authors_container);
			LinearLayout speakersContainer = (LinearLayout) convertView.findViewById(R.id.session_event_elem_speakers_container);
			ImageView streamAvailable = (ImageView) convertView.findViewById(R.id.session_event_elem_stream_available);

			String startTime = event.getStartTime();
			String endTime = event.getEndTime();
			String timeLabel = "";
			if (startTime != null && startTime.length() > 0)
			{
				if (utcColumnEExist && preferenceTimezoneOn)
				{
					startTime = timeLocalized(event.getStartTimeUTC(), offset);
				}
				// Takes the text after the first space up to the last colon. For example, a time
				// ending in " 09:30:00" becomes "09:30", with the end time added on a second line.
				timeLabel = "" + startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
				if (endTime != null)
				{
					if (utcColumnEExist && preferenceTimezoneOn)
					{
						endTime = timeLocalized(event.getEndTimeUTC(), offset);
					}
					timeLabel = timeLabel + "\n" + endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
				}
			}

			if (currentCongress != null)
			{
				AvailableCongresses conObj = currentCongress.getCongressObject();
				// A missing setting map or key counts as false. A present value is parsed with
				// Boolean.parseBoolean, so only "true" in any case turns it on.
				boolean showSpeakers = conObj.getAndP() != null
						&& conObj.getAndP().containsKey("presentationSpeakersInSession")
						? Boolean.parseBoolean(conObj.getAndP().get("presentationSpeakersInSession"))
						: false;
				boolean showAuthors = conObj.getAndP() != null
						&& conObj.getAndP().containsKey("presentationAuthorsInSession")
						? Boolean.parseBoolean(conObj.getAndP().get("presentationAuthorsInSession"))
						: false;

				// Shows the stream icon when the matching event details report a stream.
				if (eventsDetails != null && eventsDetails.get(eventIndex) != null)
				{
					if (eventsDetails.get(eventIndex).hasStream())
					{
						streamAvailable.setVisibility(View.VISIBLE);
					}
					else
					{
						streamAvailable.setVisibility(View.GONE);
					}
				}

				// The size check keeps eventIndex inside eventsDetails before the speakers and
				// authors are read.
				if (eventsDetails != null && eventsDetails.size() > eventIndex)
				{
					StringBuilder speakers = new StringBuilder();
					StringBuilder authors = new StringBuilder();
					EventModel details = eventsDetails.get(eventIndex);
					if (showSpeakers && details != null && details.getEventSpeakers() != null
							&& details.getEventSpeakers().size() > 0)
					{
						for (PersonModel person : details.getEventSpeakers())
						{
							speakers.append(person.getName());
							speakers.append(" ");
							speakers.append(person.getLastName());
							speakers.append(", ");
						}
						// drop the trailing separator
						speakers.setLength(speakers.length() - 2);
						resSpeakers.setText(speakers.toString());
						speakersContainer.setVisibility(View.VISIBLE);
					}
					else
					{
						speakersContainer.setVisibility(View.GONE);
					}

					if (showAuthors && details != null && details.getEventAuthors() != null
							&& details.getEventAuthors().size() > 0)
					{
						for (PersonModel person : details.getEventAuthors())
						{
							authors.append(person.getName());
							authors.append(" ");
							authors.append(person.getLastName());
							authors.append(", ");
						}
						// Drops the trailing ", " that the loop appends after the last author, the
						// same as for speakers.
						authors.setLength(authors.length() - 2);
						resAuthors.setText(authors.toString());
						authorsContainer.setVisibility(View.VISIBLE);
					}
					else
					{
						authorsContainer.setVisibility(View.GONE);
					}
				}
			}

			resTime.setText(timeLabel);
			resTitle.setText(event.getEventTitle());
			return convertView;
		}

		/**
		 * Binds a block row, which has only a time label and a title. It uses the same time
		 * extraction and localization as event rows.
		 */
		private View getSessionBlockElementView(int position, View convertView)
		{
			SimpleEventModel event = eventsOfSession.get(position - 1);
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.session_block_list_elem, null);
			}

			TextView resTime = (TextView) convertView.findViewById(R.id.session_event_start_time);
			TextView resTitle = (TextView) convertView.findViewById(R.id.session_event_elem_title);

			String startTime = event.getStartTime();
			String endTime = event.getEndTime();
			String timeLabel = "";
			if (startTime != null && startTime.length() > 0)
			{
				if (utcColumnEExist && preferenceTimezoneOn)
				{
					startTime = timeLocalized(event.getStartTimeUTC(), offset);
				}
				timeLabel = "" + startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
				if (endTime != null)
				{
					if (utcColumnEExist && preferenceTimezoneOn)
					{
						endTime = timeLocalized(event.getEndTimeUTC(), offset);
					}
					timeLabel = timeLabel + "\n" + endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
				}
			}

			resTime.setText(timeLabel);
			resTitle.setText(event.getEventTitle());
			return convertView;
		}

		/**
		 * Adds this session to the planner of the current congress and returns whether it worked.
		 */
		private boolean addToPlanner()
                    {
                        boolean result = PlannerActivityProvider.addToMyAgendaSessions(currentCongress.getCongressId(), sessionId, activityCtx);
                        return result;
                    }

		/**
		 * Removes this session from the planner and returns whether it worked.
		 */
		private boolean remFromPlanner()
                    {
                        return PlannerActivityProvider.deleteFromMyAgendaSessions(currentCongress.getCongressId(), sessionId, activityCtx);
                    }

                /**
                 * Toggles planner membership according to sps. Only a successful add or remove
                 * changes sps and the button. When the congress setting "stats" is "on", a log is
                 * sent with action 1 for an add and 2 for a removal.
                 */
                View.OnClickListener addRemFromPlannerClick = new View.OnClickListener()
                    {

                        public void onClick(View v)
                                {
                                    final Context appCtx = getActivity().getApplicationContext();
                                    switch (sps)
                                        {
                                            case ALLOWED:
                                            {
                                                boolean suc = addToPlanner();
                                                if (suc)
                                                {
                                                    AvailableCongresses conObj = currentCongress.getCongressObject();
                                                    //check if statistics is enabled
                                                    if (conObj.getAndP() != null
                                                        &&
                                                        conObj.getAndP()         
                                                            .containsKey("stats")
                                                        && conObj.getAndP()
                                                                .get("stats").equals("on")){

                                                        final String insertedStatsUUID = LocalSettings.getStatsUUID(appCtx, conObj.getName());
                                                        AddNewLogTask sendStats = new AddNewLogTask(appCtx);
                                                        String logToSend = AddNewLogTask.prepareLog(conObj.getId(),
                                                                sessionId, "ses", 1,
                                                                insertedStatsUUID);
                                                        sendStats.execute(conObj.getName(), logToSend);
                                                    }
                                                    sps = SessionPlannerState.ADDED;
                                                    Button b = (Button) v;
                                                    b.setText(getString(R.string.session_event_list_view_del_from_planner));
                                                    b.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.del_from_planer), null, null, null);

                                                    // The agenda preference decides calendar handling. A
                                                    // value equal to the zero string resource opens the
                                                    // add-to-calendar dialog, and one equal to the one
                                                    // resource adds the entry at once through
                                                    // onAddClick.
                                                    final String isAutoAddingEnabled = Preferences.getMyAgendaPrefs(getActivity());

                                                    if (isAutoAddingEnabled.equals(getString(R.string.zero)))
                                                    {
                                                        //show addToCalendarDialog
                                                        AddToCalendarDialogFragment clDialog = AddToCalendarDialogFragment
                                                            .newInstance(getMySelf());
                                                        clDialog.show(getActivity().getSupportFragmentManager(), "Dialog");
                                                    }
                                                    else if (isAutoAddingEnabled.equals(getString(R.string.one)))
                                                    {
                                                        //add to calendar automatically
                                                       onAddClick();
                                                    }
                                                    // When a details pane exists in a FragmentSwitcher
                                                    // activity, its empty-state text is hidden after the
                                                    // add.
                                                    if(getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_details_fragment)!=null){
                                                        if(getActivity() instanceof FragmentSwitcher){
                                                            ((TextView)getActivity().findViewById(R.id.detailsemptytext)).setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            // Nothing to do, because the button is disabled for
                                            // this state.
                                            case DENIED:
                                            {
                                                break;
                                            }
                                            case ADDED:
                                            {
                                                boolean suc = remFromPlanner();
                                                if (suc)
                                                {
                                                    AvailableCongresses conObj = currentCongress.getCongressObject();
                                                    //check if statistics is enabled
                                                    if (conObj.getAndP() != null
                                                        &&
                                                        conObj.getAndP()        
                                                            .containsKey("stats")
                                                        && conObj.getAndP()
                                                                .get("stats").equals("on")){

                                                        final String insertedStatsUUID = LocalSettings.getStatsUUID(appCtx, conObj.getName());
                                                        AddNewLogTask sendStats = new AddNewLogTask(appCtx);
                                                        String logToSend = AddNewLogTask.prepareLog(conObj.getId(),
                                                                sessionId, "ses", 2,
                                                                insertedStatsUUID);
                                                        sendStats.execute(conObj.getName(), logToSend);
                                                    }
                                                    Button b = (Button) v;
                                                    sps = SessionPlannerState.ALLOWED;
                                                    b.setText(getString(R.string.session_event_list_view_add_to_planner));
                                                    b.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.add_to_planer), null, null, null);

                                                }
                                                break;
                                            }
                                        }

                                }
                    };
	}

	/**
	 * Creates a calendar entry for the session. The description holds the event-zone times, the
	 * local times when UTC columns exist, the stream URL and the long description. The start and
	 * end are parsed to epoch milliseconds, then the dialog tagged "Dialog" is dismissed.
	 */
	public void onAddClick()
	{
            this.sessionStartTime=sessionInfo.getStartTime();
            this.sessionEndTime =sessionInfo.getEndTime();
            String dateLabel = "", statsLabel = "";

            if (this.sessionStartTime != null)
            {          
                dateLabel = getString(R.string.add_to_cal_eventtz)+ this.sessionStartTime;

            }
            if (this.sessionEndTime != null)
            {
                dateLabel = dateLabel + " - " +this.sessionEndTime +"\n";
            }

            // With UTC columns, the local times replace the stored strings here. The calendar
            // start and end below are then parsed from the local values.
            if(utcColumnSExist){
                this.sessionStartTime = timeLocalized(sessionInfo.getStartTimeUTC(), offset);
                this.sessionEndTime = timeLocalized(sessionInfo.getEndTimeUTC(), offset);
                dateLabel = dateLabel + getString(R.string.add_to_cal_localtz) + this.sessionStartTime 
                        + " - " + this.sessionEndTime +"\n";
            }

            if (stream != null)
                statsLabel = stream.getStreamUrl() + "\n";
            Long startTime = null, endTime = null;
            // A start or end that fails to parse stays null and is passed to CalendarPlanner as
            // null.
            try
            {
                startTime = formatter.parse(this.sessionStartTime).getTime();
                if (this.sessionEndTime != null)
                    endTime = formatter.parse(this.sessionEndTime).getTime();

            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            CalendarPlanner.addCalendarEventByIntent(sessionInfo.getSessionName(),
                    dateLabel + statsLabel + sessionInfo.getLongDescription(),
                    sessionInfo.getLocation(), startTime,
                    endTime, getActivity());

            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
            if (dialog != null)
            {
                    dialog.dismiss();
            }

	}

	/**
	 * Closes the add-to-calendar dialog without adding an entry.
	 */
	public void onDontAddClick()
	{
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
            if (dialog != null)
            {
               dialog.dismiss();
            }  
	}
        /**
         * Shifts a "yyyy-MM-dd HH:mm:ss" string by timeOffset milliseconds. Parsing and formatting
         * both use the default zone, so only the clock text moves. For example, 08:00:00 with
         * 3,600,000 gives 09:00:00. If parsing fails, time stays 0 and the epoch instant is
         * formatted.
         */
        private String timeLocalized(String dateStr, long timeOffset)
	{
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long time = 0;
            try
                {
                    time = df.parse(dateStr).getTime() + timeOffset;
                }
            catch (ParseException e)
                {
                    e.printStackTrace();
                }
		return df.format(time);

	}

	/**
	 * Saves the first visible row only after the list has an adapter. The playback flag and
	 * position are saved as false and 0 when no player exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
                if(lv !=null){
                    if(lv.getAdapter()!=null){
                        outState.putInt(LAST_INDEX, lv.getFirstVisiblePosition());
                    }
                }
                outState.putBoolean("playWhenReady", player != null && player.get() != null ? player.get()
                        .getPlayWhenReady() : false);
                outState.putLong("seekTo", player != null && player.get() != null ? player.get()
                        .getContentPosition() : 0);
                super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the description of the tapped event in containerId through FragmentSwitcher, tagged
	 * "Child". Row 0 is the header and is ignored.
	 */
	private AdapterView.OnItemClickListener lvOnEventItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (position == 0)
				return;
			int eventId = eAdapter.getItemEventId(position);
			FragmentActivity activity = SessionEventListFragment.this.getActivity();
			if (activity instanceof FragmentSwitcher)
			{
				((FragmentSwitcher) activity).switchFragment(containerId,EventDescriptionFragment.newInstance(eventId),0, "Child");
			}
		}
	};

        /**
         * Restores the saved scroll row so the handler can reselect it once the list is filled.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
            {
                super.onActivityCreated(savedInstanceState);

                if (savedInstanceState != null)
                {
                    if (savedInstanceState.containsKey(LAST_INDEX))
					lastIndex = savedInstanceState.getInt(LAST_INDEX);
                }
            }

	/**
	 * Called by RateDialog after submit. When a rating model is available, it shows the stats,
	 * hides the rate button, resets the dialog's clicked flag, redraws the header and closes the
	 * dialog. Otherwise the dialog stays open.
	 */
	@Override
	public void onRateDialogSubmitClick(DialogFragment fragment)
	{
		RateStatModel model = Ratings.getSessionRate(getActivity(), currentCongress.getCongressId(), sessionId);
		if (model != null)
		{
			if (Ratings.isRatingsHidden(getActivity(), currentCongress))
			{
				rlStatsNov.setText("Thank you!");
				rlStatsRating.setText("Voted");
			}
			else
			{
				rlStatsNov.setText(String.valueOf(model.getNov()));
				rlStatsRating.setText(String.format("%1$.2f", model.getAvg()));
			}
			rb.setVisibility(View.GONE);
			rlStatsView.setVisibility(View.VISIBLE);
			if (fragment instanceof RateDialog)
				((RateDialog) fragment).clicked = false;
			if (eAdapter != null)
			{
				eAdapter.notifyDataSetChanged();
			}
			fragment.dismiss();
		}
	}

    }
