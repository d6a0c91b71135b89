/*
 * Shows one stored push message, chosen by an id passed in the fragment's arguments. newInstance
 * stores the id under "pushId", onCreate copies it into messageId, and onCreateView binds the
 * views and starts a background thread. That thread reads a JSON list of messages from
 * per-congress shared preferences, keeps the entry with the matching id in the shared message
 * field, and posts to the UI handler. The handler hides the progress bar and fills the title, body
 * and timestamp, but only when a message was found.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

public class InboxDetailsFragment extends SherlockFragmentMy
{
    private TextView messageBody;
    private TextView messageTitle;
    private TextView messageTimestamp;
    private RelativeLayout messageGroup;
    private ProgressBar prb;
    private String messageId;
    private DetailedPushMessage message;

    private final int DB_PREPARED_HANDLER = 1;
    private Handler activityUIHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
            case DB_PREPARED_HANDLER:
                prb.setVisibility(View.GONE);
                // message stays null when the preferences hold no list or no id matches; then only
                // the progress bar is hidden and the message group is left as the layout defines
                // it.
                if (message != null)
                {
                    messageBody.setText(message.getMessage());
                    messageTitle.setText(message.getTitle());

                    // The timestamp is read as milliseconds since the epoch, which is what
                    // java.util.Date takes.
                    final Utils.PrettyDate pTimestamp = new Utils.PrettyDate(new Date(message.getTimestamp()));
                    messageTimestamp.setText(pTimestamp.toString());

                    messageGroup.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Reads the selected message from shared preferences in a background thread.
     */
    private Runnable getDataFromDB = new Runnable()
    {

        @Override
        public void run()
        {
            final Context activity = getActivity();
            // If the fragment is detached before the thread runs, nothing is posted and the
            // progress bar stays visible.
            if (activity == null)
                return;
            final Context ctx = activity.getApplicationContext();
            final int congressId = currentCongress.getCongressId();
            // message is written on the worker thread and read on the UI thread only after the
            // handler message that follows.
            message = getMessage(ctx, congressId);
            final Message msg = activityUIHandler.obtainMessage();
            msg.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(msg);
        }
    };

    public InboxDetailsFragment()
    {
        super();
    }

    static InboxDetailsFragment newInstance(final String id)
    {
        final InboxDetailsFragment inboxDetailsFragment = new InboxDetailsFragment();
        final Bundle bundle = new Bundle();
        // With a null id no "pushId" is stored, so messageId stays null and getMessage finds no
        // match.
        if (id != null)
            bundle.putString("pushId", id);
        inboxDetailsFragment.setArguments(bundle);
        return inboxDetailsFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        final View v = inflater.inflate(R.layout.inbox_details_message, container, false);
        prb = (ProgressBar) v.findViewById(R.id.inbox_details_progress_large);
        messageBody = (TextView) v.findViewById(R.id.pnot_body);
        messageTitle = (TextView) v.findViewById(R.id.pnot_title);
        messageTimestamp = (TextView) v.findViewById(R.id.pnot_timestamp);
        messageGroup = (RelativeLayout) v.findViewById(R.id.pnot_message_group);
        // The thread starts only after the views are bound, because the handler uses them as soon
        // as the worker posts.
        new Thread(getDataFromDB).start();
        return v;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && !args.isEmpty())
        {
            if (args.containsKey("pushId"))
                messageId = args.getString("pushId");
        }
    }

    private DetailedPushMessage getMessage(final Context context, final int congressId)
    {
        DetailedPushMessage message = null;
        // The preferences file is named per congress, for example congress 7 reads "MSGID7"; mode
        // 0 is MODE_PRIVATE.
        final SharedPreferences sp = context.getSharedPreferences("MSGID" + congressId, 0);

        ArrayList<DetailedPushMessage> msgs = null;

        if (sp.contains("messages"))
        {
            final String jsonStringMsgs = sp.getString("messages", null);

            if (jsonStringMsgs != null)
            {
                final Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // DetailedPushMessage elements instead of plain maps.
                final Type messageType = new TypeToken<List<DetailedPushMessage>>()
                {
                }.getType();
                msgs = gson.fromJson(jsonStringMsgs, messageType);
            }
        }

        // The loop does not stop at the first hit, so when ids repeat, the last matching message
        // wins.
        if (msgs != null)
            for (final DetailedPushMessage m : msgs)
                if (m.getId().equals(messageId))
                    message = m;

        return message;
    }

}
