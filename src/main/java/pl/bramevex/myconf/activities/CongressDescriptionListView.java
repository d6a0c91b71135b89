/*
 * Shows one congress's details in a full-width window with no title bar. onCreate reads an
 * optional database name and local id from the intent and always starts a background thread. When
 * no name was given, that thread takes both the name and the id from the current congress. Under
 * the database's shared read lock it loads the congress model, closes the database and posts a
 * message to activityUIHandler. On the main thread, the handler fills and reveals the name, dates,
 * single contact, info entries and logo where present, then swaps the progress bar for the scroll
 * view.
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
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congress.model.CongressInfo;
import pl.bramevex.myconf.congress.model.CongressModel;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class CongressDescriptionListView extends Activity implements CongressViewer
{
	private String congressName = null;
	/**
	 * Local id of the congress to load. It comes from the intent extra, or the loader thread
	 * overwrites it when no database name was passed.
	 */
	private int congressId;
	/**
	 * Congresses read from local settings, keyed by id; filled on the first getCurrentCongress
	 * call and reused after that.
	 */
	private Hashtable<Integer, AvailableCongresses> loadedCongresses;

	/**
	 * Set by the loader thread and read by the handler only after that thread's message, so the
	 * handler sees the loaded model or null.
	 */
	private CongressModel congress;

	private ScrollView scrv;
	private ProgressBar prb;

	private TextView congressDescriptionName;
	private TextView congressDescriptionDate;
	private TextView congressDescriptionInfo;
	private TextView congressDescriptionContactPerson;

	private ImageView congressDescriptionLogo;

	private final int DB_PREPARED_HANDLER = 1;

	private Runnable getDataFromDB = new Runnable()
	{
		public void run()
		{
			
			DataBaseHelper dbHelper;
			CurrentCongress currentCongress;

			// With a passed congress name, that name selects the database and congressId keeps its
			// extra value. Otherwise both the name and the id come from the current congress,
			// replacing any id given in the extras.
			String databaseName = null;
			if (congressName != null)
			{
				databaseName = congressName;
			}
			else
			{
				currentCongress = getCurrentCongress();
				congressId = currentCongress.getCongressObject().getLocalId();
				databaseName = currentCongress.getCongressObject().getName();
			}

			// Read lock of the ReentrantReadWriteLock for this database name; it blocks while its
			// write lock is held, keeping the query apart from writes to the same database.
			ReadLock readLock = LockMultiton.getInstance(databaseName).readLock();
			readLock.lock();

			dbHelper = DataBaseHelper.getInstance(CongressDescriptionListView.this,
					databaseName);
			SQLiteDatabase database = dbHelper.openDatabase();

			congress = CongressActivityProvider.getCongressModel(getApplicationContext(),
					congressId, database);

			// Closing and unlocking happen before the message, so the handler never runs while
			// this thread still holds the database.
			dbHelper.closeDatabase();
			readLock.unlock();

			// Views are filled by the handler on the main thread, not here.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.congress_description_view);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		congressDescriptionLogo = (ImageView) findViewById(R.id.congress_description_logo);
		congressDescriptionDate = (TextView) findViewById(R.id.congress_description_date);
		congressDescriptionName = (TextView) findViewById(R.id.congress_description_name);
		congressDescriptionContactPerson = (TextView) findViewById(R.id.congress_description_contact_person);
		congressDescriptionInfo = (TextView) findViewById(R.id.congress_description_info);

		prb = (ProgressBar) findViewById(R.id.congress_description_progress_large);
		scrv = (ScrollView) findViewById(R.id.congress_description_scrollview);

		Bundle extras = getIntent().getExtras();
		// Both extras are optional. With no name the thread resolves the current congress; with a
		// name but no id, congressId stays 0.
		if (extras != null)
		{
			if (extras.containsKey("congress_name"))
				congressName = extras.getString("congress_name");

			if (extras.containsKey("congress_localid"))
				congressId = extras.getInt("congress_localid");
		}

		// Started in every case, because the thread can find its own database when no name was
		// passed.
		new Thread(getDataFromDB).start();

	}

	/**
	 * The id defaults to -1, takes the "congressId" preference, and then the intent extra when
	 * present: preference 2 with extra 7 yields 7, and preference 2 alone yields 2. The chosen id
	 * is then looked up in loadedCongresses.
	 */
	@Override
	public CurrentCongress getCurrentCongress()
	{
		Context context = this.getApplicationContext();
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

		currentCongressId = this.getIntent().getIntExtra(
				SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongressId);

		AvailableCongresses currentCongress = loadedCongresses.get(currentCongressId);

		CurrentCongress ret = new CurrentCongress();
		ret.setCongressId(currentCongress.getId());
		ret.setCongressObject(currentCongress);
		return ret;
	}

	
	private Handler activityUIHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case DB_PREPARED_HANDLER:

					// When loading gave null, every field is skipped, yet the progress bar is
					// still replaced by the scroll view below.
					if (congress != null)
					{

						if (congress.getName() != null)
						{
							congressDescriptionName.setText(congress.getName());
							congressDescriptionName.setVisibility(View.VISIBLE);
						}

						if (congress.getStartTime() != null || congress.getEndTime() != null)
						{

							String dateString = "<b>" + getString(R.string.time_congressDate)
									+ " </b>";

							// keep only the part before the first space (the date)
							String sDate = congress.getStartTime();
							if (sDate != null)
							{
								sDate = sDate.substring(0, sDate.indexOf(' '));
							}
							// Start "2014-03-12 09:00" with end "2014-03-14 18:00" gives the bold
							// label, then "2014-03-12 - 2014-03-14". A lone end date gives the
							// label, then " - 2014-03-14".
							dateString = dateString + (sDate != null ? sDate : "");

							String eDate = congress.getEndTime();
							if (eDate != null)
							{
								eDate = " - " + eDate.substring(0, eDate.indexOf(' '));
							}
							dateString = dateString + (eDate != null ? eDate : "");

							congressDescriptionDate.setText(Html.fromHtml(dateString));
							congressDescriptionDate.setVisibility(View.VISIBLE);
						}

						// A single contact: the heading and a break, then name, email and phone
						// each followed by a break when non-empty, then the link with no break.
						ContactInfoModel contactInfoModel = congress.getContactInfoModel();
						if (contactInfoModel != null)
						{
							String bottomText = "<b>" + getString(R.string.contact) + "</b>";

							bottomText = bottomText + "<br />";
							// When both name parts are null this yields one space, which the trim
							// check below drops.
							String name = (contactInfoModel.getName() != null ? contactInfoModel.getName() : "") + " "
									+ (contactInfoModel.getFamilyname() != null ? contactInfoModel.getFamilyname() : "");

							bottomText = bottomText
									+ (name != null && name.trim().length() > 0 ? (name + "<br />")
											: "");

							String email = contactInfoModel.getEmail();
							bottomText = bottomText
									+ (email != null && email.length() > 0 ? (email + "<br />")
											: "");

							String phone = contactInfoModel.getPhone();
							bottomText = bottomText
									+ (phone != null && phone.length() > 0 ? (phone + "<br />")
											: "");

							String link = contactInfoModel.getLink();
							bottomText = bottomText + (link != null ? link : "");

							congressDescriptionContactPerson.setText(Html.fromHtml(bottomText));
							congressDescriptionContactPerson.setVisibility(View.VISIBLE);
						}

						// Each entry adds its description and its link, each ending in a break,
						// and skips null or empty parts. An empty list still makes the view
						// visible, with empty text.
						ArrayList<CongressInfo> congressInfos = congress.getCongressInfos();
						if (congressInfos != null)
						{
							String infoText = "";
							for (CongressInfo congressInfo : congressInfos)
							{
								String description = congressInfo.getDescription();
								infoText = infoText
										+ (description != null && description.length() > 0 ? (description + "<br />")
												: "");

								String link = congressInfo.getLink();
								infoText = infoText
										+ (link != null && link.length() > 0 ? link + "<br />" : "");
							}

							// The mask must be set before setText, because links are applied when
							// text is set; this makes web addresses in the entries clickable.
							congressDescriptionInfo.setAutoLinkMask(Linkify.WEB_URLS);
							congressDescriptionInfo.setText(Html.fromHtml(infoText));
							congressDescriptionInfo.setVisibility(View.VISIBLE);
						}

						// Tried whether or not other fields were present; the logo is shown only
						// if an image is returned.
						Drawable image = MemoryAccess.getImage(congress.getCongressLogo(),
								getApplicationContext());
						if (image != null)
						{
							congressDescriptionLogo.setImageDrawable(image);
							congressDescriptionLogo.setVisibility(View.VISIBLE);
						}

					}
					// Reached for every DB_PREPARED_HANDLER message, including when congress is
					// null.
					prb.setVisibility(View.GONE);
					scrv.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
}
