/*
 * Shows one conference's details in a full-width window with no title bar. onCreate reads the
 * conference id and database name from the intent extras and starts a background thread. Under the
 * database's shared read lock, that thread loads the conference model into the conference field
 * and posts a message to activityUIHandler. The handler runs on the main thread, fills and reveals
 * each text view or the logo only when its data is present, then swaps the progress bar for the
 * scroll view. The loader needs the current congress for its local id, which it resolves from
 * preferences, an intent extra and the stored list of loaded congresses.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.ConferenceModel;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class ConferenceDescriptionView extends Activity implements CongressViewer
{
	/**
	 * Congresses read from local settings, keyed by id; loaded on the first getCurrentCongress
	 * call and reused after that.
	 */
	Hashtable<Integer, AvailableCongresses> loadedCongresses;
	/**
	 * Written by the loader thread and read by the handler only after that thread's message
	 * arrives, so the handler sees either the loaded model or null.
	 */
	ConferenceModel conference;

	private String dbName = null;
	/**
	 * Stays 0 when the extra is missing, which also stops the load in onCreate.
	 */
	private int conferenceId;

	private ScrollView scrv;
	private ProgressBar prb;

	private TextView conferenceDescriptionLongName;
	private TextView conferenceDescriptionDate;
	private TextView conferenceDescriptionDescription;
	private TextView conferenceDescriptionContactPerson;

	private ImageView conferenceDescriptionLogo;

	/**
	 * Message code the loader thread sends and the handler switches on.
	 */
	private final int DB_PREPARED_HANDLER = 1;

	Runnable getDataFromDB = new Runnable()
	{
		public void run()
		{

			// The read lock of the ReentrantReadWriteLock for this database name; it waits while
			// that lock's write lock is held, so the query never overlaps a write on the same
			// database.
			ReadLock readLock = LockMultiton.getInstance(dbName)
					.readLock();
			readLock.lock();

			DataBaseHelper dbHelper = DataBaseHelper.getInstance(
					ConferenceDescriptionView.this, dbName);
			SQLiteDatabase database = dbHelper.openDatabase();

			// Supplies the local id of the current congress, which getConferenceInfo needs
			// alongside the conference id.
			CurrentCongress currentCongress = getCurrentCongress();
			int localId = currentCongress.getCongressObject().getLocalId();
			
			conference = AgendaActivityProvider.getConferenceInfo(getApplicationContext(),
					conferenceId, localId, database);

			// The database is closed and the lock released before signalling, so the main thread
			// never starts work while this thread still holds the database.
			dbHelper.closeDatabase();
			readLock.unlock();

			// The result cannot be put into views from this thread; the handler does that on the
			// main thread.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(msg);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.conference_description_view);
		// Widens the window to match its parent; the changed attributes must be set back on the
		// window to take effect.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		conferenceDescriptionLogo = (ImageView) findViewById(R.id.conference_description_logo);
		conferenceDescriptionDate = (TextView) findViewById(R.id.conference_description_date);
		conferenceDescriptionLongName = (TextView) findViewById(R.id.conference_description_longname);
		conferenceDescriptionDescription = (TextView) findViewById(R.id.conference_description_description);
		conferenceDescriptionContactPerson = (TextView) findViewById(R.id.conference_description_contact_person);

		scrv = (ScrollView) findViewById(R.id.conference_description_scrollview);

		prb = (ProgressBar) findViewById(R.id.conference_description_progress_large);

		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty())
		{
			if (extras.containsKey("conference_id"))
				conferenceId = extras.getInt("conference_id");
			if (extras.containsKey("db_name"))
				dbName = extras.getString("db_name");
		}

		// Both extras are needed. Without them no thread starts and the handler never runs, so the
		// progress bar and scroll view keep their layout visibility.
		if ((conferenceId != 0) && (dbName != null))
			new Thread(getDataFromDB).start();
		
	}

	
	/**
	 * The id starts at -1, is replaced by the stored "congressId" preference, and then by the
	 * intent extra if present. Preference 3 with extra 5 gives 5; preference 3 with no extra gives
	 * 3. The id is looked up in loadedCongresses and wrapped together with its own id.
	 */
	@Override
	public CurrentCongress getCurrentCongress()
	{
		Context context = getApplicationContext();
		SharedPreferences currentCongressPreferences = context
				.getSharedPreferences("current_congress",
						Context.MODE_PRIVATE);

		int currentCongressId = -1;
		if (currentCongressPreferences != null)
		{
			currentCongressId = currentCongressPreferences.getInt(
					"congressId", -1);
		}
		if (loadedCongresses == null)
		{
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
		}

		currentCongressId = getIntent().getIntExtra(
				SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongressId);

		AvailableCongresses currentCongress = loadedCongresses.get(currentCongressId);

		CurrentCongress ret = new CurrentCongress();
		ret.setCongressId(currentCongress.getId());
		ret.setCongressObject(currentCongress);
		return ret;
	}

	
	/**
	 * Runs on the main thread, where views may be changed.
	 */
	Handler activityUIHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case DB_PREPARED_HANDLER:
					
					// With no conference nothing is filled, but the progress bar is still swapped
					// for the scroll view below.
					if (conference != null)
					{
						if (conference.getLongName() != null)
						{
							conferenceDescriptionLongName.setText(conference.getLongName());
							conferenceDescriptionLongName.setVisibility(View.VISIBLE);
						}

						if (conference.getStartDate() != null || conference.getEndDate() != null)
						{
							String dateString = "<b>" + getString(R.string.time_conferenceDate)
									+ " </b>";

							// keep only the part before the first space (the date)
							String sDate = conference.getStartDate();
							if (sDate != null)
							{
								sDate = sDate.substring(0, sDate.indexOf(' '));
							}
							// With start "2014-03-12 09:00" and end "2014-03-14 18:00" the text
							// reads the bold label, then "2014-03-12 - 2014-03-14". With only an
							// end date, " - 2014-03-14" follows the label directly.
							dateString = dateString + (sDate != null ? sDate : "");

							String eDate = conference.getEndDate();
							if (eDate != null)
							{
								eDate = " - " + eDate.substring(0, eDate.indexOf(' '));
							}
							dateString = dateString + (eDate != null ? eDate : "");

							conferenceDescriptionDate.setText(Html.fromHtml(dateString));
							conferenceDescriptionDate.setVisibility(View.VISIBLE);
						}

						// Reused: it first holds the description, then is replaced by the contact
						// block.
						String bottomText = "";
						if (conference.getDescription() != null)
						{
							bottomText = bottomText + conference.getDescription();
							// Set before setText, because the mask is applied when text is set;
							// this turns web addresses in the description into links.
							conferenceDescriptionDescription.setAutoLinkMask(Linkify.WEB_URLS);
							conferenceDescriptionDescription
									.setText(Html.fromHtml(bottomText));

							conferenceDescriptionDescription.setVisibility(View.VISIBLE);
						}

						ArrayList<ContactInfoModel> contactInfoModels = conference
								.getContactInfoModels();
						if (contactInfoModels != null)
						{
							bottomText = "<b>" + getString(R.string.contact)
									+ "</b>";
							// Each contact starts with a line break. Its link has no break after
							// it, so the next contact's leading break separates the two.
							for (ContactInfoModel contactInfoModel : contactInfoModels)
							{

								bottomText = bottomText + "<br />";
								// With both parts null the name is a single space, which trims to
								// empty and is skipped. "Ann" with no family name gives "Ann ".
								String name = (contactInfoModel.getName() != null ? contactInfoModel.getName() : "") + " "
										+ (contactInfoModel.getFamilyname() != null ? contactInfoModel.getFamilyname() : "");

								bottomText = bottomText
										+ (name.trim().length() > 0 ? (name + "<br />") : "");

								String email = contactInfoModel.getEmail();
								bottomText = bottomText
										+ (email.length() > 0 ? (email + "<br />") : "");

								String phone = contactInfoModel.getPhone();
								bottomText = bottomText
										+ (phone.length() > 0 ? (phone + "<br />") : "");

								String link = contactInfoModel.getLink();
								bottomText = bottomText + (link != null ? link : "");
							}

							conferenceDescriptionContactPerson.setText(Html.fromHtml(bottomText));
							conferenceDescriptionContactPerson.setVisibility(View.VISIBLE);
						}

						// The logo is tried whatever other fields were present, and is shown only
						// if an image comes back.
						Drawable image = MemoryAccess.getImage(conference.getLogoPath(),
								getApplicationContext());
						if (image != null)
						{
							conferenceDescriptionLogo.setImageDrawable(image);
							conferenceDescriptionLogo.setVisibility(View.VISIBLE);
						}
					}
					// Runs for every DB_PREPARED_HANDLER message, even when conference is null.
					prb.setVisibility(View.GONE);
					scrv.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
}
