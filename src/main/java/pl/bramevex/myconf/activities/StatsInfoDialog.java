/*
 * Shows a short statistics notice as its own activity, with no title bar and the window stretched
 * to full screen width; its OK button closes it.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import pl.bramevex.myconf.R;

public class StatsInfoDialog extends Activity {

    private Button okButton;


    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();
        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_info_dialog);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        okButton =  (Button) this.findViewById(R.id.stats_ok_button);

        okButton.setOnClickListener(okClickListener);

    }
}
