package pl.bramevex.myconf.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

/**
 * The push messages received for a congress, as DetailedPushMessage.save archives them: JSON
 * under "messages" in the preferences file "MSGID" + congress id.
 */
public enum PushHistory {
    INSTANCE;

    private static final String PREFS_PREFIX = "MSGID";
    private static final String MESSAGES_KEY = "messages";

    /**
     * The stored messages of the congress, newest first (the order the archive is kept in); an
     * empty list when none were received.
     */
    public List<DetailedPushMessage> getMessages(Context context, int congressId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX + congressId, Context.MODE_PRIVATE);
        String json = prefs.getString(MESSAGES_KEY, null);
        List<DetailedPushMessage> messages = null;
        if (json != null) {
            Type listType = new TypeToken<List<DetailedPushMessage>>() {
            }.getType();
            messages = new Gson().fromJson(json, listType);
        }
        return messages != null ? messages : new ArrayList<DetailedPushMessage>();
    }
}
