/*
 * Shows the details of one stand, identified by the stand_id extra, and lets the user send that id
 * back to the caller as visited or cancel. onCreate binds the views and starts a worker thread.
 * The worker opens the current congress database under that congress's read lock and loads the
 * stand description into the stand field. It then posts a message to activityUIHandler, which runs
 * on the main thread, fills only the views whose data exists, and swaps the progress bar for the
 * content and buttons. getCurrentCongress supplies the congress whose database is read.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class BarcodeResultView extends Activity implements CongressViewer 
{
	/**
	 * Message code the worker sends once stand has been loaded; activityUIHandler acts on no other
	 * value.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private Button cancelButton;
	private Button addVisitedButton;
	/**
	 * Stand to show; it stays 0 when the launching intent carries no stand_id extra, and it is
	 * sent back unchanged as the visited result.
	 */
	private int standId;
	/**
	 * Written by the worker thread before it posts its message and read by the handler afterwards;
	 * null means no description was found and selects the undefined-stand branch.
	 */
	private StandDescriptionModel stand;
	private ImageView standsDescriptionLogo;
	private TextView standsDescriptionName;
	private TextView standsDescriptionDescription;
	private TextView standsDescriptionAdditionInfo;
	private TextView standsDescriptionStandPersons;
	private TextView standsDescriptionContactPerson;
	private ImageView standsDescriptionMap;
	private ProgressBar prb;
	private ScrollView scrv;
	private LinearLayout ll;
	/**
	 * Keyed by congress id, loaded on the first getCurrentCongress call and reused after that.
	 */
	private Hashtable<Integer, AvailableCongresses> loadedCongresses;
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Tells the caller nothing was chosen; no extras are attached.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener addVisitedClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent ret = new Intent();
			// The caller reads the chosen stand from this stand_id extra when the result is
			// RESULT_OK.
			ret.putExtra("stand_id", standId);
			setResult(RESULT_OK, ret);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_result_view);
		WindowManager.LayoutParams layoutParams =  getWindow().getAttributes();
		// Stretches the window across the full screen width instead of the width the layout would
		// wrap to.
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);
		standsDescriptionLogo = (ImageView) findViewById(R.id.stand_description_logo);
		standsDescriptionName = (TextView) findViewById(R.id.stand_description_name);
		standsDescriptionDescription = (TextView) findViewById(R.id.stand_description_description);
		standsDescriptionAdditionInfo = (TextView) findViewById(R.id.stand_description_additional_info);
		standsDescriptionStandPersons = (TextView) findViewById(R.id.stand_description_stand_persons);
		standsDescriptionContactPerson = (TextView) findViewById(R.id.stand_description_contact_person);
		standsDescriptionMap = (ImageView) findViewById(R.id.stand_description_map);
		addVisitedButton = (Button) findViewById(R.id.barcode_result_add_visited_button);
		addVisitedButton.setOnClickListener(addVisitedClickListener);
		cancelButton = (Button) findViewById(R.id.barcode_result_cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);
		scrv = (ScrollView) findViewById(R.id.stand_description_scrollview);
		prb = (ProgressBar) findViewById(R.id.stand_description_progress_large);
		ll = (LinearLayout) findViewById(R.id.barcode_result_buttons_layout);
		Bundle extras = getIntent().getExtras();
		// Without extras or a stand_id key the field keeps its default of 0, which is then looked
		// up like any other id.
		if(extras != null && !extras.isEmpty())
		{
			if(extras.containsKey("stand_id"))
			{
				standId = extras.getInt("stand_id");
			}
		}
		// The database read runs off the main thread, and the views keep their layout state until
		// the handler fills them.
		Thread thread = new Thread(getDataFromDB);
		thread.start();
	}
	
	private Runnable getDataFromDB = new Runnable()
	{
		@Override
		public void run() 
		{
			CurrentCongress currentCongress = getCurrentCongress();
			AvailableCongresses cong = currentCongress.getCongressObject();
			// The read lock for this congress name is held from opening until closing the
			// database, so any thread holding the write lock of the same instance is excluded
			// meanwhile.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(cong.getName()).readLock();
			readLock.lock();
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(BarcodeResultView.this, cong.getName());
			SQLiteDatabase myDatabase = myDbHelper.openDatabase();
			/*
			 * Getting description for current alone stand
			 */
			stand = StandActivityProvider.getStandDescription(standId, getApplicationContext(), myDatabase);
			// The database is closed and the lock released before messaging, so the handler never
			// touches the database.
			myDbHelper.closeDatabase();
			readLock.unlock();
			// obtainMessage takes a pooled Message already targeted at activityUIHandler.
			Message message = activityUIHandler.obtainMessage();
			message.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(message);
		}
	};

	/**
	 * Created during field initialisation on the main thread, so this no-argument Handler binds to
	 * the main Looper and handleMessage may update views.
	 */
	private Handler activityUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case DB_PREPARED_HANDLER:
				// Each part below becomes visible only when its data is present, so missing parts
				// stay hidden.
				if (stand != null)
				{
					if (stand.getStandName() != null)
					{
						standsDescriptionName.setText(stand.getStandName());
						standsDescriptionName.setVisibility(View.VISIBLE);
					}
					if (stand.getDescription() != null)
					{
						standsDescriptionDescription.setText(stand
								.getDescription());
						standsDescriptionDescription.setVisibility(View.VISIBLE);
					}

					ArrayList<InfoModel> infoModelList = stand.getInfoModelList();
					if (infoModelList != null)
					{
						// Each non-empty name, description and link adds its own line ending in a
						// <br /> tag.
						String infoAdditional = "<b>Additional info:</b><br />";
						for (InfoModel info : stand.getInfoModelList())
						{
							String name = info.getName();
							infoAdditional += name.length() > 0 ? name + "<br />" : "";
							String description = info.getDescription();
							infoAdditional += description.length() > 0 ? description + "<br />" : "";
							String link = info.getLink();
							infoAdditional += link.length() > 0 ? link + "<br />" : "";
						}
						// Drops the last 6 characters, exactly one <br /> tag. For one entry named
						// Hall A with empty description and link, the text ends Hall A<br /> and
						// becomes ...Hall A; with an empty list, the break after the heading is
						// cut.
						infoAdditional = infoAdditional.substring(0, infoAdditional.length() - 6);
						standsDescriptionAdditionInfo.setText(Html.fromHtml(infoAdditional));
						standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
					}
					ArrayList<PersonModel> standPersons = stand.getStandPersons();
					if (standPersons != null)
					{
						String additionalStandPersons;
						// Plural heading for two or more people; one person, or an empty list,
						// gets the singular form.
						if(standPersons.size() > 1)
						{
							additionalStandPersons = "<b>Stand persons:</b><br />";
						}
						else
						{
							additionalStandPersons = "<b>Stand person:</b><br />";
						}
						for (PersonModel person : stand.getStandPersons())
						{
							String astands = person.getName() + " " + person.getLastName();
							// A person whose first and last names are both empty yields only a
							// space, which trims to nothing and is skipped.
							additionalStandPersons += (astands.trim().length() > 0) ? astands + ", " : "";
						}
						// Removes the separator after the last name, so Ann Lee and Bob Ray become
						// Ann Lee, Bob Ray.
						if (additionalStandPersons.endsWith(", "))
						{
							additionalStandPersons = additionalStandPersons
									.substring(0, additionalStandPersons.length() - 2);
						}
						standsDescriptionStandPersons.setText(Html
								.fromHtml(additionalStandPersons));
						standsDescriptionStandPersons.setVisibility(View.VISIBLE);
					}
					ContactInfoModel contactInfo = stand.getContactInfo();
					if(contactInfo != null)
					{
						String contactInfoText = "<b>Contact:</b><br />";
						// Null name parts become empty strings; if both are empty, the joined
						// single space trims away and no name line is added.
						String aContact = (contactInfo.getName() != null ? contactInfo.getName() : "") + " " + (contactInfo.getFamilyname() != null ? contactInfo.getFamilyname() : "");
						contactInfoText += aContact.trim().length() > 0 ? aContact + "<br />" : "";
						String contactInfoEmail = contactInfo.getEmail();
						contactInfoText += contactInfoEmail.length() > 0 ? contactInfoEmail + "<br />" : "";
						String contactInfoPhone = contactInfo.getPhone();
						contactInfoText += contactInfoPhone.length() > 0 ? contactInfoPhone + "<br />" : "";
						String contactInfoLink = contactInfo.getLink();
						// The link ends the text with no trailing break, and a null link adds
						// nothing.
						contactInfoText += contactInfoLink != null ? contactInfoLink : "";
						standsDescriptionContactPerson.setText(Html.fromHtml(contactInfoText));
						standsDescriptionContactPerson.setVisibility(View.VISIBLE);						
					}
					// Logo and map each show only when MemoryAccess returns a drawable for the
					// stored image reference.
					Drawable bitmapDrawable = MemoryAccess.getImage(stand.getStandLogo(), getApplicationContext());
					if (bitmapDrawable != null)
					{
						standsDescriptionLogo.setImageDrawable(bitmapDrawable);
						standsDescriptionLogo.setVisibility(View.VISIBLE);
					}
					bitmapDrawable = MemoryAccess.getImage(stand.getMapImage(), getApplicationContext());
					if (bitmapDrawable != null)
					{
						standsDescriptionMap.setImageDrawable(bitmapDrawable);
						standsDescriptionMap.setVisibility(View.VISIBLE);
					}
					// Enabled only here, for a stand that was found.
					addVisitedButton.setEnabled(true);
				}
				else
				{
					// No stand was found for standId, so the name view shows an undefined-stand
					// message and visiting cannot be confirmed.
					standsDescriptionName.setText(getString(R.string.qr_undefined_stand_number));
					standsDescriptionName.setVisibility(View.VISIBLE);

					addVisitedButton.setEnabled(false);
				}
				// Runs in both branches, replacing the progress bar with the content and buttons.
				prb.setVisibility(View.GONE);
				scrv.setVisibility(View.VISIBLE);
				ll.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public CurrentCongress getCurrentCongress()
	{
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		// -1 is the fallback id when the preferences or the key are missing.
		int congressId = -1;
		if(preferences != null)
		{
			congressId = preferences.getInt("congressId", -1);
		}
		if(loadedCongresses == null)
		{
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
		}
		Intent in = getIntent();
		// An id passed in the launching intent wins over the stored one; with no extra and 3
		// stored, congress 3 is used.
		int currentId = in.getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congressId);
		// The chosen id must be a key of loadedCongresses, since cong is dereferenced right after.
		AvailableCongresses cong = loadedCongresses.get(currentId);
		CurrentCongress ret = new CurrentCongress();
		ret.setCongressId(cong.getId());
		ret.setCongressObject(cong);
		return ret;
	}
}
