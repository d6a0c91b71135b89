/*
 * Shows one exhibition stand's details and lets the user cast a single vote for it. onCreate reads
 * the stand and exhibition ids from the arguments and registers a receiver for the vote broadcast.
 * onCreateView then starts a background thread that loads the stand and its vote state from the
 * congress database under a shared read lock, and posts a message so the main-thread handler can
 * fill the views, draw map pointers and wire the rating bar. A vote begun on the rating bar passes
 * through a confirmation dialog, returns as a broadcast, and is sent to the server by VoteTask,
 * whose result updates the bar and the stored vote.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;
import android.util.Base64;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StandDescriptionFragment extends SherlockFragmentMy {
    private int standId;
    private StandDescriptionModel stand;
    private ImageView standsDescriptionLogo;
    private RelativeLayout standsDescriptionNameCont;
    private RobotoTextView standsDescriptionName;
    private RatingBar standsDescriptionVote;
    private WebViewFormatted standsDescriptionDescription;
    private TextView standsDescriptionAdditionInfo;
    private TextView standsDescriptionStandPersons;
    private TextView standsDescriptionStandPersonsLabel;
    private TextView standsDescriptionContactPersonsLabel;
    private TextView standsDescriptionContactPerson;
    private ImageView standsDescriptionMap;
    private TextView standsDescriptionMapInfo;
    private ScrollView scrv;
    private ProgressBar prb;

    /**
     * Created in onCreate; the Boolean flag below records whether it was registered, so onDestroy
     * unregisters only a receiver that was actually registered.
     */
    private MyListener listener = null;
    private Boolean MyListenerIsRegistered = false;
    /**
     * The same action string is given to the question dialog as its broadcast_intent extra and
     * used as the receiver's filter, which ties the dialog's answer back to MyListener.
     */
    private static final String BROADCATS_ACTION_VOTE = "pl.bramevex.myconf.standvote";
    /**
     * Path tried on each master server, with the encoded payload appended as a "?vote=" query.
     */
    private static final String VOTE_WS = "/standvote/resources/vote";


    /**
     * Stays null unless the arguments carry exhibition_id; while null, votability is never checked
     * and votingDisabled stays true.
     */
    private Integer exhibitionId = null;

    /**
     * VOTED_THIS means the stored vote for the exhibition is this stand, VOTED_OTHER means another
     * stand, and NON_VOTED means no vote is stored or none was found.
     */
    public enum VoteState {
        VOTED_THIS, VOTED_OTHER, NON_VOTED
    }

    private VoteState voteState = VoteState.NON_VOTED;
    /**
     * Starts true and only the loader clears it, when the exhibition is votable; while true, the
     * handler hides the rating bar.
     */
    private boolean votingDisabled = true;
    /**
     * Region centres in the map image's own pixel coordinates, unscaled, filled by putPointer and
     * sent to MapRegionActivity on tap; null until pointers are placed.
     */
    private ArrayList<Point> centerPoints = null;


    final private int DB_PREPARED_HANDLER = 1;


    /**
     * Runs on a plain thread and quits if the fragment is already detached. The read lock is
     * obtained from LockMultiton and keyed by congress name. It is held across opening, reading
     * and closing the database, so the read cannot overlap a holder of the same lock's write lock.
     */
    private Runnable getDataFromDB = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getActivity();
            if (activity == null) return;
            final Context context = activity.getApplicationContext();
            ReentrantReadWriteLock.ReadLock rl = LockMultiton.getInstance(
                    currentCongress.getCongressObject().getName()).readLock();
            rl.lock();
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(
                    context, currentCongress.getCongressObject().getName());
            SQLiteDatabase bd = dataBaseHelper.openDatabase();
            // May yield null, and the handler then skips every section but still swaps the spinner
            // for the scroll view.
            stand = StandActivityProvider.getStandDescription(standId, context, bd);
            // Vote state is worked out only for a votable exhibition; otherwise voteState stays
            // NON_VOTED and votingDisabled stays true.
            if (exhibitionId != null) {
                if (ExhibitionActivityProvider.isExhibitionVotable(exhibitionId,
                        currentCongress, getActivity())) {
                    votingDisabled = false;
                    // Returns the id of the stand already voted for in this exhibition, or null
                    // when none is stored.
                    Integer votedId = LocalSettings.checkIfVoted(context, currentCongress.getCongressId(), exhibitionId);
                    if (votedId != null) {
                        // The Integer is unboxed and compared by value. For example, a stored 15
                        // with standId 15 gives VOTED_THIS, and a stored 16 gives VOTED_OTHER.
                        if (votedId == standId) {
                            voteState = VoteState.VOTED_THIS;
                        } else {
                            voteState = VoteState.VOTED_OTHER;
                        }
                    }
                }
            }
            dataBaseHelper.closeDatabase();
            rl.unlock();

            // Views are touched only when the handler receives this message, never on the loader
            // thread.
            Message doneMessage = activityUIHandler.obtainMessage();
            doneMessage.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(doneMessage);
        }
    };

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and its messages run there.
     */
    private Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached, and no view is touched then.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    if (stand != null) {
                        /* Przetwarzanie danych wizualnych */
                        if (votingDisabled == false) {
                            switch (voteState) {
                                case NON_VOTED:
                                    standsDescriptionVote.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
                                    {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                                            // The third argument is true only for a change made by
                                            // the user. The programmatic setRating calls in this
                                            // class therefore pass through here without starting a
                                            // vote.
                                            if (b) {
                                                Activity activity = getActivity();

                                                if (activity != null) {
                                                    Intent i = new Intent(activity, B2MatchAccountDialog.class);
                                                    AvailableCongresses congress = currentCongress.getCongressObject();
                                                    // The b2match path is taken only when the congress's
                                                    // getAndP map holds the key "b2match" with exactly
                                                    // the string "true"; any other value uses the plain
                                                    // dialog.
                                                    if (congress.getAndP() != null && congress.getAndP().containsKey("b2match") && congress.getAndP().get("b2match").equals("true")){

                                                        if (LocalSettings.isB2MatchIdConfigured(activity, congress.getName())) {

                                                            // With an account configured, the stored user_id is
                                                            // handed to the question dialog, which carries it as
                                                            // the b2match_id extra.
                                                            startVoteQuestionDialog(LocalSettings.getB2matchAccountConfig(activity, congress.getName()).getString("user_id", null));

                                                        } else {

                                                            // No vote proceeds without an account, so the star
                                                            // is cleared before the account dialog opens.
                                                            standsDescriptionVote.setRating(0.0f);

                                                            i.putExtra("cName", congress.getName());
                                                            i.putExtra("can_vote", true);
                                                            i.putExtra("dialog_title", activity.getString(R.string.b2match_vote_case_dialog_title));
                                                            i.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());

                                                            startActivity(i);

                                                            // The warning toast is delayed 1.5 s on this
                                                            // handler, and getActivity is read only when it
                                                            // fires.
                                                            activityUIHandler.postDelayed(new Runnable() {
                                                                                          @Override
                                                                                          public void run() {
                                                                                              Toast.makeText(getActivity(), R.string.b2match_stand_vote_warn, Toast.LENGTH_LONG).show();
                                                                                          }
                                                                                      }, 1500);

                                                        }

                                                    } else {

                                                        startVoteQuestionDialog(null);

                                                    }
                                                }
                                            }
                                        }
                                    });
                                    // Enabled, cleared and made touchable so that the listener set
                                    // above can receive the user's tap.
                                    standsDescriptionVote.setEnabled(true);
                                    standsDescriptionVote.setRating(0.0f);
                                    standsDescriptionVote.setIsIndicator(false);
                                    break;
                                case VOTED_THIS:
                                    standsDescriptionVote.setRating(1.0f);
                                    standsDescriptionVote.setIsIndicator(true);
                                    standsDescriptionVote.setEnabled(false);
                                    break;
                                // Anything other than NON_VOTED or VOTED_THIS shows an empty,
                                // locked bar.
                                case VOTED_OTHER:
                                default:
                                    standsDescriptionVote.setRating(0.0f);
                                    standsDescriptionVote.setIsIndicator(true);
                                    standsDescriptionVote.setEnabled(false);
                            }
                        } else {
                            // Hidden completely when the exhibition is not votable or no
                            // exhibition id was given.
                            standsDescriptionVote.setVisibility(View.GONE);
                        }

                        standsDescriptionNameCont.setVisibility(View.VISIBLE);
                        // Example: stand_no "B4" and name "Blue Hall" give "B4: Blue Hall"; a null
                        // or empty stand_no leaves the name alone.
                        if (stand.getStandName() != null) {
                            String sPrefix = "";
                            String stand_no = stand.getStand_no();
                            if (stand_no != null && stand_no.length() > 0) {
                                sPrefix = stand_no + ": ";
                            }

                            standsDescriptionName.setText(sPrefix
                                    + stand.getStandName());
                            standsDescriptionName.setVisibility(View.VISIBLE);
                        }
                        String descr = stand.getDescription();
                        if (!isNullOrBlank(descr)) {
                            standsDescriptionDescription.setWellFormattedContent(descr);
                            standsDescriptionDescription.setVisibility(View.VISIBLE);
                        }
                        if (stand.getInfoModelList() != null) {
                            // Builds HTML with a bold label followed by each non-empty name,
                            // description and link, each ending in a "<br />".
                            String info = "<b>"
                                    + getString(R.string.stand_description_label_additional_info)
                                    + ":</b><br />";
                            for (InfoModel model : stand.getInfoModelList()) {
                                String id = model.getName();
                                info += (id.length() > 0 ? id + "<br />" : "");
                                String des = model.getDescription();
                                info += (des.length() > 0 ? des + "<br />" : "");
                                String link = model.getLink();
                                info += (link.length() > 0 ? link + "<br />" : "");
                            }
                            // "<br />" is six characters, so this strips the trailing break. If
                            // the list is empty, the label's own break is the one removed.
                            info = info.substring(0, info.length() - 6);
                            standsDescriptionAdditionInfo.setText(Html
                                    .fromHtml(info));
                            standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
                        }
                        if (stand.getStandPersons() != null) {
                            standsDescriptionStandPersonsLabel
                                    .setVisibility(View.VISIBLE);
                            // The label's current text is read back and set again in upper case.
                            standsDescriptionStandPersonsLabel
                                    .setText(standsDescriptionStandPersonsLabel
                                            .getText().toString().toUpperCase());
                            String persons = "";
                            // Entries whose joined first and last name is blank are skipped. For
                            // example, "A B", " " and "C D" become "A B, C D" once the trailing ",
                            // " is cut off.
                            for (PersonModel pmodel : stand.getStandPersons()) {
                                String person = pmodel.getName() + " "
                                        + pmodel.getLastName();
                                persons += (person.trim().length() > 0 ? person + ", "
                                        : "");
                            }
                            persons = persons.endsWith(", ") ? persons.substring(0,
                                    persons.length() - 2) : persons;
                            standsDescriptionStandPersons.setText(Html
                                    .fromHtml(persons));
                            standsDescriptionStandPersons.setVisibility(View.VISIBLE);
                        }

                        ContactInfoModel cmodel = stand.getContactInfo();
                        if (cmodel != null) {
                            standsDescriptionContactPersonsLabel
                                    .setVisibility(View.VISIBLE);
                            // Null name parts become empty. A contact with neither part yields "
                            // ", which the trim check below treats as no name.
                            String cperson = (cmodel.getName() != null ? cmodel.getName() : "") + " "
                                    + (cmodel.getFamilyname() != null ? cmodel.getFamilyname() : "");
                            String contact = "";
                            contact += (cperson.trim().length() > 0 ? cperson
                                    + "<br />" : "");
                            String email = cmodel.getEmail();
                            contact += (email.length() > 0 ? email + "<br />" : "");
                            String phone = cmodel.getPhone();
                            contact += (phone.length() > 0 ? phone + "<br />" : "");
                            // The link goes last and gets no trailing break, so nothing needs
                            // trimming here.
                            contact += cmodel.getLink() != null ? cmodel.getLink() : "";

                            standsDescriptionContactPerson.setText(Html
                                    .fromHtml(contact));
                            standsDescriptionContactPerson.setVisibility(View.VISIBLE);
                        }
                        // The logo view is hidden when MemoryAccess returns no drawable for the
                        // stored logo.
                        Drawable logo = MemoryAccess.getImage(stand.getStandLogo(), getActivity());
                        if (logo != null) {
                            standsDescriptionLogo.setImageDrawable(logo);
                            standsDescriptionLogo.setVisibility(View.VISIBLE);
                        } else {
                            standsDescriptionLogo.setVisibility(View.GONE);
                        }
                        Bitmap map = MemoryAccess.getBitmap(stand.getMapImage(), getActivity());
                        if (map != null) {

                            // putPointer casts this drawable to BitmapDrawable to draw it onto the
                            // map.
                            Drawable drawable = getResources().getDrawable(R.drawable.pointer_big);
                            // This offset is subtracted from each scaled region point. The
                            // pointer's top-left corner is therefore drawn 6 px left of and 45 px
                            // above the point.
                            Point rightBottomCorner = new Point(6, 45);
                            if (stand.getCoordContainer() != null) {
                                // The fragment's root view width is the target map width; it stays
                                // 0 when getView returns null.
                                int widthToCompute = 0;
                                View v;
                                if ((v = getView()) != null) {
                                    widthToCompute = v.getWidth();
                                }
                                putPointer(standsDescriptionMap, map, drawable, stand.getCoordContainer(), rightBottomCorner, widthToCompute);
                            }
                            standsDescriptionMap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the region view only when a map path exists and
                                    // putPointer has set centerPoints. Each centre is sent as an
                                    // "x,y" string, for example "400,300".
                                    if (stand.getMapImage() != null && stand.getMapImage().length() > 0) {
                                        try {
                                            Intent i = new Intent(getActivity(), MapRegionActivity.class);
                                            if (centerPoints != null) {
                                                ArrayList<String> points = new ArrayList<String>();
                                                for (int t = 0; t < centerPoints.size(); t++) {
                                                    points.add(centerPoints.get(t).x + "," + centerPoints.get(t).y);
                                                }
                                                i.putStringArrayListExtra("regions", points);
                                                i.putExtra("map_path", stand.getMapImage());
                                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(i);
                                            }
                                        } catch (Exception e) {
                                            Log.d("StandDescriptionView", e.getMessage());

                                        }
                                    }
                                }
                            });
                            standsDescriptionMapInfo.setVisibility(View.VISIBLE);
                            standsDescriptionMap.setVisibility(View.VISIBLE);
                        }
                    }
                    // The spinner is swapped for the content in every case, even when stand is
                    // null.
                    prb.setVisibility(View.GONE);
                    scrv.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_stand_description_view, container, false);

        standsDescriptionLogo = (ImageView) rootView.findViewById(R.id.new_stand_descripiton_logo);
        standsDescriptionNameCont = (RelativeLayout) rootView.findViewById(R.id.new_stand_description_name_cont);
        standsDescriptionVote = (RatingBar) rootView.findViewById(R.id.new_stand_description_vote);
        standsDescriptionName = (RobotoTextView) rootView.findViewById(R.id.new_stand_description_name);
        standsDescriptionDescription = (WebViewFormatted) rootView.findViewById(R.id.new_stand_description_description);
        standsDescriptionAdditionInfo = (TextView) rootView.findViewById(R.id.new_stand_description_additional_info);
        standsDescriptionStandPersons = (TextView) rootView.findViewById(R.id.new_stand_persons_value);
        standsDescriptionStandPersonsLabel = (TextView) rootView.findViewById(R.id.new_stand_persons_label);
        standsDescriptionContactPersonsLabel = (TextView) rootView.findViewById(R.id.new_contact_persons_label);
        standsDescriptionContactPerson = (TextView) rootView.findViewById(R.id.new_contact_persons_value);
        standsDescriptionMap = (ImageView) rootView.findViewById(R.id.new_stand_description_map);
        standsDescriptionMapInfo = (TextView) rootView.findViewById(R.id.new_stand_description_map_info);
        scrv = (ScrollView) rootView.findViewById(R.id.stand_description_scrollview);
        prb = (ProgressBar) rootView.findViewById(R.id.stand_description_progress_large);

        AnimationManager.setAnimationOnObject(scrv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);
        // The views above must be assigned before this start, because the loader's message makes
        // the handler use them.
        new Thread(getDataFromDB).start();

        return rootView;
    }

    /**
     * Both ids are always stored, so a fragment built here always has an exhibitionId and
     * votability is checked.
     */
    public static StandDescriptionFragment newInstance(int standId, int exhibitionId) {
        StandDescriptionFragment fragment = new StandDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("stand_id", standId);
        args.putInt("exhibition_id", exhibitionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the hosting activity, not the fragment. From API 26 it uses
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to it.
        listener = new MyListener();
        if (!MyListenerIsRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().registerReceiver(listener, new IntentFilter(StandDescriptionFragment.BROADCATS_ACTION_VOTE), Context.RECEIVER_NOT_EXPORTED);
                MyListenerIsRegistered = true;
            } else {
                MyListenerIsRegistered = true;
                getActivity().registerReceiver(listener, new IntentFilter(StandDescriptionFragment.BROADCATS_ACTION_VOTE));
            }
        }

        // The keys match those written by newInstance. A missing key leaves standId at 0 and
        // exhibitionId at null.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("stand_id")) {
                standId = args.getInt("stand_id");
            }

            if (args.containsKey("exhibition_id")) {
                exhibitionId = args.getInt("exhibition_id");
            }
        }
        if (exhibitionId == null) {
            standsDescriptionVote.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the activity it was registered with, and clears the flag so a second
        // call does nothing.
        if (MyListenerIsRegistered) {
            getActivity().unregisterReceiver(listener);
            MyListenerIsRegistered = false;
        }
    }

    private int setMapHeight(int width, int imgWidth) {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height = (imgWidth / width) * display.getWidth();
        return height;
    }


    /**
     * True for null, "" or whitespace-only text such as "   ".
     */
    private static boolean isNullOrBlank(String param) {
        return param == null || param.trim().equals("");
    }


    protected class MyListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCATS_ACTION_VOTE)) {
                // When the dialog's broadcast carries b2match_id, the id is passed as the third
                // task parameter and added to the vote payload.
                if (intent.hasExtra("b2match_id")) {
                    new VoteTask().execute(standId, exhibitionId, intent.getStringExtra("b2match_id"));
                } else {
                    new VoteTask().execute(standId, exhibitionId);
                }
            }
        }
    }

    /**
     * The result is null when the exhibition is no longer votable, true when the server answers
     * exactly "ok", and false in every other case, including any exception.
     */
    private class VoteTask extends AsyncTask<Object, Void, Boolean> {
        private int standId;
        private int exhibitionId;
        private String token = null;
        /**
         * Read when the task is constructed, which happens on the thread that delivers the
         * broadcast.
         */
        private int congressId = currentCongress.getCongressId();

        public VoteTask() {}

        protected Boolean doInBackground(Object... objects) {
            try {
                // Parameters must be Integer, Integer and an optional third value whose toString
                // is the token; a wrong type throws and ends as false.
                standId = (Integer) objects[0];
                exhibitionId = (Integer) objects[1];
                String vote = null;
                if (objects.length > 2) {
                    token = objects[2].toString();
                    vote = prepareVote(congressId, exhibitionId, standId, token);
                } else {
                    vote = prepareVote(congressId, exhibitionId, standId, null);
                }

                // A null payload means encoding failed, and the task returns false without any
                // network call.
                if (vote != null) {
                    vote = "?vote=" + vote;
                    // Votability is checked again just before sending, so a vote made after voting
                    // closed gets null and hides the bar.
                    if (!ExhibitionActivityProvider.isExhibitionVotable(exhibitionId,
                            currentCongress, getActivity())) {
                        return null;
                    }
                    // HttpConnector tries the request against the master_servers list, and only a
                    // response body equal to "ok" counts as success.
                    String res = HttpConnector.tryToGetContentAsString(VOTE_WS + vote,
                            getActivity().getResources().getStringArray(R.array.master_servers), null);
                    if (res != null && res.equals("ok")) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The payload is salt, a comma, then congressId;exhibitionId;standId, with ";token" added
         * when a token is present. For example, congress 3, exhibition 7 and stand 15 give
         * "<salt>,3;7;15", which is then Base64-encoded from UTF-8 bytes. Any failure returns
         * null.
         */
        private String prepareVote(int congressId, int exhibitionId, int standId, String token) {
            try {
                SecureRandom random = new SecureRandom();
                // The random value is reduced modulo 10000000000, keeping it to at most ten
                // digits.
                long largeRand = Math.abs(random.nextLong()) % 10000000000l;
                String salt = prepareSalt(largeRand);
                if (salt != null) {
                    String st = "";
                    if (token != null) {
                        st = salt + "," + congressId + ";" + exhibitionId + ";" + standId + ";" + token;
                    } else {
                        st = salt + "," + congressId + ";" + exhibitionId + ";" + standId;
                    }

                    // flags 10 = NO_WRAP | URL_SAFE
                    return Base64.encodeToString(st.getBytes("UTF-8"), 10);
                }
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Walks the ten decimal digits of largeRand from least to most significant. i runs 1, 10
         * and so on up to 10^9, and each digit is paired with weights[j] as j counts down from 9,
         * so the lowest digit meets the last weight.
         */
        private String prepareSalt(long largeRand) {
            // weights of the checksum appended to the salt
            int[] weights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            long sum = 0;
            int j = 9;

            try {
                for (long i = 1; i < 10000000000l; i *= 10) {
                    sum += (largeRand / i) % 10 * weights[j--];
                }

                // The random value is zero-padded to ten digits and the sum to four; for example,
                // 42 becomes "0000000042", followed by the four-digit sum.
                return String.format("%1$010d%2$04d", largeRand, sum);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the main thread once the request ends.
         */
        protected void onPostExecute(Boolean booleanResult) {
            // The answer can arrive after the fragment is detached, and no view is touched then.
            if (getActivity() == null)
                return;
            if (booleanResult == null) {
                standsDescriptionVote.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.exhibition_voting_not_available), Toast.LENGTH_SHORT).show();
            } else {
                if (booleanResult) {
                    // On success the bar is locked at one star, matching the VOTED_THIS display
                    // the handler shows on a later load.
                    voteState = VoteState.VOTED_THIS;
                    standsDescriptionVote.setRating(1.0f);
                    standsDescriptionVote.setIsIndicator(true);
                    standsDescriptionVote.setEnabled(false);
                    // The vote is stored per congress and exhibition, so the next load of any
                    // stand in this exhibition shows VOTED_THIS or VOTED_OTHER.
                    LocalSettings.setStandVote(getActivity(), congressId, exhibitionId, standId);
                    Toast.makeText(getActivity(), getString(R.string.exhibition_thank_you_for_your_vote), Toast.LENGTH_SHORT).show();
                } else {
                    // On failure the bar returns to its NON_VOTED state so the user can try again.
                    voteState = VoteState.NON_VOTED;
                    standsDescriptionVote.setRating(0.0f);
                    standsDescriptionVote.setIsIndicator(false);
                    standsDescriptionVote.setEnabled(true);
                    Toast.makeText(getActivity(), getString(R.string.exhibition_invalid_vote), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Clears the star first, so nothing shows as voted before the server confirms. It then opens
     * the confirmation dialog, which holds the vote action string and the b2match id when there is
     * one. Any exception is dropped silently.
     */
    private void startVoteQuestionDialog(String userId) {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                standsDescriptionVote.setRating(0.0f);
                Intent i = new Intent(getActivity(), QuestionDialog.class);
                i.putExtra("title", "");
                i.putExtra("message", getString(R.string.stand_description_vote_info));
                i.putExtra("ok_button", getString(R.string.stand_description_vote));
                i.putExtra("cancel_button", getString(R.string.stand_description_votecancel));
                if (userId != null) {
                    i.putExtra("b2match_id", userId);
                }
                i.putExtra("broadcast_intent", BROADCATS_ACTION_VOTE);
                startActivity(i);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Scales the map to widthOfDestiny, draws the pointer bitmap at every region and shows the
     * result in imageView. Along the way it records the unscaled region centres in centerPoints.
     */
    private void putPointer(ImageView imageView, Bitmap drawableBg, Drawable pointerInfo, CoordContainer coords, Point addPoint, int widthOfDestiny) {
        Bitmap tempBitmap = drawableBg;
        int tempWidth = tempBitmap.getWidth();
        int tempHeight = tempBitmap.getHeight();
        ArrayList<Point> points = null;


        // Example: a 1000×800 map with widthOfDestiny 500 gives scale 0.5 and a 500×400 result. A
        // circle at (400,300) then puts the pointer at (194,105), while centerPoints keeps
        // (400,300).
        float scale = (float) widthOfDestiny / (float) tempWidth;
        int destWidth = (int) (tempWidth * scale);
        int destHeight = (int) (tempHeight * scale);
        int widthOfInfo = pointerInfo.getIntrinsicWidth();
        int heightOfInfo = pointerInfo.getIntrinsicHeight();

        int attempts = 2;
        // A container of any other type leaves points null, so no pointer is drawn and
        // centerPoints keeps its old value.
        if (coords.getType() == CoordContainer.Type.CIRCLE) {
            if (coords.getCircles() != null) {
                points = new ArrayList<Point>();
                centerPoints = new ArrayList<Point>();
                for (CircType1 circ : coords.getCircles()) {
                    Point point = circ.getPoint();
                    points.add(new Point((int) (point.x * scale - addPoint.x), (int) (point.y * scale - addPoint.y)));
                    centerPoints.add(new Point(point.x, point.y));
                }

            }
        } else if (coords.getType() == CoordContainer.Type.RECTANGLE) {
            if (coords.getRectangles() != null) {
                points = new ArrayList<Point>();
                centerPoints = new ArrayList<Point>();
                for (RectType2 rect : coords.getRectangles()) {
                    Point point = rect.getCenterPoint();

                    points.add(new Point((int) (point.x * scale - addPoint.x), (int) (point.y * scale - addPoint.y)));
                    centerPoints.add(new Point(point.x, point.y));
                }
            }
        }

        // Up to two tries. An Exception or an OutOfMemoryError moves on to the next try, and a
        // successful pass breaks out; the second try logs its counter.
        for (int i = attempts; i > 0; i--) {
            try {
                Bitmap newBitmap = null;
                if (i < 2) {
                    Log.e("StandDescriptionFragment.putPointer", String.valueOf(i));
                }

                // At scale 1 the map is copied as a mutable bitmap for the Canvas to draw on. Any
                // other scale creates a new bitmap at the destination size.
                if (scale == 1f) {
                    newBitmap = drawableBg.copy(Bitmap.Config.RGB_565, true);
                } else {
                    newBitmap = Bitmap.createScaledBitmap(drawableBg, destWidth, destHeight, true);

                }
                Canvas canvas = new Canvas();
                canvas.setBitmap(newBitmap);
                Bitmap pointer = ((BitmapDrawable) pointerInfo).getBitmap();
                if (points != null) {
                    for (Point point : points) {
                        // Each point is the pointer's top-left corner, already shifted by
                        // addPoint.
                        canvas.drawBitmap(pointer, point.x, point.y, new Paint());
                    }
                }

                ViewGroup.LayoutParams rp = imageView.getLayoutParams();
                // The view's height is set to the scaled map height plus 10 px.
                rp.height = destHeight + 10;
                imageView.setImageBitmap(newBitmap);
                break;

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // retry with the next attempt
            }
        }
    }
}
