/*
 * Asks the user for a private event keyword and looks it up through PrivateEventManager. The input
 * accepts only letters and digits, and submit sends keywords of at least KEYWORD_MIN_LENGTH
 * characters. A successful lookup saves the keyword for the found congress and ends with
 * RESULT_OK; back ends with RESULT_CANCELED, so a caller started for result can tell the two
 * apart.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.priv.OnPrivCongressDownload;
import pl.bramevex.myconf.priv.PrivateEventManager;

public class GetKeywordActivity extends AppCompatActivity {

    public static final int KEYWORD_REQUEST_CODE = 4298;
    public static final int KEYWORD_MIN_LENGTH = 6;

    private EditText keywordEditText;
    private Button submitButton;
    private TextView labelTextView;

    /**
     * The failure callbacks post their toasts with runOnUiThread, so they may be called off the
     * main thread; the success path saves, sets the result and finishes directly.
     */
    private final OnPrivCongressDownload listener = new OnPrivCongressDownload() {
        @Override
        public void congressDownloadedSuccessfully(AvailableCongresses congressToDownload, String keyword) {
            PrivateEventManager.getInstance().saveKeyword(getApplicationContext(),
                    congressToDownload.getId(), keyword);

            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void congressDownloadFailed(String keyword) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.invalid_keyword, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void congressDownloadNoInternet() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.download_no_internet_conn, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_keyword_view);

        labelTextView = findViewById(R.id.keyword_label);
        keywordEditText = findViewById(R.id.keyword_edittext);
        submitButton = findViewById(R.id.keyword_submit);

        labelTextView.setText(getString(R.string.priv_info));

        // Rejects a whole inserted chunk if any character in it is not a letter or digit: an empty
        // string drops it, null keeps it. Pasting "ab-12" inserts nothing, while "ab12" goes in.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            String inputText = source.toString();

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(inputText.charAt(i)))
                    return "";
            }

            return null;
        };

        keywordEditText.setFilters(new InputFilter[]{ filter });
        submitButton.setOnClickListener(view -> {
            String keyword = keywordEditText.getText().toString();

            // An empty field is ignored without a message; a keyword of 1 to 5 characters shows
            // the too-short toast.
            if (keyword.isEmpty()) {
                return;
            }

            if (keyword.length() < KEYWORD_MIN_LENGTH) {
                Toast.makeText(getApplicationContext(), R.string.keyword_too_short, Toast.LENGTH_SHORT).show();
                return;
            }

            PrivateEventManager.getInstance().findByKeyword(getApplicationContext(), keyword, listener);
        });
    }

    @Override
    public void onBackPressed() {
        setResult(AppCompatActivity.RESULT_CANCELED);
        finish();
    }
}
