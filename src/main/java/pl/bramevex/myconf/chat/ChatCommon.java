/*
 * Validates and stores the chat nickname. The pattern requires at least three characters and
 * allows no single or double quote; a saved nickname is read back from the chat preferences given
 * by LocalSettings, under the key user_nickname.
 */
package pl.bramevex.myconf.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import pl.bramevex.myconf.user.settings.LocalSettings;

public class ChatCommon {
	
	/**
	 * Minimum characters in login
	 */
	private static final int minCharsInLogin = 3;
	
	/**
	 * Used with matches(), so the whole nickname must be quote-free and at least three characters
	 * long: "abc" and "abcd" pass, while "ab" and "a'bc" fail.
	 */
	private static final String LOGIN_PATTERN = "[^'\"]{" + minCharsInLogin + "}[^'\"]*";

    public static Pattern getNicknamePattern() {
        return Pattern.compile(LOGIN_PATTERN);
    }
	
	public static void saveUserNickname(Context ctx, String nickname) {
		LocalSettings.getChatConfig(ctx);
		LocalSettings.setChatSettings(ctx, nickname);
	}
	
	public static String restoreUserNickname(Context ctx) {
		SharedPreferences shp = LocalSettings.getChatConfig(ctx);
		
		String nick = null;
		if(shp != null) {
			// Stays null when no nickname was ever saved or no preferences object is returned.
			nick = shp.getString("user_nickname", null);
		}
		
		return nick;
	}
	
}
