/*
 * Lets the user give a star rating and an optional comment, then sends them with AddRatingThread.
 * newInstance puts the item id, type and congress id in the arguments, and onCreate reads them.
 * onCreateView inflates the layout, and onViewCreated attaches the listeners. Submit is enabled
 * for ratings above zero, a counter tracks the 300-character comment limit, and a submit that
 * passes the online and length checks starts the thread with activityUIHandler. On REFRESH_RATING
 * the handler passes this dialog to a parent fragment that implements RateDialogListener.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.ratings.AddRatingThread;

public class RateDialog extends DialogFragment {
    private Button cancelButton;
    private Button submitButton;
    private RatingBar ratingBar;
    private EditText commentEditText;
    private TextView commentLength;
    /**
     * Set once a rating is sent and not reset in this class, so later taps on Submit in this
     * dialog instance do nothing.
     */
    public boolean clicked = false;

    private static final int MAX_COMMENT_LENGTH = 300;

    private int id;
    private String type;
    private int congressId;
    /**
     * The only message code activityUIHandler reacts to; messages with other codes are ignored.
     */
    public static final int REFRESH_RATING = 1111;

    private RateDialogListener mListener;

    /**
     * Implemented by the parent fragment, not the activity, to learn that a rating was handled.
     */
    public interface RateDialogListener {
        void onRateDialogSubmitClick(DialogFragment dialog);
    }   

    public static RateDialog newInstance(int id, String type, int congressId) {
    	RateDialog frag = new RateDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("congressId", congressId);
        args.putString("type", type);
        frag.setArguments(args);
        return frag;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be chosen before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogPlatformDependent);
    	Bundle args = getArguments();
        // All three keys must be present; otherwise id and congressId stay 0 and type stays null.
        if (args != null && !args.isEmpty()
                && args.containsKey("id") && args.containsKey("type") && args.containsKey("congressId")) {
            id = args.getInt("id");
            type = args.getString("type");
            congressId = args.getInt("congressId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Puts the edit icon on the left of the dialog title.
    	getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_edit);
    	
    	View root = inflater.inflate(R.layout.rate_dialog, container);

        cancelButton = (Button) root
                .findViewById(R.id.rate_dialog_cancel_button);
        submitButton = (Button) root
                .findViewById(R.id.rate_dialog_rate_button);
        ratingBar = (RatingBar) root.findViewById(R.id.rate_dialog_ratingbar);
        commentEditText = (EditText) root
                .findViewById(R.id.rate_dialog_comment);
        commentLength = (TextView) root
                .findViewById(R.id.rate_dialog_comment_length);
        
        return root;
    }
    
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.rating_dialog_rating_and_comment);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromHuman) {
                // A rating of zero means no stars are chosen, so submitting is disabled.
                if (rating > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The counter shows the length against the limit, e.g. 12 characters gives
                // "12/300"; an empty comment clears it.
                if (s != null && s.toString().length() == 0) {
                    commentLength.setText("");
                } else {
                    commentLength.setText(s.toString().length() + "/"
                            + MAX_COMMENT_LENGTH);
                }

                // Past the limit the counter turns red, e.g. 301 characters shows "301/300" in
                // red; at 300 or fewer it uses the normal text colour.
                if (s != null && s.toString().length() > MAX_COMMENT_LENGTH) {
                    commentLength.setTextColor(Color.RED);
                } else {

                    commentLength.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second submit after a rating has been sent.
                if (clicked)
                    return;
                // When offline, a toast is shown and nothing is sent; clicked stays false, so the
                // user can try again.
                if (!HttpConnector.isOnline(getActivity()
                        .getApplicationContext())) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getString(R.string.session_event_list_view_offline_mode),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The float rating is truncated, so 3.5 stars are sent as 3.
                int rating = (int) ratingBar.getRating();
                String comment = commentEditText.getText().toString();
                // A comment over 300 characters is refused with a toast rather than shortened; an
                // empty comment is accepted.
                if (comment != null
                        && comment.length() <= MAX_COMMENT_LENGTH) {
                	clicked = true;
                    new AddRatingThread(getActivity(), id, congressId,
                            comment, type, rating, null,
                            activityUIHandler).start();
                } else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getString(R.string.rating_dialog_edit_comment_too_long),
							Toast.LENGTH_SHORT).show();
				}
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the dialog, and passed to AddRatingThread.
     */
    private Handler activityUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH_RATING:
                Fragment fragment = getParentFragment();
                // Only a parent fragment that implements RateDialogListener is told; without one,
                // the message has no effect.
                if (fragment != null && fragment instanceof RateDialogListener) {
                    RateDialogListener listener = (RateDialogListener) fragment;
                    listener.onRateDialogSubmitClick(getMySelf());
                }
                break;
            }
        }
    };

    /**
     * Inside the anonymous Handler, this refers to the handler, so this method supplies the dialog
     * itself.
     */
    private RateDialog getMySelf() {
        return this;
    }
}
