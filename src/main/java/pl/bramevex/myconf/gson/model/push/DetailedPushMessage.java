/*
 * Extends a base push message with a channel and a status, and archives messages per channel in
 * SharedPreferences. save reads the preferences file named "MSG" plus the channel and parses its
 * "messages" JSON list with Gson. It marks this message NEW and appends it only when a binary
 * search does not find it, then writes the list back sorted. The binary search depends on the
 * stored list staying sorted by the superclass ordering, which each write keeps.
 */
package pl.bramevex.myconf.gson.model.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedPushMessage extends BasePushMessage {

    private String status;
    private String channel;




    public DetailedPushMessage(String id, Long timestamp, String title, String content,
            String messageType, String channel) {
        // content is passed before title here, the same order the copy constructor uses for
        // getMessage and getTitle.
        super(id, timestamp, content, title, messageType);
        this.channel = channel;
    }

    public DetailedPushMessage(BasePushMessage obj, String channel) {
        super(obj.getId(), obj.getTimestamp(), obj.getMessage(), obj.getTitle(), obj.getMessageType());
        this.channel = channel;
    }

    public String getStatus() {
        return status;
    }


    private void setStatus(String status) {
        this.status = status;
    }



    private String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }


    public void save(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("MSG" + getChannel(), Context.MODE_PRIVATE);
        String msgArchiveString = pref.getString("messages", null);
        ArrayList<DetailedPushMessage> messages = null;
        if(msgArchiveString != null){
            Gson gson = new Gson();
            Type listtype = new TypeToken<List<DetailedPushMessage>>(){}.getType();
            messages = gson.fromJson(msgArchiveString, listtype);
        }
        // Covers both a missing archive and JSON that Gson parses to null, such as the literal
        // null.
        if(messages == null){
            messages = new ArrayList<>();
        }
        setStatus("NEW");
        if(Collections.binarySearch(messages, this)<0){
            messages.add(this);
            Collections.sort(messages);
            Gson gson = new Gson();
            String json = gson.toJson(messages);
            // commit writes synchronously on the calling thread and blocks until the data is
            // stored.
            pref.edit().putString("messages", json).commit();
        }
    }
}
