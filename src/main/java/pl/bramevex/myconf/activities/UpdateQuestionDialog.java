/*
 * Asks the user to confirm a congress download or update and reports the answer to the activity
 * that started it for a result. The launching extras choose the message text and may carry a
 * congress index and a date. The OK button hands these back in the result intent. Cancelling, or
 * any configuration change that reaches this activity, returns RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;

public class UpdateQuestionDialog extends Activity {

    private TextView messageTv;

    private Button cancelButton;
    private Button okButton;

    /**
     * -1 means no congress index was passed, just as a null availableDateMS means no date was
     * passed.
     */
    private int congressIndex=-1;

    private boolean downloadNewCongress=false;

    private Long availableDateMS = null;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();

        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With an index, for example congress_index 3 plus a date, the result intent carries
            // congress_index 3 and congress_date. Without an index, plain RESULT_OK is returned
            // and any date is dropped.
            if(congressIndex!=-1){
                Intent i;
                i= (new Intent()).putExtra("congress_index", congressIndex);
                // The result intent is limited to this app's package.
                i.setPackage(getPackageName());
                if(availableDateMS!=null)
                    i.putExtra("congress_date", availableDateMS);
                setResult(RESULT_OK, i);
            }
            else{
                setResult(RESULT_OK);
            }

            finish();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_question_dialog);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);


        messageTv = (TextView) this.findViewById(R.id.question_message);

        cancelButton = (Button) this.findViewById(R.id.question_cancel_button);
        okButton = (Button) this.findViewById(R.id.question_download_button);

        cancelButton.setOnClickListener(cancelClickListener);
        okButton.setOnClickListener(okClickListener);

        Bundle extras = getIntent().getExtras();
        if(extras != null && !extras.isEmpty()){
            if(extras.containsKey("congress_date")){
                availableDateMS = extras.getLong("congress_date");
            }
            // The question text is appended only when update_size is present, and download_new
            // switches it from the update question to the download question; the size value itself
            // is never read.
            if(extras.containsKey("update_size")){
                if(extras.containsKey("download_new")){
                    downloadNewCongress = extras.getBoolean("download_new");
                }

                if(!downloadNewCongress){
                    messageTv.append(getString(R.string.update_question));
                }
                else{
                    messageTv.append(getString(R.string.download_question));
                }
            }
            if(extras.containsKey("congress_index")){
                congressIndex = extras.getInt("congress_index");
            }
        }

    }
}
