/*
 * Shows one conference event (presentation): its title, session link, people, times, description,
 * downloadable documents, rating and an optional stream player, plus buttons to add it to or
 * remove it from the personal agenda. onCreateView starts the getDataFromDB runnable on a worker
 * thread. That runnable reads the event, its session and its stream from the congress database
 * under a shared read lock, then posts DB_PREPARED_HANDLER to activityUIHandler. The handler fills
 * the views on the UI thread from the fields the worker set. The planner button, the calendar
 * dialog callbacks (onAddClick, onDontAddClick) and the rating callback later reuse those same
 * fields.
 */
package pl.bramevex.myconf.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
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
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.DocumentModel;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.OtherEventPersons;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Hyperlink;
import pl.bramevex.myconf.common.InternalURLSpan;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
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

/**
 * A class that holds all data related to one event.
 */
public class EventDescriptionFragment extends SherlockFragmentMy implements RateDialog.RateDialogListener
{
	/**
	 * Application context captured in onCreate; the stats log task in the planner click handler is
	 * built with it.
	 */
	private Context ctx;
	/**
	 * Filled by the worker thread in getDataFromDB and read by the UI handler, the planner click
	 * and onAddClick; it stays null if the event is not found.
	 */
	private EventModel event;
	private SessionModel sessionInfo;
	private int sessionId;
	/**
	 * Session id parsed from the event's string session id; the session-name link is built from
	 * it.
	 */
	private int eventsSessionId;
	private int eventId;
	/**
	 * Offset in milliseconds of the default time zone at the moment onCreate runs, for example
	 * 7200000 for a zone two hours ahead of UTC; timeLocalized adds it to UTC timestamps.
	 */
	private long offset;
	/**
	 * Session start and end strings read from the database; indexes 0 and 1 are used as they are,
	 * while 2 and 3 are passed through timeLocalized, so they are treated as UTC values.
	 */
	private String[] datesFromSession;
	private StreamInfo stream;

	private RobotoTextView eventDescriptionTitle;
	private RobotoTextView eventSessionNameLabel;
	private RobotoTextView eventLocation;
	private RobotoTextView eventSessionName;
	private RobotoTextView eventDescriptionAuthorLabel;
	private RobotoTextView eventDescriptionAuthor;
	private RobotoTextView eventDescriptionSpeakerLabel;
	private RobotoTextView eventDescriptionSpeaker;
	private RobotoTextView eventDescriptionOther;
	private RobotoTextView eventDescriptionOtherLabel;
	private RobotoTextView eventDescriptionStartDate;
	private RobotoTextView eventDescriptionEndDate;
	private WebViewFormatted eventDescriptionDescription;
	private TextView eventDescriptionDocumentsLabel;
	private Button eventAddToMyAgenda;
	/**
	 * Stays null until the worker thread sets it to ADDED or ALLOWED from the planner table; the
	 * handler's switch and the button click both read it.
	 */
	private EventPlannerState eps;
	/**
	 * Timezone preference read in onCreate; together with the matching utcColumn flag, it decides
	 * whether displayed times are shifted to the local zone.
	 */
	private Boolean preferenceTimezoneOn;
	/**
	 * Parser for full "yyyy-MM-dd HH:mm:ss" timestamps, used by onAddClick to turn the chosen
	 * start and end into epoch milliseconds.
	 */
	private DateFormat formatter;
	/**
	 * Only the planner click sets these two, and only when they are still null, so the first
	 * successful add fixes them from the session dates.
	 */
	private String eventStartTime;
	private String eventEndTime;
	private View eventSpeakerSeperator;

	private NestedScrollView scrv;
	private ProgressBar prb;

	private RelativeLayout playerLayoutContainer;
	private PlayerView playerView;
	/**
	 * Holds the player from PlayerResolver; onPause and onDestroyView check both the reference and
	 * its target before using it.
	 */
	private WeakReference<ExoPlayer> player;
	/**
	 * Playback state restored in onViewStateRestored or captured in onPause; it is applied to a
	 * newly created player in the handler.
	 */
	private boolean playWhenReady = false;
	private long seekTo = 0;
	private boolean shouldOpenFullScreen = false;
	private RelativeLayout playerPlaceholder;

	private LinearLayout rlStatsView;
	private TextView rlStatsNov;
	private TextView rlStatsRating;
	private ImageButton rb;

	/**
	 * Message code the worker thread posts once the data is loaded; the handler ignores any other
	 * code.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	public final int RESPONSE_OK = 0;

	/**
	 * Set by the worker when the session table ("tsession") or the event table ("event") has UTC
	 * columns; the S flag governs session times and the E flag governs event times.
	 */
	private boolean utcColumnSExist = false;
	private boolean utcColumnEExist = false;

	/**
	 * Stores the event id under "event_id"; onCreate reads it back, so the id survives fragment
	 * re-creation through the arguments bundle.
	 */
	public static EventDescriptionFragment newInstance(int selectedElement) {
		EventDescriptionFragment ph = new EventDescriptionFragment();

		Bundle args = new Bundle();
		args.putInt("event_id", selectedElement);
		ph.setArguments(args);
		return ph;
	}

	/**
	 * Prepares the formatters, the zone offset and the timezone preference before onCreateView
	 * starts the worker, which relies on eventId already being set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		offset = TimeZone.getDefault().getOffset((new Date()).getTime());
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

		Bundle bundle = getArguments();
		// If the arguments lack "event_id", eventId stays 0 and the worker queries for id 0.
		if (bundle != null && !bundle.isEmpty() && bundle.containsKey("event_id")) {
			eventId = bundle.getInt("event_id");
		}

	}

	/**
	 * Binds every view, starts the entrance animations, then starts the background load; the views
	 * remain in their layout-defined state until the handler fills them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("EventDescriptionFragment", "onCreateView");
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.new_event_description, container, false);
		eventDescriptionTitle = (RobotoTextView) v
				.findViewById(R.id.event_description_title);
		eventLocation = (RobotoTextView) v.findViewById(R.id.event_description_location);
		eventSessionNameLabel = (RobotoTextView) v
				.findViewById(R.id.event_description_session_data_label);
		eventSessionName = (RobotoTextView) v.findViewById(R.id.event_description_session_data);
		eventDescriptionAuthorLabel = (RobotoTextView) v
				.findViewById(R.id.event_description_authors_label);
		eventDescriptionAuthor = (RobotoTextView) v.findViewById(R.id.event_description_authors);
		eventDescriptionSpeakerLabel = (RobotoTextView) v
				.findViewById(R.id.event_description_speakers_label);
		eventDescriptionSpeaker = (RobotoTextView) v.findViewById(R.id.event_description_speakers);
		eventDescriptionOther = (RobotoTextView) v.findViewById(R.id.event_description_others);
		eventDescriptionOtherLabel = (RobotoTextView) v
				.findViewById(R.id.event_description_others_label);
		eventDescriptionStartDate = (RobotoTextView) v
				.findViewById(R.id.event_description_start_date);
		eventDescriptionEndDate = (RobotoTextView) v.findViewById(R.id.event_description_end_date);
		eventDescriptionDescription = (WebViewFormatted) v
				.findViewById(R.id.event_description_desc);
		eventDescriptionDocumentsLabel = (TextView) v
				.findViewById(R.id.event_description_documents_label);
		eventAddToMyAgenda = (Button) v.findViewById(R.id.event_description_add_del_planner);
		eventSpeakerSeperator = v.findViewById(R.id.event_description_speakers_separator);

		scrv = (NestedScrollView) v.findViewById(R.id.event_description_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.event_description_progress_large);

		/*
		 * Setting player view
		 */
		playerView = (PlayerView) v.findViewById(R.id.event_stream_player);
		playerPlaceholder = (RelativeLayout) v.findViewById(R.id.event_stream_placeholder);
		playerLayoutContainer = (RelativeLayout) v.findViewById(R.id.player_layout);

		rlStatsView = (LinearLayout) v.findViewById(R.id.event_description_stats_view);
		rlStatsNov = (TextView) v.findViewById(R.id.event_description_stats_nov);
		rlStatsRating = (TextView) v.findViewById(R.id.event_description_stats_rate);
		rb = (ImageButton) v.findViewById(R.id.event_description_rate_button);

		AnimationManager.setAnimationOnObject(scrv, 1, 200);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		// The load runs only when isBlockDatabase() returns false; otherwise no message is posted,
		// and the handler never fills the views or hides the progress bar.
		if (!isBlockDatabase()) {
			Thread background = new Thread(getDataFromDB);
			background.start();
		}

		return v;
	}

	/**
	 * The switch handles no ids; the notes and chat items use listeners attached in
	 * onCreateOptionsMenu, so every selection goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The notes item is always shown and opens NotesFragmentActivity with type "event" and this
	 * eventId. The chat item is shown only when the congress parameter map holds "p_chat" equal to
	 * "true", ignoring case.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_menu, menu);

		MenuItem notes = menu.findItem(R.id.event_menu_notes);
		notes.setVisible(true);
		notes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
				intent.putExtra("type", "event");
				intent.putExtra("id", eventId);
				intent.putExtra("fromDrawer", false);
				startActivity(intent);
				return true;
			}
		});

		AvailableCongresses ac = currentCongress.getCongressObject();
		if (ac.getAndP() != null) {
			if (ac.getAndP().containsKey("p_chat")) {
				if (ac.getAndP().get("p_chat").equalsIgnoreCase("true")) {
					MenuItem chat = menu.findItem(R.id.event_menu_chat);
					chat.setVisible(true);
					chat.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Chat flow: when offline, a toast is shown. When a stored nickname
							// and app UUID both exist, the activity is told directly through its
							// EditChatNicknameDialogListener. When either is missing, the nickname
							// dialog opens for this congress and presentation.
							if (HttpConnector.isOnline(getActivity().getApplicationContext())) {
								SharedPreferences preferences = LocalSettings
										.getChatConfig(getActivity().getApplicationContext());
								String nick = LocalSettings.getChatUserNickname(preferences);
								String userUUID = LocalSettings.getAppUUID(preferences);
								if (nick != null && userUUID != null) {
									FragmentActivity act = getActivity();
									if (act != null) {
										if (act instanceof ChatAccountDialogFragment.EditChatNicknameDialogListener) {
											((ChatAccountDialogFragment.EditChatNicknameDialogListener) act)
													.onFinishEditNickname(nick,
															currentCongress.getCongressId(),"presentation",eventId);
										}
									}
								} else {
									FragmentManager fm = getFragmentManager();
									ChatAccountDialogFragment editNameDialogFragment = ChatAccountDialogFragment
											.newInstance(currentCongress.getCongressId(),"presentation",eventId);
									editNameDialogFragment.show(fm, "fragment_chat_nickname");
								}
							} else {
								Toast.makeText(getActivity().getApplicationContext(),
										R.string.chat_requires_internet_connection,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					});
				}
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Button state for the agenda: in the shown code the worker and the click handler assign only
	 * ALLOWED and ADDED, and DENIED leaves the button unchanged.
	 */
	public static enum EventPlannerState {
		ALLOWED, DENIED, ADDED;
	}

	/**
	 * Returns the provider's success flag; the click handler changes state and button text only
	 * when this returns true.
	 */
	private boolean addToPlanner() {
		return PlannerActivityProvider.addToMyAgendaPresentations(currentCongress.getCongressId(),
				eventId, getActivity().getApplicationContext());
	}

	private boolean remFromPlanner() {
		return PlannerActivityProvider.deleteFromMyAgendaPresentations(
				currentCongress.getCongressId(), eventId, getActivity().getApplicationContext());
	}

	/**
	 * Treats null, empty and whitespace-only strings alike, for example "  " counts as blank.
	 */
	private static boolean isNullOrBlank(String s) {
		return (s == null || s.trim().equals(""));
	}

	/*
	 * DataBase part
	 */

	private Runnable getDataFromDB = new Runnable() {

		// Runs on the worker thread. It holds the congress's read lock for the whole database
		// session so that the data is read under the shared lock for this congress name. Every
		// result goes into fields that the UI handler reads after the posted message arrives.
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			// The fragment may already be detached by the time the thread starts; in that case
			// nothing is loaded and no message is posted.
			if (activity == null) {
				return;
			}
			ReentrantReadWriteLock.ReadLock rlock = LockMultiton.getInstance(currentCongress.getCongressObject().getName())
					.readLock();
			rlock.lock();
			DataBaseHelper database = DataBaseHelper.getInstance(activity, currentCongress
					.getCongressObject().getName());
			SQLiteDatabase db = database.openDatabase();
			// The planner check sets the initial button state before the event itself is read.
			if (PlannerActivityProvider.checkEventInPlanner(activity, eventId,
					currentCongress.getCongressId())) {
				eps = EventPlannerState.ADDED;
			} else {
				eps = EventPlannerState.ALLOWED;
			}
			event = AgendaActivityProvider.getEventInfo2(activity, eventId, db);
			stream = AgendaActivityProvider.getEventStream(activity, eventId, db);
			// The UTC column checks determine whether the *UTC getters of the session and the
			// event may be used later.
			utcColumnSExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), db,
					"tsession");
			utcColumnEExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), db,
					"event");
			// The message is posted only when the event exists and has a session id; otherwise the
			// database is closed and the UI keeps its progress bar.
			if (event != null) {
				if (event.getSessionId() != null) {
					FirebaseCrashlytics.getInstance().setCustomKey("visited_event", event.getId());

					// Both session lookups parse the session id with Integer.parseInt, so the id
					// must be numeric text.
					datesFromSession = PlannerActivityProvider.getSessionStartEndDate(activity,
							Integer.parseInt(event.getSessionId()), db);
					eventsSessionId = Integer.parseInt(event.getSessionId());
					sessionInfo = AgendaActivityProvider.getSessionInfo(activity, eventsSessionId,
							db);

					Message message = activityUIHandler.obtainMessage();
					message.what = DB_PREPARED_HANDLER;
					activityUIHandler.sendMessage(message);
				}
			}
			// The database closes and the lock is released only after the message is posted, so
			// the handler may run while the worker is still finishing these two calls.
			database.closeDatabase();
			rlock.unlock();
		}
	};

	/*
	 * Handler that gets a call from DB Thread and populates UI fields with
	 * results
	 */
	private Handler activityUIHandler = new Handler() {
		// Created with the no-argument Handler constructor in a field initializer, so it runs on
		// the looper of the thread that constructs the fragment. It fills the views in this order:
		// title, other persons, ratings, session, planner button, speakers, authors, times,
		// description, documents, then stream and visibility.
		@Override
		public void handleMessage(android.os.Message msg) {
			// The worker may finish after the fragment is detached; returning here avoids calls to
			// getResources or getString with no host.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == DB_PREPARED_HANDLER) {
				if (event != null) {
					if (event.getTitle() != null) {
						eventDescriptionTitle.setText(event.getTitle());
						eventDescriptionTitle.setVisibility(View.VISIBLE);
					}

					// Builds a map from each role description to clickable person names. Each name
					// is an InternalURLSpan over the full trimmed "name lastname" text, so the
					// whole name is one link.
					Map<String, ArrayList<Hyperlink>> othersObjects = null;
					if (event.getEventOtherPersons() != null) {
						othersObjects = new HashMap<String, ArrayList<Hyperlink>>();
						for (int i = 0; i < event.getEventOtherPersons().size(); i++) {
							OtherEventPersons op = event.getEventOtherPersons().get(i);
							ArrayList<Hyperlink> arrayList = new ArrayList<Hyperlink>();
							for (PersonModel p : op.getEventPersons()) {
								String nameAndLastname = p.getName() + " " + p.getLastName();
								Hyperlink hyperlink = new Hyperlink();
								hyperlink.textSpan = nameAndLastname.trim();
								hyperlink.span = new InternalURLSpan(p.getId(),
										(SherlockFragmentActivityMy) getActivity(),
										hyperlink.textSpan.toString());
								hyperlink.start = 0;
								hyperlink.end = hyperlink.textSpan.length();

								SpannableString text = new SpannableString(hyperlink.textSpan);
								text.setSpan(hyperlink.span, hyperlink.start, hyperlink.end,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								if (hyperlink.textSpan.length() > 0) {
									arrayList.add(hyperlink);
								}
							}
							// Two roles with the same description overwrite each other here, so
							// only the last list survives. Because this is a HashMap, roles later
							// appear in no defined order.
							othersObjects.put(op.getPersonroleDescription(), arrayList);
						}
					}

					// Each role produces a heading line and then a line of names separated by ",
					// ". For example, roles {Chair: A, B} give "Chair\nA, B\n", and the spans are
					// copied at each concat.
					SpannableString othersString = new SpannableString("");
					if (othersObjects != null) {
						for (String s : othersObjects.keySet()) {
							othersString = new SpannableString(TextUtils.concat(othersString, s
									+ "\n"));
							SpannableString helper = new SpannableString("");
							for (int i = 0; i < othersObjects.get(s).size(); i++) {
								Hyperlink hl = othersObjects.get(s).get(i);
								SpannableString textToDiff = new SpannableString(hl.textSpan);
								textToDiff.setSpan(hl.span, hl.start, hl.end,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								// The first name starts the line, and each later name is appended
								// after ", ", so no comma leads or trails.
								if (i == 0) {
									helper = new SpannableString(textToDiff);
								} else {
									helper = new SpannableString(TextUtils.concat(helper, ", ",
											textToDiff));
								}
							}
							othersString = new SpannableString(TextUtils.concat(othersString, helper, "\n"));
						}
						eventDescriptionOther.setLinkTextColor(getResources().getColor(
								R.color.new_holo_background));
						eventDescriptionOther.setText(othersString);
						eventDescriptionOther.setMovementMethod(LinkMovementMethod.getInstance());

						eventDescriptionOtherLabel.setVisibility(View.VISIBLE);
						eventDescriptionOther.setVisibility(View.VISIBLE);
					}

					/*
					 * Set Ratings
					 */
					if (Ratings.forPapers) {
						// When the paper was already voted on and statistics are available, the
						// statistics panel is shown: the vote count and the average to two
						// decimals (3.456 shows as "3.46"), or a thank-you text when ratings are
						// hidden.
						RateStatModel paperRate = Ratings.getPaperRate(getActivity(),
								currentCongress.getCongressId(), eventId);
						if (Ratings.wasVoted(getActivity(), currentCongress.getCongressId(),
								eventId, Ratings.PAPER) && paperRate != null) {
							if (Ratings.isRatingsHidden(getActivity(), currentCongress)) {
								rlStatsNov.setText("Thank you!");
								rlStatsRating.setText("Voted");
							} else {
								rlStatsNov.setText(String.valueOf(paperRate.getNov()));
								rlStatsRating.setText(String.format("%1$.2f", paperRate.getAvg()));
							}

							rlStatsView.setVisibility(View.VISIBLE);
						} else {
							// The rate button appears only for papers not yet voted on. A paper
							// that was voted on but has no statistics shows neither the panel nor
							// the button.
							if (!Ratings.wasVoted(getActivity(), currentCongress.getCongressId(),
									eventId, Ratings.PAPER)) {
								rb.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Rating requires a network connection; when offline, a
										// short toast is shown and no dialog opens.
										if (!HttpConnector.isOnline(getActivity()
												.getApplicationContext())) {
											Toast.makeText(
													getActivity().getApplicationContext(),
													getString(R.string.session_event_list_view_offline_mode),
													Toast.LENGTH_SHORT).show();
										} else {
											RateDialog.newInstance(eventId, Ratings.PAPER, currentCongress.getCongressId())
													.show(getChildFragmentManager(), "rateDialog");
										}
									}
								});
								rb.setVisibility(View.VISIBLE);
							}
						}
					}

					// The location is wrapped in HTML bold after a localized label, and the
					// session name becomes a link built with eventsSessionId.
					if (sessionInfo != null) {
						if (sessionInfo.getLocation() != null) {
							eventLocation.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>"
									+ sessionInfo.getLocation() + "</b>"));
							eventLocation.setVisibility(View.VISIBLE);
						}

						if (sessionInfo.getSessionName() != null) {
							String s = String.valueOf(sessionInfo.getSessionName());
							Hyperlink hyperlink = new Hyperlink();
							hyperlink.textSpan = s.trim();
							hyperlink.span = hyperlink.span = new InternalURLSpan(
									hyperlink.textSpan.toString(), eventsSessionId,
									(SherlockFragmentActivityMy) getActivity());
							hyperlink.start = 0;
							hyperlink.end = hyperlink.textSpan.length();

							SpannableString text = new SpannableString(hyperlink.textSpan);
							text.setSpan(hyperlink.span, hyperlink.start, hyperlink.end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							eventSessionName.setLinkTextColor(getResources().getColor(
									R.color.new_holo_background));
							eventSessionName.setText(text);
							eventSessionName.setMovementMethod(LinkMovementMethod.getInstance());

							eventSessionNameLabel.setVisibility(View.VISIBLE);
							eventSessionName.setVisibility(View.VISIBLE);
						}
					}

					// The button's listener is attached whatever the state; the click handler
					// switches on eps again, so the label set below and the action stay in step.
					eventAddToMyAgenda.setVisibility(View.VISIBLE);
					eventAddToMyAgenda.setOnClickListener(addRemFromPlannerClick);

					switch (eps) {
					case ALLOWED:
						eventAddToMyAgenda.setText(getString(R.string.session_event_list_view_add_to_planner));
						Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
						eventAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(add, null, null,
								null);
						break;
					case DENIED:
						break;
					case ADDED:
						eventAddToMyAgenda.setText(getString(R.string.session_event_list_view_del_from_planner));
						Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
						eventAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(del, null, null,
								null);
						break;
					}
					eventAddToMyAgenda.setVisibility(View.VISIBLE);

					// Speakers and authors are built the same way: each person becomes a link over
					// the trimmed full name, and names whose trimmed text is empty are dropped, so
					// no empty entry produces a stray comma.
					ArrayList<Hyperlink> arraySpeakers = null;
					if (event.getEventSpeakers() != null) {
						arraySpeakers = new ArrayList<Hyperlink>();
						for (PersonModel p : event.getEventSpeakers()) {
							String nameAndLastname = p.getName() + " " + p.getLastName();
							if (nameAndLastname == null || nameAndLastname.length() == 0) {
								continue;
							}
							Hyperlink hyperlink = new Hyperlink();
							hyperlink.textSpan = nameAndLastname.trim();
							hyperlink.span = new InternalURLSpan(p.getId(),
									(SherlockFragmentActivityMy) getActivity(),
									hyperlink.textSpan.toString());
							hyperlink.start = 0;
							hyperlink.end = hyperlink.textSpan.length();

							SpannableString text = new SpannableString(hyperlink.textSpan);
							text.setSpan(hyperlink.span, hyperlink.start, hyperlink.end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							if (hyperlink.textSpan.length() > 0) {
								arraySpeakers.add(hyperlink);
							}
						}
					}

					// A non-null but empty speaker list still shows the label and separator, with
					// null text in the field.
					if (arraySpeakers != null) {
						SpannableString speakersString = null;
						for (Hyperlink hl : arraySpeakers) {
							SpannableString textToDiff = new SpannableString(hl.textSpan);
							textToDiff.setSpan(hl.span, hl.start, hl.end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							if (speakersString == null) {
								speakersString = new SpannableString(textToDiff);
							} else {
								speakersString = new SpannableString(TextUtils.concat(
										speakersString, ", ", textToDiff));
							}
						}
						eventDescriptionSpeaker.setLinkTextColor(getResources().getColor(
								R.color.new_holo_background));
						eventDescriptionSpeaker.setText(speakersString);
						eventDescriptionSpeaker
								.setMovementMethod(LinkMovementMethod.getInstance());

						eventSpeakerSeperator.setVisibility(View.VISIBLE);
						eventDescriptionSpeakerLabel.setVisibility(View.VISIBLE);
						eventDescriptionSpeaker.setVisibility(View.VISIBLE);
					}

					ArrayList<Hyperlink> arrayAuthors = null;
					if (event.getEventAuthors() != null) {
						arrayAuthors = new ArrayList<Hyperlink>();
						for (PersonModel p : event.getEventAuthors()) {
							String nameAndLastname = p.getName() + " " + p.getLastName();
							if (nameAndLastname == null || nameAndLastname.length() == 0) {
								continue;
							}
							Hyperlink hyperlink = new Hyperlink();
							hyperlink.textSpan = nameAndLastname.trim();
							hyperlink.span = new InternalURLSpan(p.getId(),
									(SherlockFragmentActivityMy) getActivity(),
									hyperlink.textSpan.toString());
							hyperlink.start = 0;
							hyperlink.end = hyperlink.textSpan.length();

							SpannableString text = new SpannableString(hyperlink.textSpan);
							text.setSpan(hyperlink.span, hyperlink.start, hyperlink.end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							if (hyperlink.textSpan.length() > 0) {
								arrayAuthors.add(hyperlink);
							}
						}
					}

					if (arrayAuthors != null) {
						SpannableString authorsString = null;
						for (Hyperlink hl : arrayAuthors) {
							SpannableString textToDiff = new SpannableString(hl.textSpan);
							textToDiff.setSpan(hl.span, hl.start, hl.end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							if (authorsString == null) {
								authorsString = new SpannableString(textToDiff);
							} else {
								authorsString = new SpannableString(TextUtils.concat(
										authorsString, ", ", textToDiff));
							}
						}
						eventDescriptionAuthor.setLinkTextColor(getResources().getColor(
								R.color.new_holo_background));
						eventDescriptionAuthor.setText(authorsString);
						eventDescriptionAuthor.setMovementMethod(LinkMovementMethod.getInstance());

						eventDescriptionAuthorLabel.setVisibility(View.VISIBLE);
						eventDescriptionAuthor.setVisibility(View.VISIBLE);
					}

					// Event times are used only when both are non-blank; otherwise the session
					// times are shown. Event times use orange bold and session times plain bold.
					if (!isNullOrBlank(event.getStartTime())
							&& !isNullOrBlank(event.getEndTime())) {

						String abcSt = event.getStartTime();
						// With UTC columns present and the preference on, the UTC value is shifted
						// by offset; for example, a UTC "... 10:00:00" with an offset of 7200000
						// becomes "... 12:00:00".
						if (utcColumnEExist && preferenceTimezoneOn) {
							abcSt = timeLocalized(event.getStartTimeUTC(), offset);
						}

						// Keeps the text before the last space, which is the yyyy-MM-dd part that
						// convertToNicerDate expects.
						abcSt = abcSt.substring(0, abcSt.lastIndexOf(' '));
						String t = event.getStartTime();
						if (utcColumnEExist && preferenceTimezoneOn) {
							t = timeLocalized(event.getStartTimeUTC(), offset);
						}
						// From the last space to one character before the end: " 09:30:00" becomes
						// " 09:30:0". The cut at the last colon below then leaves " 09:30", so
						// only hours and minutes are shown.
						t = t.substring(t.lastIndexOf(' '), t.length() - 1);
						eventDescriptionStartDate.setText(Html
								.fromHtml(convertToNicerDate(abcSt) + ", <b><font color=\"orange\">"
										+ t.substring(0, t.lastIndexOf(":")) + "</font></b> -"));
						eventDescriptionStartDate.setVisibility(View.VISIBLE);

						// The end time goes through the same two cuts and shows only HH:mm after
						// the start's trailing " -".
						t = event.getEndTime();
						if (utcColumnEExist && preferenceTimezoneOn) {
							t = timeLocalized(event.getEndTimeUTC(), offset);
						}
						t = t.substring(t.lastIndexOf(' '), t.length() - 1);
						eventDescriptionEndDate.setText(Html
								.fromHtml("<b><font color=\"orange\">"
										+ t.substring(0, t.lastIndexOf(":")) + "</font></b>"));
						eventDescriptionEndDate.setVisibility(View.VISIBLE);
					} else if (sessionInfo != null) {
						String abcSt = sessionInfo.getStartTime();
						if (utcColumnSExist && preferenceTimezoneOn) {
							abcSt = timeLocalized(sessionInfo.getStartTimeUTC(), offset);
						}

						abcSt = abcSt.substring(0, abcSt.lastIndexOf(' '));
						String t = sessionInfo.getStartTime();
						if (utcColumnSExist && preferenceTimezoneOn) {
							t = timeLocalized(sessionInfo.getStartTimeUTC(), offset);
						}
						t = t.substring(t.lastIndexOf(' '), t.length() - 1);
						eventDescriptionStartDate.setText(Html.fromHtml(convertToNicerDate(abcSt)
								+ ", <b>" + t.substring(0, t.lastIndexOf(":")) + "</b> -"));
						eventDescriptionStartDate.setVisibility(View.VISIBLE);

						t = sessionInfo.getEndTime();
						if (utcColumnSExist && preferenceTimezoneOn) {
							t = timeLocalized(sessionInfo.getEndTimeUTC(), offset);
						}
						t = t.substring(t.lastIndexOf(' '), t.length() - 1);
						eventDescriptionEndDate.setText(Html.fromHtml("<b>"
								+ t.substring(0, t.lastIndexOf(":")) + "</b>"));
						eventDescriptionEndDate.setVisibility(View.VISIBLE);
					}

					// The raw description goes to WebViewFormatted, which is given it as formatted
					// content.
					String desc = event.getDescription();

					eventDescriptionDescription.setWellFormattedContent(desc);
					eventDescriptionDescription.setVisibility(View.VISIBLE);

					// Each document becomes a tappable row whose tag holds its link. The row shows
					// the trimmed, upper-cased name, or a generic download label when the name is
					// blank.
					if (event.getEventDocumentLinks() != null) {
						eventDescriptionDocumentsLabel.setVisibility(View.VISIBLE);
						for (DocumentModel d : event.getEventDocumentLinks()) {
							RobotoLightTextView robotoLightTextView = new RobotoLightTextView(
									getActivity());
							robotoLightTextView.setLayoutParams(new LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
							String trimmedName = d.getName() == null ? "" : d.getName().trim();
							if (isNullOrBlank(d.getName())) {
								robotoLightTextView.setText(getResources().getString(
										R.string.event_description_download_materials));
							} else {
								robotoLightTextView.setText(trimmedName.toUpperCase());
							}
							robotoLightTextView.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
							robotoLightTextView.setTag(d.getLink());
							robotoLightTextView.setTextColor(getResources().getColor(R.color.tab_bg_blue_active));
							robotoLightTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.presentation_doc_font));
							robotoLightTextView.setPadding(3, 5, 5, 5);
							robotoLightTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
							robotoLightTextView.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.av_download, 0, 0, 0);
							robotoLightTextView.setOnClickListener(onClickMaterialDownload);
							// The container is looked up through the activity's view hierarchy
							// rather than the inflated root, so the fragment's view must already
							// be attached when this runs.
							LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.event_description_links_container);
							linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							int left = 10;
							int top = 2;
							int right = 0;
							int bottom = 0;
							layoutParams.setMargins(left, top, right, bottom);

							linearLayout.addView(robotoLightTextView, layoutParams);
						}
					}

				}

				// PlayerResolver decides whether the stream plays in place. Any non-null player
				// gets the saved position and play flag and replaces the placeholder.
				if(stream!=null) {
					player = new WeakReference<>(PlayerResolver.get(getContext(), stream));
					if (player.get() != null) {
						player.get().seekTo(seekTo);
						player.get().setPlayWhenReady(playWhenReady);
						playerView.setPlayer(player.get());
						playerPlaceholder.setVisibility(View.GONE);
						playerView.setVisibility(View.VISIBLE);
					} else {
						playerPlaceholder.setVisibility(View.VISIBLE);
						playerView.setVisibility(View.GONE);
						playerPlaceholder.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								try {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(stream.getStreamUrl()));
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getContext(),
											"No application can handle this request."
													+ " Please install a webbrowser",
											Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}
						});
					}
				} else {
					playerPlaceholder.setVisibility(View.GONE);
					playerView.setVisibility(View.GONE);
				}

				// A NATIVE stream in landscape makes the player fill its parent, hides the
				// scrolling details and sets a no-action-bar theme on the activity; every other
				// case shows the details.
				if (stream != null && (stream.getStreamBehaviour() == StreamBehaviour.NATIVE)) {
					if (getActivity() != null
							&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						playerView.setLayoutParams(new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

						scrv.setVisibility(View.GONE);
						getActivity().setTheme(R.style.Theme_AppCompat_NoActionBar);
					} else {
						scrv.setVisibility(View.VISIBLE);
					}
				} else {
					scrv.setVisibility(View.VISIBLE);
				}
				// The progress bar is hidden only here, so it stays visible whenever no
				// DB_PREPARED_HANDLER message arrives.
				prb.setVisibility(View.GONE);
			}
		}
	};

	/*
	 * Simple listener for clicking on download button for materials
	 */
	private OnClickListener onClickMaterialDownload = new OnClickListener() {
		// Each document row carries its link as its tag, set in the handler; the link is opened
		// through HttpConnector.
		@Override
		public void onClick(View v) {
			HttpConnector.openLinkInBrowser(getActivity(), v.getTag().toString());
		}
	};

	private OnClickListener addRemFromPlannerClick = new OnClickListener() {

		// Toggles the event in the personal agenda according to eps. The state and button change
		// only when the provider reports success.
		@Override
		public void onClick(View v) {
			switch (eps) {
			case ALLOWED:
				if (addToPlanner()) {
					// Stats logging happens only when the congress map has "stats" equal to "on".
					// It logs action 1 for an add. Any exception in this block is swallowed, so a
					// failed log never blocks the add.
					try {
						AvailableCongresses ac = currentCongress.getCongressObject();
						if (ac.getAndP() != null) {
							if (ac.getAndP().containsKey("stats")) {
								if (ac.getAndP().get("stats").equals("on")) {
									new AddNewLogTask(ctx)
											.execute(new String[] {
													ac.getName(),
													AddNewLogTask.prepareLog(ac.getId(), eventId,
															"eve", 1,
															LocalSettings.getStatsUUID(ctx,
																	ac.getName())) });
								}
							}
						}
					} catch (Exception e) {

					}

					// From here the event counts as added even if the calendar step below is
					// skipped.
					eps = EventPlannerState.ADDED;
					Button abc = (Button) v;
					abc.setText(getString(R.string.session_event_list_view_del_from_planner));
					Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
					abc.setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);

					String setting = Preferences.getMyAgendaPrefs(getActivity());
					// Without session dates, no calendar entry is offered, but the agenda add
					// above still stands.
					if (datesFromSession == null) {
						return;
					}
					// Missing start or end values are filled from the session: from the UTC
					// entries 2 and 3, shifted by offset, when the event has UTC columns and the
					// preference is on; otherwise from entries 0 and 1. Values already set are
					// kept.
					if (utcColumnEExist && preferenceTimezoneOn) {
						if (eventStartTime == null && eventEndTime == null) {
							eventStartTime = timeLocalized(
									datesFromSession[2], offset);
							eventEndTime = timeLocalized(
									datesFromSession[3], offset);
						} else if (eventStartTime == null && eventEndTime != null) {
							eventStartTime = timeLocalized(
									datesFromSession[2], offset);
						} else if (eventStartTime != null && eventEndTime == null) {
							eventEndTime = timeLocalized(
									datesFromSession[3], offset);
						}
					} else {
						if (eventStartTime == null && eventEndTime == null) {
							eventStartTime = datesFromSession[0];
							eventEndTime = datesFromSession[1];
						} else if (eventStartTime == null && eventEndTime != null) {
							eventStartTime = datesFromSession[0];
						} else if (eventStartTime != null && eventEndTime == null) {
							eventEndTime = datesFromSession[1];
						}
					}

					// The agenda preference decides the calendar step: the value matching
					// R.string.zero asks through AddToCalendarDialogFragment, the value matching
					// R.string.one adds directly, and any other value skips the calendar.
					if (setting.equals(getString(R.string.zero))) {
						AddToCalendarDialogFragment.newInstance(getMySelf()).show(
								getActivity().getSupportFragmentManager(), "Dialog");
					} else {
						if (setting.equals(getString(R.string.one))) {
							onAddClick();
						}
					}
				}
				break;
			case DENIED:
				break;
			case ADDED:
				// Removal logs action 2 under the same "stats" switch, without the exception guard
				// the add path has.
				if (remFromPlanner()) {
					AvailableCongresses ac = currentCongress.getCongressObject();
					if (ac.getAndP() != null) {
						if (ac.getAndP().containsKey("stats")) {
							if (ac.getAndP().get("stats").equals("on")) {
								new AddNewLogTask(ctx)
										.execute(new String[] {
												ac.getName(),
												AddNewLogTask.prepareLog(ac.getId(), eventId,
														"eve", 2,
														LocalSettings.getStatsUUID(ctx,
																ac.getName())) });
							}
						}
					}

					eps = EventPlannerState.ALLOWED;
					Button abc = (Button) v;
					abc.setText(getString(R.string.session_event_list_view_add_to_planner));
					Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
					abc.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
				}
				break;
			}

		}
	};

	/**
	 * Saves the play flag and position only once a player reference exists; when its target is
	 * gone, false and 0 are stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(player!=null) {
			boolean playWhenReady = (player.get() != null) && player.get().getPlayWhenReady();
			long seekTo = (player.get() != null) ? player.get().getContentPosition() : 0;
			outState.putBoolean("playWhenReadyForEvent", playWhenReady);
			outState.putLong("seekToForEvent", seekTo);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restored values are kept in fields; they take effect when the handler creates a new player.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState!=null) {
			playWhenReady = savedInstanceState.getBoolean("playWhenReadyForEvent", false);
			seekTo = savedInstanceState.getLong("seekToForEvent", 0);
		}
	}

	/**
	 * Pauses playback and remembers the position, so a player created later resumes from there.
	 */
	@Override
	public void onPause() {
		if(player!=null && player.get()!=null){
			player.get().setPlayWhenReady(false);
			seekTo = player.get().getContentPosition();
		}
		super.onPause();
	}

	/**
	 * Stops the player and clears the reference, so onPause and onSaveInstanceState see no live
	 * player afterward.
	 */
	@Override
	public void onDestroyView() {
		if(player!=null && player.get()!=null){
			player.get().stop();
			player = new WeakReference<>(null);
		}
		super.onDestroyView();
	}

	/**
	 * Turns a "yyyy-MM-dd" string into a short weekday-month-day form, for example a Friday in May
	 * on the 10th gives "Fri, May 10", using the default locale's names.
	 */
	private String convertToNicerDate(String s) {
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = parser.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d");
		return formatter.format(date);
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string and formats it again, both in the default zone, with
	 * offset added in between. The result is therefore the input shifted by offset milliseconds,
	 * and the same text pattern is kept.
	 */
	private String timeLocalized(String time, long offset) {
		String result = "";
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long milliseconds = 0;
		try {
			// If parsing fails, milliseconds stays 0 and the formatted result is the epoch instant
			// plus nothing, shown in the default zone.
			milliseconds = formatter.parse(time).getTime() + offset; //parse and add local offset
		} catch (ParseException e) {
			e.printStackTrace();
		}
		result = formatter.format(milliseconds);
		return result;
	}

	/**
	 * Builds a calendar entry from the event. The description holds the event-zone times as
	 * stored, then a local-time line, the stream URL and the event description. The calendar
	 * dialog tagged "Dialog" calls this, and so does the planner click when the preference adds
	 * directly.
	 */
	public void onAddClick() {
		String calendarDesc = "";
		String timeStart = event.getStartTime();
		String timeEnd = event.getEndTime();

		if (timeStart != null) {
			calendarDesc += getString(R.string.add_to_cal_eventtz) + timeStart;
		}
		if (timeEnd != null) {
			calendarDesc += " - " + timeEnd + "\n";
		}

		// The local line prefers the event's UTC times shifted by offset, whether or not the
		// timezone preference is on. Otherwise it fills only the missing ends from the session,
		// using UTC entries 2 and 3 when the session table has UTC columns, and entries 0 and 1
		// when it does not.
		if (utcColumnEExist && event.getStartTimeUTC() != null) {
			timeStart = timeLocalized(event.getStartTimeUTC(), offset);
			timeEnd = timeLocalized(event.getEndTimeUTC(), offset);
		} else {
			if (datesFromSession != null) {
				if (utcColumnSExist) {
					if (timeStart == null && timeEnd == null) {
						timeStart = timeLocalized(
								datesFromSession[2], offset);
						timeEnd = timeLocalized(
								datesFromSession[3], offset);
					} else if (timeStart == null && timeEnd != null) {
						timeStart = timeLocalized(
								datesFromSession[2], offset);
					} else if (timeStart != null && timeEnd == null) {
						timeEnd = timeLocalized(
								datesFromSession[3], offset);
					}
				} else {
					if (timeStart == null && timeEnd == null) {
						timeStart = datesFromSession[0];
						timeEnd = datesFromSession[1];
					} else if (timeStart == null && timeEnd != null) {
						timeStart = datesFromSession[0];
					} else if (timeStart != null && timeEnd == null) {
						timeEnd = datesFromSession[1];
					}
				}
			}
		}

		calendarDesc += getString(R.string.add_to_cal_localtz) + timeStart + " - " + timeEnd + "\n";

		String streamPlanner = "";
		if (stream != null) {
			streamPlanner = stream.getStreamUrl() + "\n";
		}

		// If either time does not parse, the matching value stays null and is passed on as null.
		Long dStartMilisStartEvent = null;
		Long dEndMilisStartEvent = null;

		try {
			dStartMilisStartEvent = formatter.parse(timeStart).getTime();
			dEndMilisStartEvent = formatter.parse(timeEnd).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The location comes from sessionInfo, so this path expects the session to have loaded,
		// which the worker guarantees whenever it posts its message.
		CalendarPlanner.addCalendarEventByIntent(event.getTitle(), calendarDesc + streamPlanner
				+ event.getDescription(), sessionInfo.getLocation(), dStartMilisStartEvent,
				dEndMilisStartEvent, getActivity());

		// Closes the "Dialog" dialog when it is open; in the direct-add path no such dialog
		// exists, and the null check skips it.
		DialogFragment dialogFragment = ((DialogFragment) getFragmentManager().findFragmentByTag(
				"Dialog"));
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	/*
	 * not add
	 */

	public void onDontAddClick() {
		// Called by the calendar dialog when the user declines; the event stays in the agenda and
		// only the dialog closes.
		DialogFragment dialogFragment = ((DialogFragment) getFragmentManager().findFragmentByTag(
				"Dialog"));
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	/**
	 * Gives AddToCalendarDialogFragment the fragment instance whose onAddClick and onDontAddClick
	 * it calls.
	 */
	public EventDescriptionFragment getMySelf() {
		return this;
	}

	/**
	 * After a vote, the statistics are re-read and shown in the same way as in the handler, and
	 * the rate button is hidden. The dialog stays open when no statistics are returned.
	 */
	@Override
	public void onRateDialogSubmitClick(DialogFragment dialog) {
		RateStatModel paperRate = Ratings.getPaperRate(getActivity(), currentCongress.getCongressId(), eventId);
		if (paperRate != null) {
			if (Ratings.isRatingsHidden(getActivity(), currentCongress)) {
				rlStatsNov.setText("Thank you!");
				rlStatsRating.setText("Voted");
			} else {
				rlStatsNov.setText(String.valueOf(paperRate.getNov()));
				rlStatsRating.setText(String.format("%1$.2f", paperRate.getAvg()));
			}
			rb.setVisibility(View.GONE);
			rlStatsView.setVisibility(View.VISIBLE);
			// The dialog's clicked flag is reset before dismissal whenever the dialog is a
			// RateDialog.
			if (dialog instanceof RateDialog) {
				((RateDialog) dialog).clicked = false;
			}
			dialog.dismiss();
		}
	}
}
