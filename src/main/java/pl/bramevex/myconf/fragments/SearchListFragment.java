/*
 * Runs a text search over a conference's sessions, events and people and shows the results in one
 * sticky-header list, with sessions first, then events, then people. Each search cancels any
 * running lookup and starts a background task that queries the database in pages of limit rows.
 * The task's onPostExecute posts a message to activityUIHandler, which copies the task's temporary
 * lists into the adapter's lists and calls updateAndContinue. That method refreshes the list and,
 * while any page came back full, queues the next page, advancing from by limit each time. Pausing
 * cancels the page in flight and rewinds from, and resuming restarts that page from
 * lastSearchingState.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.StringSimplifier;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.search.model.SearchActivityProvider;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchListFragment extends SherlockFragmentMy {


    /**
     * Bundle key for the id of the container that detail fragments, opened from result rows, are
     * placed into.
     */
    private static final String ARG_DETAILS_CONTAINER_ID = "detail_id";

    /**
     * Argument key for a search that runs once when the fragment first starts without saved state;
     * onActivityCreated removes it after use.
     */
    public static final String TEXT_TO_SEARCH = "textToSearch";

    /**
     * Keys for the first visible list row, the typed text and the progress bar visibility, kept
     * across recreation.
     */
    private static final String STATE_PARAM_LV_POS = "listPosition";
    private static final String STATE_PARAM_ET_TEXT = "searchText";
    private static final String STATE_PARAM_PB_VIS = "pbVisibility";


    private EditText searchEditText;
    private ImageButton searchButton;
    private StickyListHeadersListView lv;
    private SmoothProgressBar prb;
    /**
     * Page task currently running; a new page replaces it, and both search and onPause cancel it.
     */
    private AsyncTask<Void, Void, Void> th;
    private int currentListPosition;
    private String currentSearchText;
    private int detailsContainerId;

    /**
     * Fallback palette for track badges, used when a track's description is not a parseable color;
     * it is indexed by track id modulo colorsCount.
     */
    private TypedArray colors;
    /**
     * Shared parser for session times in the adapter's live-now check.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Default zone's offset from UTC in milliseconds, taken once in onCreate and added to stored
     * times to show them in device time.
     */
    private long offset;
    private Boolean preferenceTimezoneOn;
    /**
     * Conference offset from UTC in milliseconds, written by each page task from the database
     * value in seconds.
     */
    private long currentZoneLocalOffset;
    private SimpleDateFormat formatter;
    /**
     * The current moment, captured once in onCreate; a row shows the live icon when this instant
     * lies between its start and end.
     */
    private Date currentDateLocal;
    private SimpleDateFormat formatterDayMonth;
    private int defaultTrackColor;
    private int colorsCount = 0;

    private static boolean update;
    /**
     * Lists the adapter reads; activityUIHandler replaces them on the first page and appends to
     * them on later pages.
     */
    private ArrayList<PersonSearchModel> personModels;
    private ArrayList<CurrentSession> currentScheduledSessions;
    private ArrayList<CurrentEvent> currentScheduledEvents;

    private String sessionsSeparatorLabel, eventsSeparatorLabel, peopleSeparatorLabel;
    private int marginHalfDp, marginOneDp, personIconLargeSizePx, personIconSmallSizePx;
    private int textSizeSmallSp, textSizeLargeSp, textSizeExtraLargeSp;

    /**
     * Results of the latest page task, written on the background thread and read on the main
     * thread after the task posts its message; a kind the task did not query is null.
     */
    private ArrayList<PersonSearchModel> tmpPersonModels;
    private ArrayList<CurrentSession> tmpCurrentScheduledSessions;
    private ArrayList<CurrentEvent> tmpCurrentScheduledEvents;

    private EfficientAdapter eAdapter;
    /**
     * Paging window: from is the offset of the next page to request and is advanced by limit as
     * soon as a task starts, so while a task runs it already points past that task's page.
     */
    private int from = 0, limit = 50;
    /**
     * Set by onPause when a page was cancelled, so that onResume restarts the page and the handler
     * drops results in the meantime.
     */
    private boolean pauseSearching = false;
    /**
     * Text and finished flags of the search in progress; set by search and kept until
     * updateAndContinue sees the last page, then null.
     */
    private LastSearchingState lastSearchingState = null;
    /**
     * Roles legend shown with infinite duration; kept here so a list touch, its close icon or
     * another badge tap can hide it.
     */
    private Crouton infiniteCroutonRolesLegend;

    /**
     * Message codes: BEGIN replaces the result lists with the first page, and NEXT appends a later
     * page.
     */
    private final int DB_BEGIN_HANDLER = 1;
    private final int DB_NEXT_HANDLER = 2;

    /**
     * Kept in a field so the visibility survives view recreation of this retained fragment and can
     * be saved.
     */
    private int progressBarVisibility = View.GONE;
    Object synchronizedObject = new Object();


    /**
     * Builds the fragment with a detail container and a text that is searched once when the
     * fragment first starts.
     */
    public static SearchListFragment create(int detailsContainerId, String textToSearch) {

        SearchListFragment mine = new SearchListFragment();

        Bundle params = new Bundle();
        params.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
        params.putString(TEXT_TO_SEARCH, textToSearch);
        mine.setArguments(params);

        return mine;
    }

    /**
     * Same as the two-argument create, but with no initial search.
     */
    public static SearchListFragment create(int detailsContainerId) {

        SearchListFragment mine = new SearchListFragment();

        Bundle params = new Bundle();
        params.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
        mine.setArguments(params);

        return mine;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_view, container, false);
        Context appContext = getActivity().getApplicationContext();

        // Pixel sizes for role badges: 48 dp for large badges and 24 dp for small ones.
        personIconLargeSizePx = (int) Utils.convertDpToPixel(48, appContext);
        personIconSmallSizePx = (int) Utils.convertDpToPixel(24, appContext);
        // Half a dp rounded up to a whole pixel, so the badge margin is never zero; at density 3,
        // 0.5 dp is 1.5 px, which gives 2 px here and 4 px for marginOneDp.
        marginHalfDp = (int) Math.ceil(Utils.convertDpToPixel(0.5f, appContext));
        marginOneDp = marginHalfDp * 2;

        // Text sizes for the extra large, large and small badge layouts, read from dimension
        // resources.
        textSizeSmallSp = (int) getResources().getDimension(R.dimen.peopleRolesSTextsize);
        textSizeLargeSp = (int) getResources().getDimension(R.dimen.peopleRolesMTextsize);
        textSizeExtraLargeSp = (int) getResources().getDimension(R.dimen.peopleRolesLTextsize);

        searchEditText = (EditText) view.findViewById(R.id.searchet);
        searchButton = (ImageButton) view.findViewById(R.id.searchbt);

        lv = (StickyListHeadersListView) view.findViewById(R.id.speakerslist);
        lv.setFastScrollEnabled(true);
        // Remembers the first visible row whenever scrolling stops.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    currentListPosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Any touch on the list hides an open roles legend; returning false lets the list still
        // handle scrolling and clicks.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (infiniteCroutonRolesLegend != null) {
                    Crouton.hide(infiniteCroutonRolesLegend);
                    infiniteCroutonRolesLegend = null;
                }
                return false;
            }
        });

        // When the retained fragment gets a new view, the last typed text is put back.
        if (currentSearchText != null)
            searchEditText.setText(currentSearchText);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Searches on the keyboard's Next or Done action or on an Enter key press;
                // returning false keeps the default handling of the action.
                if ((EditorInfo.IME_ACTION_NEXT == actionId) ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ||
                        (EditorInfo.IME_ACTION_DONE == actionId)) {
                    String searchText = searchEditText.getText().toString();
                    search(searchText);
                }

                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchedText = searchEditText.getText().toString();
                search(searchedText);
            }
        });
        // Mirrors every edit into currentSearchText, so the text can be restored with the next
        // view.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentSearchText = s.toString();
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    currentListPosition = absListView.getFirstVisiblePosition();

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Visibility comes from the field, so a search still running after recreation keeps its
        // progress bar.
        prb = (SmoothProgressBar) view.findViewById(R.id.search_progress);
        prb.setVisibility(progressBarVisibility);
        AnimationManager.setAnimationOnObject(lv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);

        // ustawianie parametrów listy
        lv.setAdapter(eAdapter);
        // The adapter still sees the fragment's result lists, so the saved row is restored only if
        // it lies within the current count.
        lv.setOnItemClickListener(searchItemClickEvent);
        if (lv != null) {
            if ((lv.getAdapter() != null)) {
                if ((currentListPosition >= 0) && (currentListPosition < lv.getAdapter().getCount()))
                    lv.setSelection(currentListPosition);
            }
        }

        return view;
    }

    /**
     * Saved list position, text and progress bar state replace the fields. Without saved state,
     * the search passed in the arguments runs once and is then removed, so a later start does not
     * run it again.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if (bundle != null) {
            if (bundle.containsKey(STATE_PARAM_LV_POS)) {
                currentListPosition = bundle.getInt(STATE_PARAM_LV_POS);
            }

            if (bundle.containsKey(STATE_PARAM_ET_TEXT)) {
                currentSearchText = bundle.getString(STATE_PARAM_ET_TEXT);
                searchEditText.setText(currentSearchText);
            }

            if (bundle.containsKey(STATE_PARAM_PB_VIS)) {
                progressBarVisibility = bundle.getInt(STATE_PARAM_PB_VIS);
                prb.setVisibility(progressBarVisibility);
            }
        } else {
            // odczytanie tekstu do wyszukania
            Bundle params = getArguments();
            if (params.containsKey(SearchListFragment.TEXT_TO_SEARCH)) {

                // wyszukiwanie tekstu
                String textToSearch = params.getString(SearchListFragment.TEXT_TO_SEARCH);
                if (textToSearch != null) {
                    searchEditText.setText(textToSearch);
                    currentSearchText = textToSearch;
                    search(textToSearch);

                    // a potem usuwanie z przekazywanych parametrów
                    getArguments().remove(SearchListFragment.TEXT_TO_SEARCH);
                }
            }
        }
    }

    /**
     * A new adapter is made on every attach; because the fragment is retained, its data lists
     * survive and the new adapter shows them again. The adapter's padding fields call getActivity,
     * which super.onAttach has already set.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        eAdapter = new EfficientAdapter();
        eAdapter.setLayoutInflater(activity.getLayoutInflater());
    }

    /**
     * Prepares formatters, labels, track colors and time zone data for the rows, and marks the
     * fragment retained so searches and results survive configuration changes.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatterDayMonth = new SimpleDateFormat("MMM dd");
        sessionsSeparatorLabel = getString(R.string.search_separator_sessions);
        eventsSeparatorLabel = getString(R.string.search_separator_events);
        peopleSeparatorLabel = getString(R.string.search_separator_people);
        Resources res = getResources();
        defaultTrackColor = res.getColor(R.color.agenda_menu_subject);
        colors = res.obtainTypedArray(R.array.colors);
        colorsCount = colors.length();
        // Offset of the default zone at this moment, in milliseconds, with daylight saving
        // included.
        offset = TimeZone.getDefault().getOffset(new Date().getTime());
        preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
        //czasy lokalny z systemu, nie przeliczany na utc po timezone -
        currentDateLocal = new GregorianCalendar().getTime();
        setRetainInstance(true);
        Bundle arguments = getArguments();
        // The container id is read only when the arguments carry it; otherwise it stays 0.
        if (arguments != null && !arguments.isEmpty()) {
            if (arguments.containsKey(ARG_DETAILS_CONTAINER_ID)) {
                detailsContainerId = arguments.getInt(ARG_DETAILS_CONTAINER_ID);
            }
        }
    }

    /**
     * A running search is cancelled and from is moved back one page, so onResume asks for the same
     * page again. A cancelled AsyncTask does not run onPostExecute, so it posts no result.
     */
    @Override
    public void onPause() {
        if (lastSearchingState != null) {
            th.cancel(true);
            pauseSearching = true;
            from -= limit;
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (update)
            update = false;
        // wznawianie pobierania danych z bazy co 50
        if (pauseSearching && lastSearchingState != null) {
            // Restarts the interrupted page with the same text and finished flags. Example: a
            // pause during the page at offset 50 leaves from at 50; the new task asks for rows
            // from 50 and from becomes 100. A pause during the first page restarts at 0, which
            // again posts BEGIN.
            pauseSearching = false;
            th = new GetDataFromDBAT(getActivity().getApplicationContext(), lastSearchingState.text, from, limit, lastSearchingState.gotAllSessions, lastSearchingState.gotAllEvents).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            from += limit;
        }

    }

    /**
     * Needs at least three characters after trimming; otherwise it only shows a hint. Diacritics
     * are stripped before querying.
     */
    private void search(String textToSearch) {
        if (textToSearch == null || textToSearch.trim().length() < 3) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        textToSearch = StringSimplifier.stripDiacritics(textToSearch);

        // Restarting at offset 0 makes the first task post DB_BEGIN_HANDLER, which replaces the
        // old results instead of appending to them.
        from = 0;
        progressBarVisibility = View.VISIBLE;
        prb.setVisibility(View.VISIBLE);
        lastSearchingState = new LastSearchingState(textToSearch, false, false);

        // Cancelling the previous task and dropping its queued messages keeps pages of an older
        // search out of the new results.
        if (th != null) {
            th.cancel(true);
            th = null;
        }
        activityUIHandler.removeMessages(DB_BEGIN_HANDLER);
        activityUIHandler.removeMessages(DB_NEXT_HANDLER);

        // SERIAL_EXECUTOR runs page tasks one after another, so no two tasks write the temporary
        // lists at the same time.
        th = new GetDataFromDBAT(getActivity().getApplicationContext(), textToSearch, from, limit, false, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        from += limit;


    }

    /**
     * Maps the clicked row to its model; anything that is neither an event nor a session is
     * treated as a person, matching the adapter's order of sessions, events, people.
     */
    private AdapterView.OnItemClickListener searchItemClickEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // pozyskanie modelu obiektu w liscie

            if (eAdapter != null) {
                Object model = eAdapter.getItem(position);
                if (model != null) {

                    // wywolywanie handlera klikania
                    if (model instanceof CurrentEvent) {
                        eventClick(((CurrentEvent) model).getEvent_id());
                    } else if (model instanceof CurrentSession) {
                        sessionClick(((CurrentSession) model).getSessionId());
                    } else {
                        PersonSearchModel psm = (PersonSearchModel) model;
                        peopleClick(psm.getContactInfoID(), psm.getEmail(), psm.getOtherUniqueIdentifier());

                    }
                }
            }
        }
    };

    /**
     * Each click handler opens a detail fragment in detailsContainerId; nothing happens if the
     * activity is not a FragmentSwitcher.
     */
    private void sessionClick(int sessionId) {
        //otwarcie listy eventów w danej sesji
        FragmentActivity act = getActivity();
        if (act instanceof FragmentSwitcher) {
            ((FragmentSwitcher) act).switchFragment(detailsContainerId, SessionEventListFragment.newInstance(sessionId, detailsContainerId),
                    0, null);
        }
    }

    private void eventClick(int event_id) {
        //otwarcie opisu wydarzenia
        FragmentActivity act = getActivity();
        if (act instanceof FragmentSwitcher) {
            ((FragmentSwitcher) act).switchFragment(detailsContainerId, EventDescriptionFragment.newInstance(event_id), 0, null);
        }
    }

    private void peopleClick(int itemInfoId, String email, String otherUniqueIdentifier) {
        // otwarcie opisu osoby
        FragmentActivity act = getActivity();
        if (act instanceof FragmentSwitcher) {

            ((FragmentSwitcher) act).switchFragment(detailsContainerId, PersonDescriptionFragement.newInstance(itemInfoId, email, otherUniqueIdentifier, detailsContainerId), 0, null);
        }
    }


    /**
     * Reads current values straight from the views, because the scroll position is otherwise
     * recorded only when scrolling stops.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (lv != null) {
            currentListPosition = lv.getFirstVisiblePosition();
            outState.putInt(STATE_PARAM_LV_POS, currentListPosition);
        }
        if (searchEditText != null) {
            currentSearchText = searchEditText.getText().toString();
            outState.putString(STATE_PARAM_ET_TEXT, currentSearchText);
        }
        if (prb != null) {
            progressBarVisibility = prb.getVisibility();
            outState.putInt(STATE_PARAM_PB_VIS, progressBarVisibility);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Snapshot needed to resume paging: the simplified text and whether sessions and events are
     * already complete, which become the dontLook flags of the next task.
     */
    private static class LastSearchingState {
        String text;
        boolean gotAllSessions;
        boolean gotAllEvents;

        public LastSearchingState(String text, boolean gotAllSessions, boolean gotAllEvents) {
            this.text = text;
            this.gotAllSessions = gotAllSessions;
            this.gotAllEvents = gotAllEvents;
        }
    }

    /**
     * Flat list over three backing lists: positions 0 to s-1 are sessions, then events, then
     * people. Example: with 3 sessions, 2 events and 4 people, the count is 9, position 4 is event
     * index 1 and position 6 is person index 1. A null list counts as empty.
     */
    private class EfficientAdapter extends BaseAdapter implements StickyListHeadersAdapter {


        private LayoutInflater mInflater;
        /**
         * Computed when the adapter is built in onAttach: 8 dp of padding around the placeholder
         * logo and 2 dp around a loaded picture.
         */
        private int dpLogoPadding = (int) Utils.convertDpToPixel(8, getActivity()),
                padding = (int) Utils.convertDpToPixel(2, getContext());

        public EfficientAdapter() {

        }

        public void setLayoutInflater(LayoutInflater mInflater) {
            this.mInflater = mInflater;
        }

        /**
         * View type values also give the order of the groups in the list.
         */
        public final static int TYPE_SESSION = 0;
        public final static int TYPE_EVENT = 1;
        public final static int TYPE_PEOPLE = 2;


        @Override
        public int getCount() {
            return (currentScheduledSessions != null ? currentScheduledSessions.size() : 0) +
                    (currentScheduledEvents != null ? currentScheduledEvents.size() : 0) +
                    (personModels != null ? personModels.size() : 0);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int noCurrSess = currentScheduledSessions != null ? currentScheduledSessions.size() : 0;
            int noCurrEve = currentScheduledEvents != null ? currentScheduledEvents.size() : 0;

            if (position < noCurrSess) {
                return TYPE_SESSION;
            } else if (position < noCurrSess + noCurrEve) {
                return TYPE_EVENT;
            } else {
                return TYPE_PEOPLE;
            }
        }

        @Override
        public Object getItem(int position) {
            Object model = null;
            int noCurrSess = currentScheduledSessions != null ? currentScheduledSessions.size() : 0;
            int noCurrEve = currentScheduledEvents != null ? currentScheduledEvents.size() : 0;

            int type = getItemViewType(position);
            if (type == TYPE_EVENT) {
                model = currentScheduledEvents.get(position - noCurrSess);
            } else if (type == TYPE_SESSION) {
                model = currentScheduledSessions.get(position);
            } else if (type == TYPE_PEOPLE) {
                model = personModels.get(position - (noCurrSess + noCurrEve));
            }
            return model;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Session row with time range, day label, track color, live icon, title, chairs and place.
         * A view is reused only if it is tagged ses, because the list mixes layouts.
         */
        private View getSessionElementView(int position, View convertView) {

            if (convertView == null || !convertView.getTag().equals("ses"))
                convertView = mInflater.inflate(R.layout.search_session_list_elem, null);

            convertView.setTag("ses");
            final CurrentSession currentSession = (CurrentSession) getItem(position);
            // The two-line time range is shown only when both start and end exist; the day label
            // needs only the start.
            boolean a = currentSession.getStartTime() != null;
            boolean b = currentSession.getEndTime() != null;
            String text = "", day = "";
            if (a & b) {
                text = getTimeString(currentSession);
            }

            try {
                if (a) {
                    // The day label is the stored start shifted by the device offset, formatted as
                    // a short month name and day.
                    final Date dayLabelDate = formatter.parse(timeLocalized(currentSession.getStartTime(), offset));
                    day += formatterDayMonth.format(dayLabelDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //czasy start i end
            String startTim = null, endTim = null;
            // With UTC columns present and the time zone preference on, UTC times shifted to
            // device time are used; otherwise the stored times are used. endTim stays null when
            // there is no end.
            if (currentSession.getStartTime() != null) {
                startTim = utcColumnSExist && preferenceTimezoneOn ? timeLocalized(currentSession.getStartTimeUTC(), offset) : currentSession.getStartTime();
                endTim = currentSession.getEndTime() != null ? utcColumnSExist && preferenceTimezoneOn ? timeLocalized(currentSession.getEndTimeUTC(), offset) : currentSession.getEndTime() : null;

            }
            (((TextView) convertView.findViewById(R.id.my_agenda_sess_start_time))).setText(text);
            TextView day_view = (TextView) convertView.findViewById(R.id.my_agenda_sess_day);
            TextView track = (TextView) convertView.findViewById(R.id.my_agenda_sess_track);

            //obsluga konczacego sie wydarzenia
            LottieAnimationView liveRoundIcon = (LottieAnimationView) convertView.findViewById(R.id.my_agenda_sess_elem_ongoing_icon);

            // The first track's description is tried as a color string; if parsing throws, the
            // palette is used by id. With id 7 and 5 palette colors, the index is 7 % 5 = 2.
            ArrayList<TrackModel> trackList = currentSession.getTrackList();
            if (trackList != null && trackList.size() > 0) {
                try {
                    track.setBackgroundColor(Color.parseColor(trackList.get(0).getDescription()));
                } catch (Exception e) {
                    track.setBackgroundColor(colors.getColor(trackList.get(0).getId() % colorsCount, 0));
                }
            } else {
                track.setBackgroundColor(defaultTrackColor);
            }
            //czy event sie aktualnie odbywa
            Date sessionStartLocal = null;
            Date sessionStopLocal = null;
            // Live check: times that are not already localized are shifted by the device and
            // conference offsets, then compared with currentDateLocal. The icon shows only when
            // the start is not after now and the end is not before now.
            if (startTim != null) try {
                if (utcColumnSExist && preferenceTimezoneOn) {
                    sessionStartLocal = dateFormatter.parse(startTim);
                    sessionStopLocal = dateFormatter.parse(endTim);

                } else {
                    sessionStartLocal = dateFormatter.parse((timeLocalized(startTim, offset + currentZoneLocalOffset)));
                    sessionStopLocal = dateFormatter.parse((timeLocalized(endTim, offset + currentZoneLocalOffset)));

                }
                if (sessionStartLocal.after(currentDateLocal) || sessionStopLocal.before(currentDateLocal)) {
                    liveRoundIcon.setVisibility(View.GONE);
                } else {
                    liveRoundIcon.setVisibility(View.VISIBLE);
                    liveRoundIcon.setAnimation(R.raw.clockpurpleanimation);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            day_view.setText(day);
            ((RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_subject)).setText(currentSession.getSessionName());
            // The chair line starts with the chair label and lists each person's full name,
            // separated by commas. Names that are blank after trimming are skipped, and the final
            // separator is removed. Example: Ann Lee plus a person with empty names gives the
            // label, a space and Ann Lee.
            String chairs = "";
            ArrayList<PersonModel> sesPersonList = currentSession.getSessionPersons();
            if (sesPersonList != null) {
                chairs = getString(R.string.chair) + " ";
                for (final PersonModel model : sesPersonList) {
                    String tmpChair = model.getName() + " " + model.getLastName();
                    chairs += tmpChair.trim().length() > 0 ? tmpChair + ", " : "";
                }
                if (chairs.endsWith(", ")) {
                    chairs = chairs.substring(0, chairs.length() - 2);
                }
            }

            ((RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_chairs)).setText(chairs);

            RobotoTextView myagendaEveElemTitle = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
            if (currentSession.getSessionPlace() != null) {
                myagendaEveElemTitle.setText(String.format("%s %s", getResources().getString(R.string.my_agenda_location_string), currentSession.getSessionPlace()));
            }

            return convertView;
        }

        /**
         * Event row, built like a session row; it also shows the parent's name, and the event's
         * own title when there is one.
         */
        private View getEventElementView(int position, View convertView) {
            if (convertView == null || !convertView.getTag().equals("eve")) {
                convertView = mInflater.inflate(R.layout.search_event_list_elem, null);
            }
            convertView.setTag("eve");
            final CurrentEvent currentEvent = (CurrentEvent) getItem(position);

            boolean a = currentEvent.getStartTime() != null;
            boolean b = currentEvent.getEndTime() != null;
            String text = "", day = "";
            if (a & b) {
                text = getTimeString(currentEvent);
            }
            try {
                if (a) {
                    final Date dayLabelDate = formatter.parse(timeLocalized(currentEvent.getStartTime(), offset));
                    day += formatterDayMonth.format(dayLabelDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //czasy start i end
            String startTim = null, endTim = null;
            if (currentEvent.getStartTime() != null) {
                startTim = utcColumnSExist && preferenceTimezoneOn ? timeLocalized(currentEvent.getStartTimeUTC(), offset) : currentEvent.getStartTime();
                endTim = currentEvent.getEndTime() != null ? utcColumnSExist && preferenceTimezoneOn ? timeLocalized(currentEvent.getEndTimeUTC(), offset) : currentEvent.getEndTime() : null;

            }
            (((TextView) convertView.findViewById(R.id.my_agenda_event_start_time))).setText(text);
            (((TextView) convertView.findViewById(R.id.my_agenda_event_day))).setText(day);
            TextView track = (TextView) convertView.findViewById(R.id.my_agenda_event_sess_track);


            //obsluga konczacego sie wydarzenia
            LottieAnimationView liveRoundIcon = (LottieAnimationView) convertView.findViewById(R.id.my_agenda_event_elem_ongoing_icon);


            ArrayList<TrackModel> trackList = currentEvent.getTrackList();
            if (trackList != null && trackList.size() > 0) {
                try {
                    track.setBackgroundColor(Color.parseColor(trackList.get(0).getDescription()));
                } catch (Exception e) {
                    track.setBackgroundColor(colors.getColor(trackList.get(0).getId() % colorsCount, 0));
                }
            } else {
                track.setBackgroundColor(defaultTrackColor);
            }
            //czy event sie aktualnie odbywa

            Date sessionStartLocal = null;
            Date sessionStopLocal = null;
            if (startTim != null) try {
                if (utcColumnSExist && preferenceTimezoneOn) {
                    sessionStartLocal = dateFormatter.parse(startTim);
                    sessionStopLocal = dateFormatter.parse(endTim);

                } else {
                    sessionStartLocal = dateFormatter.parse((timeLocalized(startTim, offset + currentZoneLocalOffset)));
                    sessionStopLocal = dateFormatter.parse((timeLocalized(endTim, offset + currentZoneLocalOffset)));
                }
                if (sessionStartLocal.after(currentDateLocal) || sessionStopLocal.before(currentDateLocal)) {
                    liveRoundIcon.setVisibility(View.GONE);
                } else {
                    liveRoundIcon.setVisibility(View.VISIBLE);
                    liveRoundIcon.setAnimation(R.raw.clockpurpleanimation);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            ((RobotoTextView) convertView.findViewById(R.id.my_agenda_event_sess_name)).setText(currentEvent.getParentName());
            RobotoTextView evName = (RobotoTextView) convertView.findViewById(R.id.my_agenda_event_elem_subject);

            if (currentEvent.getSessionName() != null) {
                evName.setText(currentEvent.getSessionName());
            }
            return convertView;
        }

        /**
         * Person row with full name, picture or role badges, and phone text. Exceptions while
         * filling the row are ignored, so a bad model leaves a partly filled row.
         */
        private View getPeopleElementView(final int position, View convertView) {
            if (convertView == null || !convertView.getTag().equals("ppl")) {
                convertView = mInflater.inflate(R.layout.speakers_element_list, null);
            }
            convertView.setTag("ppl");

            TextView name = (TextView) convertView.findViewById(R.id.speaker_name);
            TextView extra = (TextView) convertView.findViewById(R.id.person_extra);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.speaker_list_icon);
            ViewSwitcher switcher = (ViewSwitcher) convertView.findViewById(R.id.speaker_list_icon_container);
            GridLayout rolesGridView = (GridLayout) convertView.findViewById(R.id.speaker_list_icon_gridview);

            PersonSearchModel model = (PersonSearchModel) getItem(position);

            try {
                String nameText = String.format("%s %s", model.getName(), model.getFamilyName());
                name.setText(nameText);

                // Picture choice: first an image stored on the device, then the remote picture
                // link loaded by ImageLoader at full opacity, and otherwise the placeholder dimmed
                // to 40 percent with larger padding.
                Drawable d = MemoryAccess.getImage(model.getImageLocation(), getActivity());
                if (d != null) {
                    iconView.setImageDrawable(d);
                } else {
                    String url = model.getAttendeePictureLink();
                    if (url != null && !url.isEmpty()) {
                        iconView.setAlpha(1.0f);
                        iconView.setPadding(padding, padding, padding, padding);
                        ImageLoader.getInstance().displayImage(url, iconView);

                    } else {
                        iconView.setAlpha(0.4f);
                        iconView.setPadding(dpLogoPadding, dpLogoPadding, dpLogoPadding, dpLogoPadding);
                        iconView.setImageResource(R.drawable.grey_c4me_placeholder);
                    }
                }
                //extra menu
                if (model.getPhone() != null && model.getPhone().length() > 0) {
                    // Line breaks stored as '<br />' are joined with commas for the one-line extra
                    // text.
                    String extraTxt = model.getPhone().replaceAll("<br />", ", ");
                    extra.setText(extraTxt);
                } else {
                    extra.setText("");
                }

                // The model travels in the switcher's tag, so the click listener reads the model
                // of the row the recycled view shows now.
                switcher.setTag(model);
                switcher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (infiniteCroutonRolesLegend != null) {
                            Crouton.hide(infiniteCroutonRolesLegend);
                            infiniteCroutonRolesLegend = null;
                        }
                        Object tag = view.getTag();
                        PersonSearchModel model = (PersonSearchModel) tag;

                        // Tapping the badges replaces any open legend with one for this person; it
                        // stays until a list touch, its close icon or another tap hides it.
                        if (model.getPersonRoles() != null) {
                            try {
                                View cv = prepareCroutonRolesView(model);
                                Crouton infinitive = Crouton.make(getActivity(), cv);
                                infiniteCroutonRolesLegend = infinitive;
                                Configuration configuration = new Configuration.Builder()
                                        .setDuration(Configuration.DURATION_INFINITE)
                                        .build();

                                infinitive.setConfiguration(configuration);
                                infinitive.show();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                prepareIconsView(switcher, rolesGridView, model, d);
            } catch (Exception ignored) {
            }

            return convertView;
        }


        /**
         * Builds the legend: for each role, a colored square with the role's first letter in upper
         * case, followed by the rest of the role text. Example: the role speaker gives a badge S
         * and the text peaker. The first four roles each get their own color, and later roles
         * reuse the fourth. Throws when the model has no roles.
         */
        private View prepareCroutonRolesView(PersonSearchModel model) throws SpeakersListFragment.NoPersonRolesException {

            if (model == null || model.getPersonRoles() == null || model.getPersonRoles().size() <= 0)
                throw new SpeakersListFragment.NoPersonRolesException("There is no roles related with the contactinfo id: " + model.getContactInfoID());

            View croutonView = LayoutInflater.from(getContext()).inflate(R.layout.roles_legend_crouton, null);
            ImageView cancelIv;
            cancelIv = (ImageView) croutonView.findViewById(R.id.close_iv);

            LinearLayout linearLayout = (LinearLayout) croutonView.findViewById(R.id.roles_container_ll);
            cancelIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infiniteCroutonRolesLegend != null) {
                        Crouton.hide(infiniteCroutonRolesLegend);
                        infiniteCroutonRolesLegend = null;
                    }
                }
            });
            int colors[] = {Color.argb(255, 14, 174, 236), Color.argb(255, 49, 176, 107), Color.argb(255, 225, 170, 15), Color.argb(255, 244, 68, 140)};
            String[] groles = null;
            int rolesSize = model.getPersonRoles().size();
            groles = new String[rolesSize];
            try {
                groles = model.getPersonRoles().toArray(groles);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Badges are squares at the small icon size, with a gap of an eighth of that size; the
            // text after a badge gets a gap of a third. At 24 dp and density 2, that means 48 px
            // squares with 6 px and 16 px gaps.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(personIconSmallSizePx, personIconSmallSizePx);
            int d = personIconSmallSizePx / 8;
            params.setMargins(0, 0, d, 0);
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, personIconSmallSizePx);
            d = personIconSmallSizePx / 3;
            paramsText.setMargins(0, 0, d, 0);
            Activity activity = getActivity();
            Context context = activity.getApplicationContext();

            for (int i = 0; i < rolesSize; i++) {
                RobotoLightTextView tv = new RobotoLightTextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);

                // An empty role gives an empty badge and empty text.
                String role0 = groles[i].length() > 0 ? groles[i].substring(1) : "";
                tv.setText((groles[i].length() > 0 ? groles[i].substring(0, 1) : "").toUpperCase());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmallSp);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setLayoutParams(params);
                switch (i) {
                    case 0:
                        tv.setBackgroundColor(colors[0]);
                        break;
                    case 1:
                        tv.setBackgroundColor(colors[1]);
                        break;
                    case 2:
                        tv.setBackgroundColor(colors[2]);
                        break;
                    case 3:
                        tv.setBackgroundColor(colors[3]);
                        break;
                    default:
                        tv.setBackgroundColor(colors[3]);
                        break;
                }
                linearLayout.addView(tv);
                RobotoLightTextView tv2 = new RobotoLightTextView(context);
                tv2.setGravity(Gravity.CENTER);
                tv2.setTextColor(Color.WHITE);
                tv2.setText(role0);
                tv2.setBackgroundColor(16777215);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmallSp);
                tv2.setTypeface(null, Typeface.BOLD);
                tv2.setLayoutParams(paramsText);
                linearLayout.addView(tv2);
            }
            return croutonView;
        }

        /**
         * Header view holding the group label; it is tagged sep so only header views are reused
         * for headers.
         */
        private View getSeparatorElementView(int position, View convertView, String separatorLabel) {
            if (convertView == null || !convertView.getTag().equals("sep")) {
                convertView = mInflater.inflate(R.layout.search_separator_list_elem, null);
            }
            convertView.setTag("sep");
            ((TextView) convertView.findViewById(R.id.search_separator_text)).setText(separatorLabel);
            return convertView;
        }

        /**
         * Dispatches on the view type; every position maps to one of the three types, so a view is
         * always built.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            int type = getItemViewType(position);

            View view = null;

            switch (type) {
                case TYPE_EVENT:
                    view = getEventElementView(position, convertView);
                    break;
                case TYPE_SESSION:
                    view = getSessionElementView(position, convertView);
                    break;
                case TYPE_PEOPLE:
                    view = getPeopleElementView(position, convertView);
                    break;
            }
            return view;
        }

        /**
         * Sticky header for the row's group; its label follows the same split by type.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_EVENT)
                return getSeparatorElementView(position, convertView, eventsSeparatorLabel);
            else if (type == TYPE_SESSION)
                return getSeparatorElementView(position, convertView, sessionsSeparatorLabel);
            else
                return getSeparatorElementView(position, convertView, peopleSeparatorLabel);
        }

        /**
         * Header ids equal the type values, so neighbouring rows of one kind share a header:
         * sessions 0, events 1, people 2.
         */
        @Override
        public long getHeaderId(int position) {
            int type = getItemViewType(position);
            if (type == TYPE_EVENT)
                return 1;
            else if (type == TYPE_SESSION)
                return 0;
            else
                return 2;
        }

    }

    /**
     * Copies each list through the models' copy constructors; a null input gives null, which the
     * handler reads as a kind that was not queried.
     */
    private static ArrayList<CurrentSession> cloneListCurrentSession(ArrayList<CurrentSession> list) {
        ArrayList<CurrentSession> listOut = null;
        if (list != null) {
            listOut = new ArrayList<>(list.size());
            for (final CurrentSession stand : list) {
                final CurrentSession copy = new CurrentSession(stand);
                listOut.add(copy);
            }
        }
        return listOut;
    }

    private static ArrayList<PersonSearchModel> cloneListPersons(ArrayList<PersonSearchModel> list) {
        ArrayList<PersonSearchModel> listOut = null;
        if (list != null) {
            listOut = new ArrayList<>(list.size());
            for (final PersonSearchModel stand : list) {
                final PersonSearchModel copy = new PersonSearchModel(stand);
                listOut.add(copy);
            }
        }
        return listOut;
    }

    private static ArrayList<CurrentEvent> cloneListCurrentEvent(ArrayList<CurrentEvent> list) {
        ArrayList<CurrentEvent> listOut = null;
        if (list != null) {
            listOut = new ArrayList<>(list.size());
            for (final CurrentEvent stand : list) {
                final CurrentEvent copy = new CurrentEvent(stand);
                listOut.add(copy);
            }
        }
        return listOut;
    }

    /**
     * Handles messages on the thread that created the fragment, because it is built without a
     * Looper argument. Messages are ignored when the fragment has no activity or the search is
     * paused. The from > 0 check passes after any task start, since search and updateAndContinue
     * advance from right after starting a task.
     */
    private Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            Context holderApplicationContext = getActivity();
            if (holderApplicationContext != null) {
                holderApplicationContext = holderApplicationContext.getApplicationContext();
            }
            if (holderApplicationContext != null) {
                switch (inputMessage.what) {
                    // First page: the adapter's lists become copies of the fetched lists, which
                    // drops the results of any earlier search.
                    case DB_BEGIN_HANDLER:
                        if (!pauseSearching && from > 0) {
                            // kopiowanie pobranych danych do odpowiednich pól
                            currentScheduledSessions = cloneListCurrentSession(tmpCurrentScheduledSessions);
                            currentScheduledEvents = cloneListCurrentEvent(tmpCurrentScheduledEvents);
                            personModels = cloneListPersons(tmpPersonModels);
                            updateAndContinue(inputMessage.obj.toString());
                        }
                        break;
                    case DB_NEXT_HANDLER:
                        if (!pauseSearching && from > 0) {
                            // kopiowanie pobranych danych do odpowiednich pól

                            // dodawanie ich do obecnych danych
                            {
                                // Later pages: only kinds that were queried are appended. People
                                // are fetched only with the first page, so their list is left as
                                // it is.
                                ArrayList<CurrentSession> currentSessions = cloneListCurrentSession(tmpCurrentScheduledSessions);
                                ArrayList<CurrentEvent> currentEvents = cloneListCurrentEvent(tmpCurrentScheduledEvents);
                                ArrayList<PersonSearchModel> personModelsTmp = cloneListPersons(tmpPersonModels);
                                if (tmpCurrentScheduledSessions != null) {
                                    currentScheduledSessions.addAll(currentSessions);
                                }
                                if (tmpCurrentScheduledEvents != null) {
                                    currentScheduledEvents.addAll(currentEvents);
                                }
                                if (tmpPersonModels != null) {
                                    personModels.addAll(personModelsTmp);
                                }
                            }
                            // aktualizowanie UI
                            updateAndContinue(inputMessage.obj.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Refreshes the list, then decides whether another page is needed: a kind that came back with
     * limit rows may have more. Example with limit 50: 50 sessions and 12 events give
     * gotAllSessions false and gotAllEvents true, so the next task at from 50 queries only
     * sessions. A kind that was not queried (null) counts as complete.
     */
    private void updateAndContinue(String searchText) {

        eAdapter.notifyDataSetChanged();
        boolean gotAllSessions = true, gotAllEvents = true;
        if (tmpCurrentScheduledSessions != null && tmpCurrentScheduledSessions.size() >= limit) {
            gotAllSessions = false;
        }
        if (tmpCurrentScheduledEvents != null && tmpCurrentScheduledEvents.size() >= limit) {
            gotAllEvents = false;
        }
        // All kinds are complete, so the pending state is cleared, the progress bar is hidden and
        // the soft keyboard is closed.
        if (gotAllSessions && gotAllEvents) {
            // proces dobrnął do końca!
            lastSearchingState = null;
            progressBarVisibility = View.GONE;
            prb.setVisibility(View.GONE);
            //chowanie klawiatury
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        } else {
            // kontynuuj pobieranie danych
            lastSearchingState = new LastSearchingState(searchText, gotAllSessions, gotAllEvents);
            // The next page uses the text carried in the message, so it continues the same search
            // that produced this page.
            th = new GetDataFromDBAT(getActivity().getApplicationContext(), searchText, from, limit, gotAllSessions, gotAllEvents).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            from += limit;
        }

    }


    /*
     * G E T   D A T A   T H R E A D  (background)
     */
    private boolean utcColumnSExist = false;

    /**
     * Background page query. Each instance reads one page of sessions and events starting at
     * fromT, with limitT rows, and skips kinds flagged as complete; on the first page it also
     * reads all matching people. Results go into the fragment's tmp fields, where
     * activityUIHandler picks them up.
     */
    private class GetDataFromDBAT extends AsyncTask<Void, Void, Void> {

        String searchText;
        int fromT;
        int limitT;
        boolean dontLookForSessions;
        boolean dontLookForEvents;
        Context ctx;
        int congressId;

        /**
         * The congress id is read when the task is built and reused in the queries.
         */
        public GetDataFromDBAT(Context appContext, String searchText, int from, int limit, boolean dontLookForSessions, boolean dontLookForEvents) {
            this.searchText = searchText;
            this.fromT = from;
            this.limitT = limit;
            this.dontLookForSessions = dontLookForSessions;
            this.dontLookForEvents = dontLookForEvents;
            this.ctx = appContext;

            congressId = currentCongress.getCongressObject().getLocalId();
        }

        private GetDataFromDBAT() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("GetDataFromDB", "working.. (ctx=" + ctx + ")");
            if (ctx != null) {

                // Holds the read lock for this congress's name while the database is open; other
                // readers can share it, but a holder of the same lock's write lock is excluded
                // meanwhile.
                final ReentrantReadWriteLock.ReadLock lock = LockMultiton
                        .getInstance(currentCongress.getCongressObject().getName())
                        .readLock();

                lock.lock();
                DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
                SQLiteDatabase myDataBase = myDbHelper.openDatabase();

                /*
                 *  IMPORTANT!
                 *  fromT == 0 oznacza poczatek, czyli trzeba wyszukać uczestników, nie ma need do szukania n+1 uczestnika
                 */

                if (!dontLookForSessions)
                    tmpCurrentScheduledSessions = SearchActivityProvider.searchSessions(ctx, congressId, searchText, fromT, limitT, myDataBase);
                else
                    tmpCurrentScheduledSessions = null;
                if (!dontLookForEvents) {
                    tmpCurrentScheduledEvents = SearchActivityProvider.searchEvents(ctx, congressId, searchText, fromT, limitT, myDataBase);
                } else
                    tmpCurrentScheduledEvents = null;

                // People are fetched only with the first page, and without paging.
                if (fromT == 0) {
                    tmpPersonModels = SearchActivityProvider.getPeople(ctx, myDataBase, searchText);
                } else
                    tmpPersonModels = null;

                // Also refreshes the UTC-column flag and the conference offset (converted from
                // seconds to milliseconds), which the rows read when formatting times.
                utcColumnSExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), myDataBase, "tsession");
                currentZoneLocalOffset = AgendaActivityProvider.getConferenceOffsetFromUTC(ctx, myDataBase) * 1000L;

                myDbHelper.closeDatabase();
                lock.unlock();
            }
            return null;
        }

        /**
         * Posts a message instead of updating directly; the message carries the search text, and
         * fromT decides whether the results replace or extend the list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // wysyłanie odpowiedzi do UI Handlera
            Message message = activityUIHandler.obtainMessage();
            if (fromT == 0)
                message.what = DB_BEGIN_HANDLER;
            else
                message.what = DB_NEXT_HANDLER;
            message.obj = searchText;
            activityUIHandler.sendMessage(message);
        }
    }


    /**
     * Two-line time range: keeps the part between the first space and the last colon of each
     * value, so a stored value ending in 09:30:00 gives 09:30. Uses UTC times shifted by the
     * device offset when UTC columns exist and the preference is on.
     */
    private String getTimeString(CurrentSession model) {
        String start = model.getStartTime();
        String stop = model.getEndTime();

        if (utcColumnSExist && preferenceTimezoneOn) {
            start = timeLocalized(model.getStartTimeUTC(), offset);
            stop = timeLocalized(model.getEndTimeUTC(), offset);
        }
        start = start.substring(start.indexOf(" ") + 1, start.lastIndexOf(":"));
        stop = stop.substring(stop.indexOf(" ") + 1, stop.lastIndexOf(":"));
        return (start + "\n" + stop);
    }

    /**
     * Parses text in the pattern yyyy-MM-dd HH:mm:ss in the default zone, adds offset milliseconds
     * and formats the result in the same pattern; a time of 10:00:00 with an offset of 3,600,000
     * becomes 11:00:00. If parsing fails, the time stays 0 and the result is the epoch instant
     * formatted in the default zone.
     */
    private String timeLocalized(String dateTime, long offset) {
        final DateFormat yorkFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long localTime = 0;
        try {
            localTime = yorkFormat.parse(dateTime).getTime() + offset;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return yorkFormat.format(localTime);

    }

    /**
     * Maps an upper-case role letter to one of four color resources; any other value, including an
     * empty string, uses the first.
     */
    private int selectBackgroundColor(Context context, String role) {
        int id1, id2, id3, id4;
        id1 = R.color.role_icon_bg_col1;
        id2 = R.color.role_icon_bg_col2;
        id3 = R.color.role_icon_bg_col3;
        id4 = R.color.role_icon_bg_col4;

        int selectedColorId = id1;
        switch (role) {
            case "S":
                selectedColorId = id1;
                break;
            case "A":
                selectedColorId = id2;
                break;
            case "C":
                selectedColorId = id3;
                break;
            case "D":
                selectedColorId = id4;
                break;
        }
        return ContextCompat.getColor(context, selectedColorId);
    }

    /**
     * Creates grid of roles badges for a user (at most 4 badges, sized by the number of roles).
     */
    private void prepareIconsView(ViewSwitcher viewSwitcher, GridLayout gridLayout, PersonSearchModel model, Drawable d) {
        // checking views in the switcher
        View curentViewInSwitcher = viewSwitcher.getCurrentView();
        // A ViewSwitcher holds two children; if the picture child is showing, this switches to the
        // other one so the steps below start from a known child.
        if (curentViewInSwitcher instanceof ImageView)
            viewSwitcher.showNext();

        // With a stored picture, the switcher turns back to it. Otherwise the badge grid is
        // rebuilt and stays shown, or, when there are no roles, the switcher turns back to the
        // picture child.
        if (d != null)
            viewSwitcher.showNext();
        else {
            // removing roles views
            gridLayout.removeAllViews();
            if (model.getPersonRoles() != null && model.getPersonRoles().size() > 0) {
                // setting up to 4 roles
                Activity activity = getActivity();
                if (activity != null) {
                    int noRoles = model.getPersonRoles().size();
                    String[] roles = new String[noRoles];
                    try {
                        roles = model.getPersonRoles().toArray(roles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // At most four badges, sized by the role count. One role: a single badge at
                    // large height, large width plus 1 dp, extra large text. Two roles: two
                    // small-width badges of large height. Three: two small badges and a third
                    // spanning two columns at large width plus 1 dp. Four: four small badges. More
                    // than four: the fourth shows '...'.
                    for (int i = 0; i < noRoles && i < 4; i++) {
                        RobotoLightTextView textView = new RobotoLightTextView(activity);
                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(Color.WHITE);

                        textView.setText(roles[i].length() > 0 ? roles[i].substring(0, 1) : "");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmallSp);
                        textView.setHeight(personIconSmallSizePx);
                        textView.setWidth(personIconSmallSizePx);

                        // The color follows the role's first letter in upper case, while the badge
                        // text keeps the letter's own case.
                        String sRole = roles[i].length() > 0 ? roles[i].substring(0, 1).toUpperCase() : "";
                        int color = selectBackgroundColor(getActivity(), sRole);

                        switch (i) {
                            case 0:
                                textView.setBackgroundColor(color);
                                if (noRoles < 3) {
                                    textView.setHeight(personIconLargeSizePx);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
                                }
                                if (noRoles < 2) {
                                    textView.setWidth(personIconLargeSizePx + marginOneDp);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeExtraLargeSp);
                                }
                                break;
                            case 1:
                                textView.setBackgroundColor(color);
                                if (noRoles < 3) {
                                    textView.setHeight(personIconLargeSizePx);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
                                }
                                break;
                            case 2:
                                textView.setBackgroundColor(color);
                                if (noRoles < 4) {
                                    textView.setWidth(personIconLargeSizePx + marginOneDp);
                                    params.columnSpec = GridLayout.spec(0, 2);
                                }
                                break;
                            case 3:
                                textView.setBackgroundColor(color);
                                if (noRoles > 4) {
                                    textView.setText("...");
                                }
                                break;
                        }

                        // Half-dp margins on every side mean that a wide badge, at large width
                        // plus marginOneDp, matches two small badges with margins between them: 24
                        // + 0.5 + 0.5 + 24 = 49 dp.
                        params.setMargins(marginHalfDp, marginHalfDp, marginHalfDp, marginHalfDp);
                        textView.setLayoutParams(params);
                        gridLayout.addView(textView);
                    }


                }

            } else viewSwitcher.showNext();

        }
    }


}
