/*
 * Shows surveys in a RecyclerView, one row per list element, with a title, a description and a
 * button that opens the survey's web address in an external viewer. Inactive surveys get a
 * disabled button and a visible overlay text. The list is held by reference and read on each bind
 * and count.
 */
package pl.bramevex.myconf.surveys.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyListAdapter extends RecyclerView.Adapter<SurveyListAdapter.MyViewHolder> {

    private static final String TAG = "SurveyListAdapter";
    
    private List<Survey> mSurveys;
    private Context mContext;


    public class MyViewHolder extends RecyclerView.ViewHolder {

    	public TextView title, description, disabledScreen;
    	public Button go;

        public MyViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.extsurvey_title);
            description = (TextView) view.findViewById(R.id.extsurvey_description);
            disabledScreen = (TextView) view.findViewById(R.id.extsurvey_disabled_screen);
            go = (Button) view.findViewById(R.id.extsurvey_button_go);
        }
    }

    public SurveyListAdapter(Context c, List<Survey> surveys) {
    	this.mContext = c;
    	this.mSurveys = surveys;
    }
    
    public List<Survey> getSurveys() {
    	return this.mSurveys;
    }
    
    /**
     * Only swaps the reference; no change notification is sent to the RecyclerView from here.
     */
    public void setSurveys(List<Survey> l) {
    	this.mSurveys = l;
    }

    @Override
    public SurveyListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.external_surveys_elem_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SurveyListAdapter.MyViewHolder holder, int i) {
    	
    	// Both the active and inactive branches below set the button and the overlay because
    	// holders are reused across rows; without resetting both, a row could keep the state of a
    	// previously bound survey.
    	final Survey survey = mSurveys.get(i);

    	// state handling
    	if(survey.isActive()) {
    		holder.go.setEnabled(true);
    		holder.disabledScreen.setVisibility(View.GONE);
    	} else {
    		holder.disabledScreen.setVisibility(View.VISIBLE);
    		holder.go.setEnabled(false);
    	}

    	holder.title.setText(survey.getTitle());
        holder.description.setText(survey.getDescription());
        
        holder.go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String url = survey.getUrl();
				// sanity check
				if(!url.startsWith("http://") && !url.startsWith("https://")) return;
				
				try {
					
					if(HttpConnector.isOnline(mContext)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The context may not be an Activity, and starting an activity from such a
						// context requires FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} else {
						Toast.makeText(mContext, mContext.getString(R.string.news_check_internet_conn), Toast.LENGTH_SHORT).show();
					}
					
					
				} catch (Exception e) {
					
					// Failures such as no installed app being able to handle the address are
					// logged rather than shown to the user.
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Something wrong with calling browser");
				}
				
			}
		});
    }

    @Override
    public int getItemCount() {
        return mSurveys.size();
    }

}
