/*
 * Enables the chat OK button only while the trimmed text in the nickname field matches the given
 * pattern. It also strips single and double quotes that have been typed. Both steps run after
 * every edit of the watched field.
 */
package pl.bramevex.myconf.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

public class NicknameTextWatcher implements TextWatcher {
	
	private EditText chatUserId;
	private Button chatOkButton;
	
	private Pattern pattern;
	
	public NicknameTextWatcher(EditText chatUserId, Button chatOkButton, Pattern pattern) {
		this.chatUserId = chatUserId;
		this.chatOkButton = chatOkButton;
		this.pattern = pattern;
	}

	@Override
	public void afterTextChanged(Editable e) {
		try {

			String typedNick = null;
			if(this.chatUserId.getText() != null) {
				// The text is trimmed before matching, so "  ab  " is checked as "ab" and, with
				// the three-character nickname pattern, disables the button.
				typedNick = this.chatUserId.getText().toString().trim();
			}
			
			if( this.chatUserId  == null || typedNick == null ||
					!this.pattern.matcher(typedNick).matches()) {
				
				// Blocking button
				this.chatOkButton.setEnabled(false);
			} else {
				
				// Enabling button
				this.chatOkButton.setEnabled(true);	
			}
			
			
			// deleting ' and "
			String editText = e.toString();
			// The button state above is worked out from the unstripped text. Stripping happens
			// here instead.
			if(editText.contains("'") || editText.contains("\"")) {
				String newText = editText.replaceAll("'", "").replaceAll("\"","");
				// setText fires afterTextChanged again on the cleaned text. That second pass
				// updates the button and finds no quotes to remove, so the recursion ends.
				this.chatUserId.setText(newText);
			}
			
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
