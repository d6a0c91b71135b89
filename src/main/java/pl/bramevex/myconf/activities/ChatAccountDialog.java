/*
 * Asks the user for a chat nickname in a full-width, title-less window. The saved nickname is put
 * into the field on each resume, and a NicknameTextWatcher built with the field, the OK button and
 * the nickname pattern follows every edit. OK stores the trimmed text through ChatCommon before
 * closing, while cancel and back close without saving.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.chat.ChatCommon;
import pl.bramevex.myconf.chat.NicknameTextWatcher;

public class ChatAccountDialog extends Activity 
{
	private Button chatOkButton;
	private Button chatCancelButton;
	private EditText chatUserId;
	private Pattern pattern;
	public static final String DIALOG_TITLE = "dialog_title";
	
	/**
	 * Application context, kept for reading the stored nickname in onResume.
	 */
	private Context cont;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // Requested before setContentView, the point after which window features can no longer be
	    // requested.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    cont = this.getApplicationContext();
	    setContentView(R.layout.chat_account_activitydlg);
        WindowManager.LayoutParams layoutParams =  this.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(layoutParams);
	    pattern = ChatCommon.getNicknamePattern();
	    chatUserId = (EditText) findViewById(R.id.chat_user_login);
	    chatOkButton = (Button) findViewById(R.id.chat_ok_button);
	    chatOkButton.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	ChatCommon.saveUserNickname(ChatAccountDialog.this.getApplicationContext(), chatUserId.getText().toString().trim());
	            finish();
	        }          
	    });
	    chatCancelButton = (Button) findViewById(R.id.chat_cancel_button);
	    chatCancelButton.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	            finish();
	        }          
	    });
	    // The watcher is attached before onResume runs, so it also sees the text set from the
	    // restored nickname.
	    chatUserId.addTextChangedListener(new NicknameTextWatcher(chatUserId, chatOkButton, pattern));
	    chatUserId.requestFocus();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
 
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs after onCreate and on every return to the foreground, so text typed before leaving
		// is replaced by the saved nickname when one exists.
		String nickname = ChatCommon.restoreUserNickname(cont);
		if(nickname != null)
		{
			chatUserId.setText(nickname);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back closes the dialog without saving, and the key is still passed on to the
            // superclass.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
}
