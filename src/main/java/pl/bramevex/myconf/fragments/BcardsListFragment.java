/*
 * Shows the business cards saved for the current congress as a list, lets the user add a card by
 * scanning a QR code, and lets each row dial, email, share or delete its card. GetBcardsAsyncTask
 * loads the cards in the background into the businessCards field, and EfficientAdapter reads that
 * field for its row count and row contents. A new load starts in onStart, after a scan is saved in
 * onActivityResult, and after a delete is confirmed. While a load runs, only the progress bar is
 * visible. When it finishes, the list is shown if it has cards, otherwise the empty message.
 */
package pl.bramevex.myconf.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.bcards.BCardsManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.gson.model.bcards.BCardParseException;
import pl.bramevex.myconf.gson.model.bcards.BusinessCard;

public class BcardsListFragment extends SherlockFragmentActionTab {
	public static final String TAG = "BcardsListFragment";
	/**
	 * Holds the last loaded cards and is replaced as a whole by each load. It is null before the
	 * first load finishes or when no activity was attached, and the adapter treats null as zero
	 * rows.
	 */
	private List<BusinessCard> businessCards;
	private EfficientAdapter eAdapter;
	private ProgressBar prb;
	private ListView lv;
	private TextView emptyTextView;
	private FloatingActionButton scanVcardButton;
	
	/**
	 * Switches the screen between its progress, list and empty states by touching emptyTextView,
	 * lv and prb directly. It must therefore only run after onCreateView has bound those views.
	 */
	private class GetBcardsAsyncTask extends AsyncTask<Void, Void, List<BusinessCard>>{

		@Override
		protected void onPreExecute() {
			emptyTextView.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			prb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<BusinessCard> doInBackground(Void... params) {
			// The fragment can be detached while the task runs. With no activity there is no
			// context to give BCardsManager, so null is returned and onPostExecute shows the empty
			// state.
			FragmentActivity fa = getActivity();
			List<BusinessCard> loaded;
			if(fa != null){
				BCardsManager bm = new BCardsManager();
				loaded = bm.getBusinessCards(fa, currentCongress);
			}else{
				return null;
			}
			return loaded;
		}
		
        @Override
        protected void onPostExecute(List<BusinessCard> s) {
			// The field is set before notifyDataSetChanged so that getCount and getView read the
			// new list. Both branches notify, so rows left from an earlier non-empty load
			// disappear when the new result is null or empty.
			businessCards = s;
			if((businessCards != null) && (businessCards.size() != 0)){
				
				// list is not empty
				eAdapter.notifyDataSetChanged();

				emptyTextView.setVisibility(View.GONE);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}else{
				// list is empty
				eAdapter.notifyDataSetChanged();
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.GONE);

				emptyTextView.setVisibility(View.VISIBLE);
			}
        }
    }
	
	/**
	 * Retaining the instance keeps eAdapter and businessCards across configuration changes, while
	 * onCreateView still re-binds the views each time it runs.
	 */
	public BcardsListFragment(){
		super();
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vv = inflater.inflate(R.layout.bcards_list, container, false);
		
		lv = (ListView) vv.findViewById(R.id.bcards_list);
		// eAdapter is created in onCreate, which the fragment lifecycle runs before onCreateView,
		// so it is non-null here.
		lv.setAdapter(eAdapter);
		prb = (ProgressBar) vv.findViewById(R.id.bcard_particular_progress_large);

		scanVcardButton = (FloatingActionButton) vv.findViewById(R.id.fabScanVcard);
		scanVcardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanning();
			}
		});
		emptyTextView = (TextView) vv.findViewById(R.id.bcards_empty_list);

		return vv;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eAdapter = new EfficientAdapter();
		
	}
	
	public void startScanning() {
		// forSupportFragment sends the scanner's result to this fragment's onActivityResult rather
		// than the activity's. The format filter limits scanning to QR codes.
		IntentIntegrator integrator = IntentIntegrator.forSupportFragment(BcardsListFragment.this);
		integrator.setPrompt(getString(R.string.scan_code_with_business_card));
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.initiateScan();
	}

	/**
	 * getItem and getItemId both just return the position. Every getView call sets each text,
	 * visibility and listener again, because a recycled row still holds the values and listeners
	 * of the card it showed before.
	 */
	private class EfficientAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			if (businessCards != null)
				return businessCards.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bcard, parent, false);
				
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.initials = (TextView) convertView.findViewById(R.id.bcard_initials);
				holder.fullname = (TextView) convertView.findViewById(R.id.bcard_fullname);
				holder.title = (TextView) convertView.findViewById(R.id.bcard_title);
				holder.organization = (TextView) convertView.findViewById(R.id.bcard_organization);
				
				holder.callButton = (ImageButton) convertView.findViewById(R.id.bcard_call);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.bcard_delete);
				holder.shareButton = (ImageButton) convertView.findViewById(R.id.bcard_share);
				holder.emailButton = (ImageButton) convertView.findViewById(R.id.bcard_email);
				
				convertView.setTag(holder);
			}else{
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Bind the data efficiently with the holder.

			final BusinessCard bcard = businessCards.get(position);
			if( bcard != null){
				
				
				// Full name
				if(bcard.getFullName() != null){
					// The second full-name check below can overwrite this text with a name built
					// from the name and family name when there is no full name.
					holder.fullname.setText(bcard.getFullName());
				}else{
					holder.fullname.setText("");
				}

				// Full name is missing ? Maybe Firstname & Lastname is supplied ?
				if((bcard.getFullName() == null) && (bcard.getName() != null) && (bcard.getFamilyName() != null)){
					// The name and family name are joined with a single space. This only happens
					// when both are present and the full name is null.
					String constructedFullNameFromFirstNameAndFamilyName = String.format("%s %s", bcard.getName(), bcard.getFamilyName());
					holder.fullname.setText(constructedFullNameFromFirstNameAndFamilyName);
				}else if(bcard.getFullName() == null){
					holder.fullname.setText("");
				}
				
				// Title
				if((bcard.getTitles() != null) && (bcard.getTitles().size() > 0)){
					holder.title.setVisibility(View.VISIBLE);
					// Only the first title is shown. The view is collapsed when there are no
					// titles.
					holder.title.setText(bcard.getTitles().get(0));
				}else{
					holder.title.setVisibility(View.GONE);
					holder.title.setText("");
				}
				
				// Initials
				if((bcard.getFamilyName() != null) && (bcard.getName() != null)){
					String initials;
					// The initials are the first character of the name followed by the first
					// character of the family name. If either part is missing, the field is
					// cleared.
					initials = String.format("%s%s",
							bcard.getName().substring(0, 1),
							bcard.getFamilyName().substring(0, 1));
					holder.initials.setText(initials);
				}else{
					holder.initials.setText("");
				}

				// Organization
				if((bcard.getOrganizations() != null) && (bcard.getOrganizations().size() > 0)){
					// Only the first organization is used. A null or empty first entry clears the
					// field.
					String organizationValue = bcard.getOrganizations().get(0);
					if((organizationValue != null) && (!organizationValue.isEmpty())){
						holder.organization.setText(bcard.getOrganizations().get(0));
					}else{
						holder.organization.setText("");
					}
				}else{
					holder.organization.setText("");
				}
				
				// call button, do we have any phones ?
				if(bcard.getPhoneNumbers() != null && (!bcard.isPhonesListEmpty())){
					// The listener captures this row's final bcard, so a click acts on the card
					// that was bound when the row was last drawn.
					holder.callButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With more than one number, a picker dialog lists them all. With
							// exactly one, the dialer opens directly. ACTION_DIAL only fills in
							// the dialer and does not place the call.
							if(bcard.hasPhonesListMoreThan1Element()){
								// more phones available
								final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(getActivity().getString(R.string.bcard_choose_phone));
								
								// The array is built when the button is clicked, so the dialog's
								// which index maps straight to the chosen number.
								final String[] phones = bcard.getPhoneNumbers().toArray(new String[bcard.getPhoneNumbers().size()]);

								if(phones.length > 0){
									builder.setItems(phones, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try{
												Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phones[which], null));
												startActivity(i);
											}catch(ActivityNotFoundException e){
												// If no app handles the intent, a toast is shown
												// instead of letting the exception end the activity.
												Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
											}
										}
									});
									
									AlertDialog alert = builder.create();
									alert.show();
								}
								
							}else if(bcard.hasPhonesListOnly1Element()){
								// only one phone available
								String phone = bcard.getPhoneNumbers().get(0);
								if((phone != null) && (phone.length() > 0)){
									try{
										Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
										startActivity(i);
									}catch(ActivityNotFoundException e){
										Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
									}
								}

							}
						}
					});
					holder.callButton.setVisibility(View.VISIBLE);
				}else{
					holder.callButton.setVisibility(View.GONE);
				}
				
				// email button, do we have any emails ?
				if(bcard.getEmails() != null && (!bcard.isEmailsListEmpty())){
					holder.emailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Checks the single-address case first, the mirror of the phone
							// button. The first address is also checked for null or empty before
							// it is used.
							if(bcard.hasEmailsListOnly1Element()){
								// only one email available
								String email = bcard.getEmails().get(0);
								if((email != null) && (!email.isEmpty())){
									try{
										// ACTION_SENDTO with a mailto URI is handled only by apps
										// that can send email. The address is placed into the URI
										// as it is, without encoding.
										Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", email)));
										startActivity(i);
									}catch(ActivityNotFoundException e){
										Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
									}
								}
								
							}else if(bcard.hasEmailsListMoreThan1Element()){
								// more emails available

								final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(getActivity().getString(R.string.bcard_choose_email_address));
								
								final String[] emails = bcard.getEmails().toArray(new String[bcard.getEmails().size()]);

								if(emails.length > 0){
									builder.setItems(emails, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try{
												Uri uri = Uri.parse(String.format("mailto:%s", emails[which]));
												Intent i = new Intent(Intent.ACTION_SENDTO, uri);
												startActivity(i);
											}catch(ActivityNotFoundException e){
												Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
											}
										}
									});
									
									AlertDialog alert = builder.create();
									alert.show();
								}
								
							}
						}
					});
					holder.emailButton.setVisibility(View.VISIBLE);
				}else{
					holder.emailButton.setVisibility(View.GONE);
				}
				
				holder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							// The raw scanned vCard text is written to a fixed file name in the
							// app's external files directory, so each share overwrites the last
							// one. The file is then exposed through FileProvider under the package
							// name plus ".fileprovider", and read permission is granted so that a
							// viewer app can open it as text/x-vcard. A write failure is only
							// logged.
							File vcardFile = new File(getActivity().getExternalFilesDir(null), "generated.vcf");
							FileWriter out = new FileWriter(vcardFile);
							out.write(bcard.getOriginalScannedVcard());
							out.close();
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_VIEW);
							shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.setDataAndType(
									FileProvider.getUriForFile(
											getActivity(),
											getActivity().getApplicationContext().getPackageName() + ".fileprovider",
											vcardFile),
									"text/x-vcard");
							startActivity(shareIntent);
						}catch(IOException e){
							Log.d(TAG, e.getMessage());
						}
					}
				});
				
			}
			

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The confirmation dialog needs a live activity. When the fragment is detached
					// or its activity is finishing, the click does nothing.
					if((getActivity() == null) || (getActivity().isFinishing())){
						// don't do anything in this case
						return;
					}
					
					new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.bcard_delete_bcard))
					.setMessage(getActivity().getString(R.string.bcard_are_you_sure))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BCardsManager bm = new BCardsManager();
							// After the removal, the whole list is reloaded rather than
							// businessCards being edited in place.
							bm.removeBusinessCard(getContext(), currentCongress, bcard);
							new GetBcardsAsyncTask().execute();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				}
			});
			
			return convertView;
			
		}

	}

	/**
	 * Stored as each row view's tag, so a recycled row gets its children back without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		TextView initials;
		TextView fullname;
		TextView title;
		TextView organization;
		ImageButton callButton;
		ImageButton deleteButton;
		ImageButton shareButton;
		ImageButton emailButton;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// When the inherited isBlockDatabase check is true, no load starts and the views stay as
		// they were inflated.
		if(!isBlockDatabase()){
			
			GetBcardsAsyncTask wgta = new GetBcardsAsyncTask();
			wgta.execute();
			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that did not come from the scanner, and
		// those are passed to super. Null contents mean the scan produced no text, and nothing
		// happens.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			if(scanResult.getContents() != null){
				Log.d(TAG, "Scanned: " + scanResult.getContents());
				String scannedVcard = scanResult.getContents();

				// parse the contents of barcode
				BusinessCard bc;
				try {
					// The BusinessCard constructor parses the scanned text and throws
					// BCardParseException when it cannot. The card is saved and the list reloaded
					// only when parsing succeeds.
					bc = new BusinessCard(scannedVcard);
					BCardsManager bm = new BCardsManager();
					
					// save business card object in database
					bm.persist(getContext(), currentCongress, bc);
					
					// reload
					new GetBcardsAsyncTask().execute();
					
				} catch (BCardParseException e) {
					Log.d(TAG, getString(R.string.bcard_cant_parse));
					Toast.makeText(getContext(), getString(R.string.bcard_cant_parse), Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			super.onActivityResult(requestCode, resultCode, intent);
        }
	}
	

}
