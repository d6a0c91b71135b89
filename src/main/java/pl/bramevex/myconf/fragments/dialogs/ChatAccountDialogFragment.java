/*
 * Collects a chat nickname and hands it, with the room details, to the hosting activity.
 * newInstance packs the congress id, type and room id into the arguments, and onCreate copies them
 * into fields. In onCreateView, the OK button saves the trimmed nickname through ChatCommon, calls
 * onFinishEditNickname if the activity implements EditChatNicknameDialogListener, and dismisses;
 * Cancel only dismisses. onResume refills the field with the stored nickname.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.chat.ChatCommon;
import pl.bramevex.myconf.chat.NicknameTextWatcher;

public class ChatAccountDialogFragment extends DialogFragment {
	
    /**
     * Values for the type argument of newInstance, which is handed unchanged to the listener.
     */
    public static final String CHAT_TYPE_SESSION="session";
    public static final String CHAT_TYPE_PRESENTATION="presentation";
    private static final String CONGRESS_ID_KEY = "congress_id";
    public static final String DIALOG_TITLE="dialog_title";
    private static final String TYPE_KEY = "type";
    private static final String ROOM_ID_KEY = "room_id";

    private EditText chatUserId;

    private int congressId;
    private String type;

    private Button chatOkButton;
    private Button chatCancelButton;
    private int roomId;

    private Pattern pattern;

    private Context cont;

    /**
     * Implemented by the hosting activity, not a fragment, to receive the chosen nickname and the
     * room it belongs to.
     */
    public interface EditChatNicknameDialogListener {
        void onFinishEditNickname(String mUserId, int congressId, String type, int roomId);
    }

    public static ChatAccountDialogFragment newInstance(int congressId, String type, int roomId) {
        ChatAccountDialogFragment chatAccountDialogFragment = new ChatAccountDialogFragment();
        Bundle args = new Bundle();
        args.putInt(CONGRESS_ID_KEY, congressId);
        args.putString(TYPE_KEY, type);
        args.putInt(ROOM_ID_KEY, roomId);
        chatAccountDialogFragment.setArguments(args);
        return chatAccountDialogFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys leave the fields at their defaults: 0 for both ids and null for type.
        if (args != null && !args.isEmpty()) {
            if (args.containsKey(CONGRESS_ID_KEY)) {
                congressId = args.getInt(CONGRESS_ID_KEY);
            }
            if (args.containsKey(TYPE_KEY)) {
                type = args.getString(TYPE_KEY);
            }
            if (args.containsKey(ROOM_ID_KEY)) {
                roomId = args.getInt(ROOM_ID_KEY);
            }
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Kept for onResume, which runs after this method and uses it to read the stored nickname.
        cont = getActivity();
        View v = inflater.inflate(R.layout.chat_account, container);
        pattern = ChatCommon.getNicknamePattern();
        chatUserId = (EditText) v.findViewById(R.id.chat_user_login);
        chatOkButton = (Button) v.findViewById(R.id.chat_ok_button);
        chatOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context ctx = getActivity().getApplicationContext();
				String nickname = chatUserId.getText().toString().trim();
				// The nickname is saved even when no listener is attached, and before any listener
				// is called.
				ChatCommon.saveUserNickname(ctx, nickname);
				FragmentActivity activity = getActivity();
				if (activity !=null && activity instanceof EditChatNicknameDialogListener) {  
					EditChatNicknameDialogListener editChatNicknameDialogListener = (EditChatNicknameDialogListener)activity;
					editChatNicknameDialogListener.onFinishEditNickname(nickname, congressId, type, roomId);
				}	    		
				dismiss();
			}
		});

        chatCancelButton = (Button) v.findViewById(R.id.chat_cancel_button);
        chatCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        // The watcher is called on every edit and is given the field, the OK button and the
        // nickname pattern from ChatCommon.
        chatUserId.addTextChangedListener(new NicknameTextWatcher(chatUserId, chatOkButton, pattern));
        chatUserId.requestFocus();
        // Shows the soft keyboard together with the dialog, so the focused field can be typed into
        // at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setTitle(getString(R.string.chat_dialog_title));
        return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A stored nickname replaces the field content on every resume; when none is stored (null)
    	// the field keeps what it has.
    	String nickname = ChatCommon.restoreUserNickname(cont);
    	if(nickname != null) {
    		chatUserId.setText(nickname);
    	}
    }


}
