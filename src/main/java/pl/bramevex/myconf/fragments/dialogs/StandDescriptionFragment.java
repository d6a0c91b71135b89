/*
 * Shows one stand's details in a dialog, loading them off the main thread. onCreate reads the
 * stand and exhibition ids from the arguments, and onCreateView binds every view and then starts a
 * worker thread. Under a read lock obtained for the current congress name, the worker loads the
 * stand description and the voting state into fields. It then messages a handler, which fills each
 * section that has data and swaps the progress bar for the scroll view. Those fields are written
 * by the worker and read only after the message arrives.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockDialogFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StandDescriptionFragment extends SherlockDialogFragmentMy
{
	
	/**
	 * Stays 0 when the arguments carry no stand id.
	 */
	private int standId;
	private StandDescriptionModel stand;
	private TextView standsDescriptionName, standsDescriptionDescription, standsDescriptionAdditionInfo, standsDescriptionStandPersons,
			standsDescriptionContactPerson, standsDescriptionStandPersonsLabel, standsDescriptionContactPersonsLabel;
	private RelativeLayout standsDescriptionNameCont;
	private Button standsDescriptionVote;
	/**
	 * Null unless the arguments carry an exhibition id; newInstance stores both ids or neither,
	 * and a null here skips the voting lookup.
	 */
	private Integer exhibitionId = null;
	/**
	 * VOTED_THIS when the stored vote for the exhibition equals this stand, VOTED_OTHER when it
	 * names another stand, NON_VOTED when there is no stored vote or voting is off.
	 */
	public enum VoteState {VOTED_THIS, VOTED_OTHER, NON_VOTED};
	private VoteState voteState = VoteState.NON_VOTED;
	private boolean votingDisabled = true;
	private ProgressBar prb;
	private ScrollView scrv;
	private ImageView standsDescriptionLogo;
	ArrayList<Point> centerPoints = null;
	
	/**
	 * The "what" code the worker sends and the handler switches on.
	 */
	final private int DB_PREPARED_HANDLER = 1;

	/**
	 * Runs on the thread started in onCreateView; reads currentCongress, which is inherited, to
	 * pick both the lock and the database.
	 */
	private Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			
			// Shared lock pattern begin
			
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();	
			// The read lock is taken before the database is opened and released only after it is
			// closed, so reads share access while the holder of the matching write lock is kept
			// out.
			readLock.lock();
			
			DataBaseHelper dbh = DataBaseHelper.getInstance(getActivity(), currentCongress.getCongressObject().getName());
			SQLiteDatabase database = dbh.openDatabase();
			FragmentActivity context = getActivity();
			stand = StandActivityProvider.getStandDescription(standId, context, database);
			if(exhibitionId != null){
				// Example: with standId 17, a stored vote of 17 gives VOTED_THIS and a stored vote
				// of 12 gives VOTED_OTHER; the Integer is unboxed for the comparison.
				if(StandActivityProvider.isVotingEnabled(exhibitionId, context, database)) { votingDisabled = false; Integer ret =  LocalSettings.checkIfVoted(context, currentCongress.getCongressId(), exhibitionId); if(ret != null) { if(ret == standId) voteState = VoteState.VOTED_THIS; else voteState = VoteState.VOTED_OTHER;}
				}
			}
			dbh.closeDatabase();
			readLock.unlock();
			
			// Shared lock pattern end
			
			Message dbPreparedMessage = activityUIHandler.obtainMessage();
			dbPreparedMessage.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(dbPreparedMessage);
			
		}
	};	
	/**
	 * Created without a looper argument, so it handles messages on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler activityUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
				case DB_PREPARED_HANDLER: {
					// If the lookup found nothing, no section is filled, but the progress bar is
					// still swapped for the scroll view below.
					if (stand != null)
					{
						standsDescriptionNameCont.setVisibility(View.VISIBLE);
						if (stand.getStandName() != null)
						{
							String standName = "";
							// Example: number "B12" and name "Stand A" give "B12: Stand A"; a null
							// or empty number gives just the name.
							if(stand.getStand_no() != null && stand.getStand_no().length()>0){
								standName = stand.getStand_no() + ": "; 
							}
							standName += stand.getStandName(); 
							
							standsDescriptionName.setText(standName);
							standsDescriptionName.setVisibility(View.VISIBLE);
						}
						
						if (!isNullOrBlank(stand.getDescription())) {
							standsDescriptionDescription.setText(Html.fromHtml(stand.getDescription()));
							standsDescriptionDescription.setVisibility(View.VISIBLE);
						}
						if (stand.getInfoModelList() != null) {
							// Items are appended in order (name, description, link), each followed
							// by a line break, and empty parts are skipped.
							String info_text = "<b>Additional info:</b><br />";
							for (InfoModel infoModel : stand.getInfoModelList()) {

								String name = infoModel.getName(), description = infoModel.getDescription(), link = infoModel.getLink();

								info_text += name.length() > 0 ? name += "<br />" : "";
								info_text += description.length() > 0 ? description += "<br />" : "";
								info_text += link.length() > 0 ? link += "<br />" : "";
							}
							// Drops the last six characters, the trailing "<br />"; e.g. one item
							// named "Hall" with empty description and link ends as "<b>Additional
							// info:</b><br />Hall". With an empty list the header's own break is
							// removed.
							info_text = info_text.substring(0, info_text.length() - 6);
							standsDescriptionAdditionInfo.setText(Html.fromHtml(info_text));
							standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
						}
						if (stand.getStandPersons() != null) {
							standsDescriptionStandPersonsLabel.setVisibility(View.VISIBLE);
							String info_text = "";
							for (PersonModel personModel : stand.getStandPersons()) {

								String name = personModel.getName() + " " + personModel.getLastName();

								// A person whose names trim to blank is skipped; the others are
								// joined with ", ".
								info_text += (name.trim().length() > 0) ? name + ", " : "";

							}
							// Example: "A B, C D, " becomes "A B, C D".
							info_text = info_text.endsWith(", ") ? info_text.substring(0, info_text.length() - 2) : info_text;
							standsDescriptionStandPersons.setText(Html.fromHtml(info_text));
							standsDescriptionStandPersons.setVisibility(View.VISIBLE);
						}
						if (stand.getContactInfo() != null) {
							standsDescriptionContactPersonsLabel.setVisibility(View.VISIBLE);
							ContactInfoModel contactPerson = stand.getContactInfo();
							String info_text = "";

							// Null name parts become empty strings, so a contact with neither name
							// adds no name line.
							String name = (contactPerson.getName() != null ? contactPerson.getName() : "") + " " + (contactPerson.getFamilyname() != null ? contactPerson.getFamilyname() : "");

							info_text += (name.trim().length() > 0) ? name + "<br />" : "";

							// Email, then phone, then link are stacked one per line under the
							// name.
							info_text += (contactPerson.getEmail().length() > 0) ? contactPerson.getEmail() + "<br />" : "";

							info_text += (contactPerson.getPhone().length() > 0) ? contactPerson.getPhone() + "<br />" : "";

							info_text += contactPerson.getLink() != null ? contactPerson.getLink() : "";

							standsDescriptionContactPerson.setText(Html.fromHtml(info_text));
							standsDescriptionContactPerson.setVisibility(View.VISIBLE);
						}
						
						// The logo is shown only when MemoryAccess returns a drawable for the
						// stand's logo reference.
						Drawable standLogo = MemoryAccess.getImage(stand.getStandLogo(), getActivity());
						if(standLogo != null){
							standsDescriptionLogo.setImageDrawable(standLogo);
							standsDescriptionLogo.setVisibility(View.VISIBLE);
						}

					}
					
					prb.setVisibility(View.GONE);
					scrv.setVisibility(View.VISIBLE);
				break;
				}
			}	
		}
	};
	
	public static StandDescriptionFragment newInstance(int standId, int exhibitionId)
	{
		StandDescriptionFragment f = new StandDescriptionFragment();
		Bundle args = new Bundle();
		// Both ids must be positive; otherwise the bundle stays empty, so onCreate leaves standId
		// 0 and exhibitionId null.
		if (standId > 0 && exhibitionId > 0) {
			args.putInt("stand_id", standId);
			args.putInt("exhibition_id", exhibitionId);
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View LView = inflater.inflate(R.layout.new_stand_dialog_description_view, container, false);
		
		standsDescriptionLogo = LView.findViewById(R.id.new_stand_descripiton_logo);
		standsDescriptionNameCont = LView.findViewById(R.id.new_stand_description_name_cont);
		standsDescriptionVote = LView.findViewById(R.id.new_stand_description_vote);
		standsDescriptionVote.setVisibility(View.GONE);
		standsDescriptionName = LView.findViewById(R.id.new_stand_description_name);
		standsDescriptionDescription = LView.findViewById(R.id.new_stand_description_description);
		standsDescriptionAdditionInfo = LView.findViewById(R.id.new_stand_description_additional_info);
		standsDescriptionStandPersons = LView.findViewById(R.id.new_stand_persons_value);
		standsDescriptionStandPersonsLabel = LView.findViewById(R.id.new_stand_persons_label);
		standsDescriptionContactPersonsLabel = LView.findViewById(R.id.new_contact_persons_label);
		standsDescriptionContactPerson = LView.findViewById(R.id.new_contact_persons_value);
		scrv = LView.findViewById(R.id.stand_description_scrollview);
		prb = LView.findViewById(R.id.stand_description_progress_large);
		
		// Started only after every view above is bound, because the handler writes to those views
		// when the worker finishes.
		new Thread(getDataFromDB).start();	
		
		return LView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("stand_id")) {
				standId = args.getInt("stand_id");
			}
			if (args.containsKey("exhibition_id")) {
				exhibitionId = args.getInt("exhibition_id");
			}
		}
	}
		
	/**
	 * Blank means empty after trimming whitespace, so "  " counts as missing.
	 */
	private static boolean isNullOrBlank(String param) { return param == null || param.trim().equals(""); }

}
