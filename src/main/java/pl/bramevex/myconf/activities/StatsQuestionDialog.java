/*
 * Asks whether statistics should be enabled for one congress and stores the answer. The congress
 * is named by an extra in the launching intent. Each button writes its choice through
 * LocalSettings under that name and then closes the dialog. Leaving the dialog any other way
 * stores nothing.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StatsQuestionDialog extends Activity {

    private String cName;

    private TextView messageTv;

    /**
     * Callers put the congress name into the launching intent under this key.
     */
    public static final String CONGRESS_NAME_KEY = "cName";

    private Button disableButton;
    private Button enableButton;


    private View.OnClickListener disableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocalSettings.setStatsEnabled(getApplicationContext(), cName, false);
            finish();
        }
    };

    private View.OnClickListener enableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocalSettings.setStatsEnabled(getApplicationContext(), cName, true);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_question_dialog);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        Intent i = getIntent();

        // Without the name extra, finish() only schedules the close: cName stays null and the rest
        // of onCreate still runs.
        if(i!= null && i.hasExtra(CONGRESS_NAME_KEY)){
            cName = i.getStringExtra(CONGRESS_NAME_KEY);
        }
        else{
            finish();
        }



        messageTv = (TextView) this.findViewById(R.id.question_message);


        disableButton = (Button) this.findViewById(R.id.question_disable_button);
        enableButton = (Button) this.findViewById(R.id.question_enable_button);

        disableButton.setOnClickListener(disableClickListener);
        enableButton.setOnClickListener(enableClickListener);

    }
}
