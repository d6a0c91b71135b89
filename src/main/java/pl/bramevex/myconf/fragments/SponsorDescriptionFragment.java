/*
 * Shows one sponsor's details. It reads the institution and its sponsor type from the congress
 * database on a background thread under a per-congress read lock, then sends a message to a
 * Handler that fills the views on the main thread. The worker thread writes the institution and
 * sponsorType fields, and the handler reads them only after it receives the message. Fragment
 * arguments carry the sponsor id and a fallback name. An id of 0, or no id, makes the handler swap
 * a placeholder into the sponsors detail container.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.ExtInstitutionModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.sponsors.model.SponsorType;
import pl.bramevex.myconf.sponsors.model.SponsorsActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class SponsorDescriptionFragment extends SherlockFragmentMy {

	/**
	 * Values for Message.what that pick between the two handler branches: data loaded, or no
	 * sponsor selected.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private final int NO_SPONSOR_ID = 2;
	/**
	 * Set by the worker thread only when sponsor_id is non-zero; it may still be null if the
	 * lookup finds nothing, and the handler checks for that.
	 */
	private ExtInstitutionModel institution;
	private SponsorType sponsorType;
	private String sponsorName;

	private ImageView sponsorsDescriptionLogo;
	private TextView sponsorsDescriptionLongName;
	private WebViewFormatted sponsorsDescriptionDescription;
	private Button sponsorsDescriptionLink;
	private TextView sponsorsDescriptionAdditionInfo;
	private TextView sponsorsDescriptionContactPerson;
	private TextView sponsorsDescriptionLogoLabel;

	/**
	 * 0 means no sponsor was given and sends the worker straight to the NO_SPONSOR_ID message.
	 */
	private int sponsor_id;

	private ScrollView scrv;
	private ProgressBar prb;

	private View.OnClickListener onBtnSponsorLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String url = v.getTag().toString();
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	/**
	 * Null arguments are left out of the bundle, so a null num later reads as sponsor_id 0.
	 */
	static SponsorDescriptionFragment newInstance(Integer num, String name) {
		SponsorDescriptionFragment f = new SponsorDescriptionFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		if (num != null)
			args.putInt("sponsors_id", num);
		if (name != null)
			args.putString("sponsor_name", name);
		f.setArguments(args);

		return f;
	}

	/**
	 * Falls back to 0 when the bundle has no id.
	 */
	public int getShownIndex() {
		return getArguments().getInt("sponsors_id", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sponsor_description_view_new,
				container, false);
		sponsorsDescriptionLogo = (ImageView) v
				.findViewById(R.id.sponsor_description_logo);
		sponsorsDescriptionLogoLabel = (TextView) v
				.findViewById(R.id.sponsor_description_logo_label);
		sponsorsDescriptionLongName = (TextView) v
				.findViewById(R.id.sponsor_description_longname);
		sponsorsDescriptionDescription = (WebViewFormatted) v
				.findViewById(R.id.sponsor_description);
		sponsorsDescriptionLink = (Button) v
				.findViewById(R.id.sponsor_webpage_btn);
		sponsorsDescriptionAdditionInfo = (TextView) v
				.findViewById(R.id.sponsor_description_additional_info);
		sponsorsDescriptionContactPerson = (TextView) v
				.findViewById(R.id.sponsor_contact_info);
		scrv = (ScrollView) v.findViewById(R.id.sponsor_description_mainview);
		prb = (ProgressBar) v
				.findViewById(R.id.sponsor_description_progress_large);
		
		AnimationManager.setAnimationOnObject(scrv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		
		// The handler runs on the main thread, so it cannot process the result before this method
		// returns and the views above are bound.
		Thread th = new Thread(getDataFromDB);
		th.start();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// With no arguments, or an empty bundle, sponsor_id keeps its default of 0 and the
		// placeholder path is taken.
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("sponsors_id"))
				sponsor_id = args.getInt("sponsors_id");
			else
				sponsor_id = 0;
			if (args.containsKey("sponsor_name"))
				sponsorName = args.getString("sponsor_name");
		}
	}

	private Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();
			// If the fragment is already detached, no message is sent and the progress bar is
			// never replaced.
			if(ctx == null)
				return;
			ctx = ctx.getApplicationContext();
			if (sponsor_id != 0) {
				// The read lock for this congress name is held across opening the database, both
				// queries and closing it. The finally blocks release it even if a query throws.
				ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				lock.lock();
				try {
					DataBaseHelper dbh = DataBaseHelper.getInstance(ctx,
							currentCongress.getCongressObject().getName());
					SQLiteDatabase db = dbh.openDatabase();
					try {
						institution = SponsorsActivityProvider.getInstitution(
								sponsor_id, ctx, db);
						sponsorType = SponsorsActivityProvider.getSponsorType(
								sponsor_id, ctx, db);
					} finally {
						// The database is closed before the lock is released, because this finally
						// block runs first.
						dbh.closeDatabase();
					}
				} finally {
					lock.unlock();
				}
				// The message is sent only after the lock is released; handleMessage then reads
				// the fields this thread just wrote.
				Message message = activityUIHandler.obtainMessage();
				message.what = DB_PREPARED_HANDLER;

				activityUIHandler.sendMessage(message);
			} else {
				Message message = activityUIHandler.obtainMessage();
				message.what = NO_SPONSOR_ID;

				activityUIHandler.sendMessage(message);
			}
		}
	};
	
	private static boolean isNullOrBlank(String param) {
	    // Whitespace-only text such as "  " also counts as blank.
	    return param == null || param.trim().equals("");
	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that creates the
	 * fragment, which is where handleMessage runs.
	 */
	private Handler activityUIHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				if (institution != null) {
					// The database long name wins. The name from the arguments is only a fallback,
					// and if both are empty the view is left untouched.
					if (institution.getLongName() != null
							&& institution.getLongName().length() > 0) {
						sponsorsDescriptionLongName.setText(institution
								.getLongName());
						sponsorsDescriptionLongName.setVisibility(View.VISIBLE);
					} else if (sponsorName != null && sponsorName.length() > 0) {
						sponsorsDescriptionLongName.setText(sponsorName);
						sponsorsDescriptionLongName.setVisibility(View.VISIBLE);
					}
					// Each section below is made visible only when its data is present.
					if (!isNullOrBlank(institution.getDescription())) {
						sponsorsDescriptionDescription
								.setWellFormattedContent(institution
										.getDescription());
						sponsorsDescriptionDescription
								.setVisibility(View.VISIBLE);
					}
					if (!isNullOrBlank(institution.getLink())) {

						sponsorsDescriptionLink.setTag(institution
								.getLink());
						sponsorsDescriptionLink
								.setOnClickListener(onBtnSponsorLink);
						sponsorsDescriptionLink.setVisibility(View.VISIBLE);
					}
					if (institution.getInfoList() != null) {
						// Builds HTML with a bold header. Each non-empty name, description and
						// link of every info entry is followed by "<br />".
						String additional = "<b>Additional info:</b><br />";
						for (InfoModel i : institution.getInfoList()) {
							String name = i.getName();
							additional += (name != null && name.length() > 0) ? name + "<br />"
									: "";
							String description = i.getDescription();
							additional += (description != null && description
									.length() > 0) ? description + "<br />"
									: "";
							String link = i.getLink();
							additional += (link != null && link.length() > 0) ? link
									+ "<br />"
									: "";
						}
						// drop the trailing "<br />"
						additional = additional.substring(0,
								additional.length() - 6);
						sponsorsDescriptionAdditionInfo.setText(Html
								.fromHtml(additional));
						sponsorsDescriptionAdditionInfo
								.setVisibility(View.VISIBLE);
					}
					ContactInfoModel contact = institution.getContact();
					if (contact != null) {
						// The given name is followed by a space and the family name by a line
						// break. If only the given name is set, the email or phone runs on the
						// same line after it.
						String contactStr = "<b>Contact:</b><br />";
						if (contact.getName() != null
								&& contact.getName().trim().length() > 0)
							contactStr += contact.getName() + " ";
						if (contact.getFamilyname() != null
								&& contact.getFamilyname().trim().length() > 0) {
							contactStr += contact.getFamilyname() + "<br />";
						}
						if (contact.getEmail() != null
								&& contact.getEmail().trim().length() > 0)
							contactStr += contact.getEmail() + "<br />";
						if (contact.getPhone() != null
								&& contact.getPhone().trim().length() > 0)
							contactStr += contact.getPhone() + "<br />";
						if (contact.getLink() != null
								&& contact.getLink().trim().length() > 0)
							contactStr += contact.getLink() + "<br />";
						sponsorsDescriptionContactPerson.setText(Html
								.fromHtml(contactStr));
						sponsorsDescriptionContactPerson
								.setVisibility(View.VISIBLE);
					}
					// The label text comes from the sponsor type; a null type or null text leaves
					// the label unchanged.
					if (sponsorType != null
							&& sponsorType.getSponsorType() != null) {
						sponsorsDescriptionLogoLabel.setText(sponsorType
								.getSponsorType());
						sponsorsDescriptionLogoLabel
								.setVisibility(View.VISIBLE);
					}
					Drawable d = MemoryAccess.getImage(
							institution.getLogoPath(), getActivity());
					// A found logo also makes the label visible, even when no sponsor type text
					// was set on it.
					if (d != null) {
						sponsorsDescriptionLogoLabel.setVisibility(View.VISIBLE);
						sponsorsDescriptionLogo.setImageDrawable(d);
						sponsorsDescriptionLogo.setVisibility(View.VISIBLE);
					}
				}
				// Runs even when no institution was found, so the progress bar always gives way to
				// the scroll view once the query finishes.
				prb.setVisibility(View.GONE);
				scrv.setVisibility(View.VISIBLE);
				break;
			case NO_SPONSOR_ID:
				FragmentActivity a = getActivity();
				// Only activities that implement FragmentSwitcher get the placeholder. Otherwise
				// nothing happens, and this branch never touches the progress bar or the scroll
				// view.
				if(a instanceof FragmentSwitcher){
					FragmentSwitcher m = (FragmentSwitcher)a;
					DefaultDetailsFragment f = DefaultDetailsFragment.newInstance("Select sponsor from the left panel", R.drawable.one_finger_tap_gestureworks);
					m.switchFragment(R.id.sponsors_detail_fragment, f, 0, null);
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
}
