/*
 * Shows one person's details for the current congress. onCreate unpacks the arguments from
 * newInstance into fields. onCreateView binds the views and starts a background thread. That
 * thread reads the person's record, events and sessions under the congress's read lock, then posts
 * a message. The Handler fills the views on the UI thread from those fields. Buttons built from
 * the data open a mail chooser or the browser, or swap an event or session screen into containerId
 * through the activity's FragmentSwitcher.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.SessionExtendedModel;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.speakers.model.SpeakerModel;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class PersonDescriptionFragement extends SherlockFragmentMy {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String CONTACTINFO = "contact_info_id";
    private static final String CONTAINER = "container";
    private static final String EMAIL = "email";
    private static final String OTHER_UNIQUE_ID = "other_unique_id";
    /**
     * Message code that the worker thread posts and handleMessage checks before filling the views.
     */
    private final int DB_PREPARED_HANDLER = 1;
    private LinearLayout discussantLl;
    private LinearLayout authorLl;
    private TextView discussantEventHeader;
    private TextView authorEventHeader;
    private TextView speakerEventHeader;
    private TextView personSessionHeader;
    private TextView presenterEventHeader;
    private RobotoLightTextView personDesctiptionPhone;
    private Button personDesctiptionLink;
    private ScrollView scrv;
    private ProgressBar prb;
    private LinearLayout sessionsll;
    private LinearLayout speakerLl;
    /**
     * These lists stay null until the worker thread assigns them; the handler skips any section
     * whose list is still null.
     */
    private ArrayList<EventModel> personEvents = null;
    private ArrayList<EventModel> personAuthorEvents = null;
    private ArrayList<EventModel> personSpeakerEvents = null;
    private ArrayList<EventModel> personDiscussantEvents = null;
    private ArrayList<SessionExtendedModel> personSessions = null;
    /**
     * Default target for event and session screens; newInstance replaces it only when it is given
     * a non-zero container.
     */
    private int containerId = R.id.speakers_detail_fragment;

    /**
     * Pattern object to validate emails
     */
    private final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
            );

    /**
     * Listener for email button click. Initializes sending message in intent
     */
    private View.OnClickListener onEmailButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String clicked = (String) v.getTag();
            if (checkEmail(clicked)) {
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{clicked});

                // createChooser lets the user pick a mail app each time, with the title taken from
                // resources.
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.speaker_description_send_mail_intent_dialog)));
            }
        }

    };

    /**
     * Listener for actual website on info page
     */
    private View.OnClickListener onWebsiteButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the raw link string that handleMessage stored on the button.
            HttpConnector.openLinkInBrowser(getActivity(), v.getTag()
                    .toString());

        }
    };

    /**
     * Listener for event buttons. Creates new Event details view for selected event
     */
    private View.OnClickListener onEventClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the event id set in setEventViewDetails, read back through toString; a
            // tag that is not numeric makes parseInt throw.
            int eventId = Integer.parseInt(v.getTag().toString());
            FragmentActivity fa = getActivity();
            // Only an activity that implements FragmentSwitcher can swap screens; in any other
            // activity the click does nothing.
            if (fa instanceof FragmentSwitcher) {
                ((FragmentSwitcher) fa).switchFragment(containerId, EventDescriptionFragment.newInstance(eventId), 0, "Child");
            }
        }
    };
    private ImageView speakerPhoto;
    private Button personDesctiptionEmail;
    private TextView personDesctiptionName;
    private SpeakerModel contactInfo;

    /**
     * Listener for session buttons. Creates new SessionEventListFragment using SessionId in this context
     */
    private View.OnClickListener onPersonSessionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the session id stored on each session button. containerId is passed on so
            // the session list opens its own children in the same container.
            int sessionId = Integer.parseInt(v.getTag().toString());
            FragmentActivity fa = getActivity();
            if (fa instanceof FragmentSwitcher) {
                ((FragmentSwitcher) fa).switchFragment(containerId, SessionEventListFragment.newInstance(sessionId, containerId), 0, "Child");
            }
        }
    };

    /**
     * Runnable used to get data from database
     */
    private Runnable getDataFromDB = new Runnable() {
        @Override
        public void run() {
            // The thread can outlive the fragment. Returning here posts no message, so nothing is
            // drawn.
            Context a = getActivity();
            if (a == null) return;
            // The application context is used for the database helper and queries, so they do not
            // hold the activity.
            Context ctx = a.getApplicationContext();


            String congressName = currentCongress.getCongressObject()
                    .getName();
            // The lock is looked up by congress name. A read lock lets several readers proceed
            // together but waits while a writer for that congress holds the write lock.
            ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(congressName)
                    .readLock();
            lock.lock();

            DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
            SQLiteDatabase db = myDbHelper.openDatabase();

            // Lookup order: a positive id selects the speaker record, otherwise a non-empty email
            // selects an attendee, otherwise a non-null other identifier is used. If none applies,
            // contactInfo stays null and the handler shows nothing, leaving the progress bar up.
            if (contactInfoId > 0)
                contactInfo = SpeakersActivityProvider.getSpeakerInfo(contactInfoId, db);
            else if (contactInfoId <= 0 && email != null && !email.isEmpty())
                contactInfo = SpeakersActivityProvider
                        .getAttendeeInfo(email, db);
            else if (contactInfoId <= 0 && otherUniqueIdentifier != null)
                contactInfo = SpeakersActivityProvider
                        .getAttendeeInfoById(otherUniqueIdentifier, db);

            // These event and session queries use contactInfoId in every case, including when the
            // record was found by email or by the other identifier.
            personEvents = AgendaActivityProvider
                    .getPersonEvents(ctx, contactInfoId, db);

            personAuthorEvents = AgendaActivityProvider
                    .getPersonAuthorEvents(ctx, contactInfoId, db);

            personSpeakerEvents = AgendaActivityProvider
                    .getPersonSpeakerEvents(ctx, contactInfoId, db);

            personDiscussantEvents = AgendaActivityProvider
                    .getPersonDiscussantEvents(ctx, contactInfoId,
                            db);

            personSessions = AgendaActivityProvider
                    .getPersonSessions(ctx, contactInfoId, db);

            // The database is closed before the read lock is released, so it is never open outside
            // the lock.
            myDbHelper.closeDatabase();
            lock.unlock();
            // Posting through the Handler moves display work to the looper it was built on. Views
            // must not be touched from this worker thread.
            Message uomsg = activityUIHandler.obtainMessage();
            uomsg.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(uomsg);

        }
    };
    /**
     * The three lookup keys are set in onCreate, before onCreateView starts the thread that reads
     * them.
     */
    private String email;
    private int contactInfoId;
    private String otherUniqueIdentifier;

    /**
     * Handler of messages that allows to display data that was read from DB
     */
    private Handler activityUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The message can arrive after the fragment is detached; views and resources are not
            // touched then.
            if (getActivity() == null)
                return;
            if (msg.what == DB_PREPARED_HANDLER) {
                // With no record nothing below runs, so the progress bar stays visible and the
                // scroll view stays hidden.
                if (contactInfo != null) {
                    if (contactInfo.getName() != null && contactInfo.getFamilyName() != null) {
                        // Name and family name are joined with a space and parsed as HTML, so
                        // entities in either part are rendered.
                        personDesctiptionName
                                .setText(Html.fromHtml(contactInfo
                                        .getName() + " " + contactInfo.getFamilyName()));
                        personDesctiptionName.setVisibility(View.VISIBLE);
                    }


                    AvailableCongresses currCong = currentCongress.getCongressObject();
                    // Attendees and other people have separate settings keys. The button changes
                    // only when the settings map exists and contains the key, because the else
                    // pairs with the inner if. A value of "false" in any case hides the button.
                    // Any other value shows it, but only if the email is non-empty. If the key is
                    // absent, the button keeps its layout state.
                    if (isAttendee()) { // show contacts according to setting
                        if (currCong.getAndP() != null && currCong.getAndP().containsKey("displayEmailsAttendees")) // check for setting if there's any
                            if (currCong.getAndP().get("displayEmailsAttendees").equalsIgnoreCase("false")) { // if setting exists and is set to false, hide the link
                                personDesctiptionEmail.setVisibility(View.GONE);
                            } else {
                                if (contactInfo.getEmail() != null && contactInfo.getEmail().length() > 0) {
                                    personDesctiptionEmail
                                            .setTag(contactInfo.getEmail());
                                    personDesctiptionEmail.setOnClickListener(onEmailButtonClick);
                                    personDesctiptionEmail.setVisibility(View.VISIBLE);
                                    personDesctiptionEmail.setEnabled(true);
                                }
                            }
                    } else {
                        if (currCong.getAndP() != null && currCong.getAndP().containsKey("displayEmailsPeople")) // check for setting if there's any
                            if (currCong.getAndP().get("displayEmailsPeople").equalsIgnoreCase("false")) { // if setting exists and is set to false, hide the link
                                personDesctiptionEmail.setVisibility(View.GONE);
                            } else {
                                if (contactInfo.getEmail() != null && contactInfo.getEmail().length() > 0) {
                                    personDesctiptionEmail
                                            .setTag(contactInfo.getEmail());
                                    personDesctiptionEmail.setOnClickListener(onEmailButtonClick);
                                    personDesctiptionEmail.setVisibility(View.VISIBLE);
                                    personDesctiptionEmail.setEnabled(true);
                                }
                            }
                    }


                    // The HTML-parsed text and the spannable share the same characters, so label
                    // positions found in phoneString are valid span indices in ss1.
                    if (contactInfo.getPhone() != null && contactInfo.getPhone().length() > 0) {
                        String phone = contactInfo.getPhone();
                        SpannableString ss1 = new SpannableString(Html.fromHtml(phone));
                        String phoneString = ss1.toString();
                        setSocialLogoSpans(ss1, phoneString, phone);
                    }

                    // The raw link goes into the button tag for onWebsiteButtonClick.
                    if (contactInfo.getLink() != null && contactInfo.getLink().length() > 0) {
                        personDesctiptionLink.setTag(contactInfo.getLink());
                        personDesctiptionLink.setOnClickListener(onWebsiteButtonClick);
                        personDesctiptionLink.setVisibility(View.VISIBLE);
                        personDesctiptionLink.setEnabled(true);
                    }


                    // A local image is drawn first. A non-empty attendee picture link then loads
                    // into the same view and replaces it. The photo is hidden only when both
                    // values are missing or empty.
                    String imageLoc = contactInfo.getImageLocation();
                    if (imageLoc != null && imageLoc.length() > 0) {
                        Drawable personIcon = MemoryAccess.getImage(imageLoc, getActivity());
                        speakerPhoto.setImageDrawable(personIcon);
                        speakerPhoto.setVisibility(View.VISIBLE);
                    } else speakerPhoto.setVisibility(View.GONE);

                    String photoLink = contactInfo.getAttendeePictureLink();
                    if (photoLink != null && !photoLink.isEmpty()) {
                        ImageLoader.getInstance().displayImage(photoLink, speakerPhoto);
                        speakerPhoto.setVisibility(View.VISIBLE);
                    } else if (imageLoc == null || imageLoc.isEmpty()) {
                        speakerPhoto.setVisibility(View.GONE);
                    }

                    // The role sections are filled only when the general event list is non-null;
                    // each role list is then checked on its own. Re-setting the header's text as a
                    // plain String keeps its wording.
                    if (personEvents != null) { // if person has events: author / speaker / discussant
                        presenterEventHeader.setText(presenterEventHeader
                                .getText().toString());
                        presenterEventHeader.setVisibility(View.VISIBLE);

                        FragmentActivity fa = getActivity();
                        if (personAuthorEvents != null) {
                            setEventViewDetails(fa, authorEventHeader, authorLl, personAuthorEvents);
                        }

                        if (personSpeakerEvents != null) {
                            setEventViewDetails(fa, speakerEventHeader, speakerLl, personSpeakerEvents);
                        }

                        if (personDiscussantEvents != null) {
                            setEventViewDetails(fa, discussantEventHeader, discussantLl, personDiscussantEvents);

                        }
                    }

                    // Each session becomes one button tagged with its session id. The loop stops
                    // at the first pass where the activity or container is null.
                    if (personSessions != null) {
                        personSessionHeader.setText(personSessionHeader
                                .getText().toString());
                        personSessionHeader.setVisibility(View.VISIBLE);


                        FragmentActivity fa = getActivity();
                        for (SessionExtendedModel s : personSessions) {

                            if (fa != null && sessionsll != null) {


                                Button eventButton = new Button(fa);
                                eventButton.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                eventButton.setText(s.getSessionName());
                                eventButton
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tab_bottom_bg_white_selector));
                                eventButton.setTag(s.getSessionId());
                                eventButton.setTextColor(Color.DKGRAY);
                                eventButton.setMinLines(2);
                                eventButton.setPadding(15, 5, 5, 5);
                                eventButton.setGravity(2);
                                // Clearing the transformation shows the session name exactly as
                                // stored.
                                eventButton.setTransformationMethod(null);
                                // The third argument is the right-hand drawable, so the view icon
                                // sits at the end of the button.
                                eventButton
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0,
                                                0,
                                                android.R.drawable.ic_menu_view,
                                                0);
                                eventButton
                                        .setOnClickListener(onPersonSessionClick);

                                // These params replace the ones set on the button when it is
                                // added. Width fills the container, and the 2 px bottom margin
                                // separates buttons.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                lp.setMargins(0, 0, 0, 2);

                                sessionsll.addView(eventButton, lp);
                            } else break;
                        }
                    }

                    // The content is revealed only after every section has been built.
                    prb.setVisibility(View.GONE);
                    scrv.setVisibility(View.VISIBLE);

                }
            }
        }

    };

    /**
     * Email and the other identifier are stored even when null. A container of 0 is left out, so
     * containerId keeps its default.
     */
    public static PersonDescriptionFragement newInstance(int contact_info_id, String email, String otherUniqueIdentifier, int container) {


        PersonDescriptionFragement fragement = new PersonDescriptionFragement();

        Bundle args = new Bundle();
        args.putString(OTHER_UNIQUE_ID, otherUniqueIdentifier);
        args.putInt(CONTACTINFO, contact_info_id);
        args.putString(EMAIL, email);
        if (container != 0) args.putInt(CONTAINER, container);

        fragement.setArguments(args);
        return fragement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here; the fragment framework adds it to the container.
        View v = inflater
                .inflate(R.layout.person_description_fragment, container, false);

        speakerPhoto = (ImageView) v
                .findViewById(R.id.presenter_description_photo);
        personDesctiptionName = (TextView) v
                .findViewById(R.id.presenter_description_name);
        personDesctiptionEmail = (Button) v
                .findViewById(R.id.presenter_description_email);
        presenterEventHeader = (TextView) v
                .findViewById(R.id.presenter_description_events_label);
        authorEventHeader = (TextView) v
                .findViewById(R.id.author_description_events_label);
        speakerEventHeader = (TextView) v
                .findViewById(R.id.speaker_description_events_label);
        discussantEventHeader = (TextView) v
                .findViewById(R.id.discussant_description_events_label);
        personSessionHeader = (TextView) v
                .findViewById(R.id.person_description_sessions_label);
        personDesctiptionPhone = (RobotoLightTextView) v
                .findViewById(R.id.presenter_description_aff);
        personDesctiptionLink = (Button) v
                .findViewById(R.id.presenter_description_link);
        scrv = (ScrollView) v.findViewById(R.id.presenter_description_scrollview);
        prb = (ProgressBar) v
                .findViewById(R.id.presenter_description_progress_large);
        authorLl = (LinearLayout) v
                .findViewById(R.id.author_events_container);
        speakerLl = (LinearLayout) v
                .findViewById(R.id.speaker_events_container);
        discussantLl = (LinearLayout) v
                .findViewById(R.id.discussant_events_container);
        sessionsll = (LinearLayout) v
                .findViewById(R.id.person_sessions_container);
        AnimationManager.setAnimationOnObject(scrv, 1, 200);
        AnimationManager.setAnimationOnObject(prb, 2, 50);

        // The thread starts only after every view field is bound, because the handler writes to
        // them when the message arrives.
        new Thread(getDataFromDB).start();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // onCreate runs before onCreateView, so these fields are set before the worker reads them.
        // A missing key leaves its default, for example contactInfoId at 0.
        if (data != null && !data.isEmpty()) {
            if (data.containsKey(CONTACTINFO))
                this.contactInfoId = data.getInt(CONTACTINFO);
            if (data.containsKey(CONTAINER))
                this.containerId = data.getInt(CONTAINER);
            if (data.containsKey(EMAIL))
                this.email = data.getString(EMAIL);
            if (data.containsKey(OTHER_UNIQUE_ID))
                this.otherUniqueIdentifier =  data.getString(OTHER_UNIQUE_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be an AppCompatActivity; the title is turned on each time
        // the fragment resumes.
        AppCompatActivity aba = (AppCompatActivity) getActivity();
        aba.getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Method that validates the e-mail
     *
     * @param email E-mail to validate
     * @return True if email is correct, false otherwise
     */
    private boolean checkEmail(String email) {
        // matches() requires the whole string to fit the pattern, not just a substring.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Checks if person is attendee or speaker/actor. Distinction is based on sessions/events.
     *
     * @return True if attendee, false otherwise
     */
    private boolean isAttendee() {
        // A person counts as an attendee only when all five lists are null or empty. A single
        // event or session in any list makes them a non-attendee. This is valid only after the
        // worker has filled the lists.
        boolean result = false;
        if ((personEvents == null || personEvents.isEmpty()) &&
                (personAuthorEvents == null || personAuthorEvents.isEmpty()) &&
                (personDiscussantEvents == null || personDiscussantEvents.isEmpty()) &&
                (personSpeakerEvents == null || personSpeakerEvents.isEmpty()) &&
                (personSessions == null || personSessions.isEmpty()))
            result = true;
        return result;
    }

    /**
     * Sets logos for social sites
     *
     * @param ss          SpannableString
     * @param phoneString phone string
     * @param phone       phone number
     */
    private void setSocialLogoSpans(SpannableString ss,
                                    String phoneString, String phone) {


        // Each label is found and spanned on its own, so their order here does not matter. A label
        // missing from the text is skipped.
        setSocialLogo(ss, phoneString, "Facebook:", getResources().getDrawable(R.drawable.sociallogo_facebook75));

        setSocialLogo(ss, phoneString, "Linkedin:", getResources().getDrawable(R.drawable.sociallogo_linkedin75));

        setSocialLogo(ss, phoneString, "Twitter:", getResources().getDrawable(R.drawable.sociallogo_twitter75));

        setSocialLogo(ss, phoneString, "Xing:", getResources().getDrawable(R.drawable.sociallogo_xing75));

        setSocialLogo(ss, phoneString, "Instagram:", getResources().getDrawable(R.drawable.sociallogo_instagram75));

        setSocialLogo(ss, phoneString, "Skype:", getResources().getDrawable(R.drawable.sociallogo_skype75));


        // The phone view is shown only through this method, which runs only when the phone text is
        // non-empty.
        personDesctiptionPhone.setText(ss);
        personDesctiptionPhone.setVisibility(View.VISIBLE);

    }

    /**
     * Sets social logo on textView based on properties given in arguments
     *
     * @param ss     SpannableString
     * @param phone  phone number
     * @param key    key for logo bind
     * @param drawer Drawable
     */
    private void setSocialLogo(SpannableString ss, String phone, String key, Drawable drawer) {
        // split treats key as a regex, and these keys are letters plus a colon, so they match
        // literally. The first piece's length is the label's start index. For "Tel 123 Skype: abc"
        // with "Skype:", start is 8 and end is 14. When the key is absent, the first piece is the
        // whole text, so end passes its length and no span is set.
        int startIndex = phone.split(key)[0].length();
        int endIndex = startIndex + key.length();
        if (endIndex <= phone.length()) {
            // The logo is a square sized to the phone view's line height in pixels, so it fits the
            // text line.
            drawer.setBounds(0, 0, personDesctiptionPhone.getLineHeight(), personDesctiptionPhone.getLineHeight());
            // The image span covers the label's characters, so the logo is drawn in place of the
            // label text.
            ss.setSpan(new ImageSpan(drawer), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows the header and appends one button per event to lay. Each button is tagged with its
     * event id and opens that event through onEventClick. An empty list shows the header with no
     * buttons. A null context or layout stops the loop before any button is added.
     */
    private void setEventViewDetails(Context fa, TextView header, LinearLayout lay, ArrayList<EventModel> models) {
        header.setText(header
                .getText().toString());
        header.setVisibility(View.VISIBLE);

        for (EventModel eventModel : models) {
            if (fa == null || lay == null) break;
            Button eventButton = new Button(fa);
            eventButton.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            eventButton.setText(eventModel.getTitle());
            eventButton
                    .setBackgroundDrawable(getResources()
                            .getDrawable(
                                    R.drawable.tab_bottom_bg_white_selector));
            eventButton.setTag(eventModel.getId());
            eventButton.setTextColor(Color.DKGRAY);
            // Clearing the transformation keeps the event title's case as stored.
            eventButton.setTransformationMethod(null);
            eventButton.setMinLines(2);
            eventButton.setGravity(2);
            eventButton.setPadding(15, 5, 5, 5);
            eventButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            android.R.drawable.ic_menu_view,
                            0);
            eventButton
                    .setOnClickListener(onEventClick);

            // Width fills the container and a 2 px bottom margin separates the event buttons, as
            // in the session list.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.setMargins(0, 0, 0, 2);

            lay.addView(eventButton, lp);
        }
    }
}
