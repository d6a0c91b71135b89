/*
 * Receives Firebase Cloud Messaging data messages and stores each one locally. It shows a
 * notification only when the message asks to open the inbox and targets the congress currently
 * selected on the device. Fields are read from the data map by key. Missing keys, bad numbers and
 * other exceptions are caught and logged, so a faulty message never escapes the service. A message
 * that fails before the save step is not stored.
 */
package pl.bramevex.myconf.firebase.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import pl.bramevex.myconf.update.BackgroundUpdate;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class C4MFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "C4MFirebaseMessagingService";

    /**
     * Action value that triggers an inbox notification; any other action is stored but never
     * shown.
     */
    private static final String PUSHACTION_C4ME_OPEN_INBOX = "c4me_open_inbox";

    /**
     * Every inbox push passes this same fixed value as its notification id.
     */
    private static final int NOTIFICATIONID_GENERAL_INFO = 20;

    /**
     * @see com.google.firebase.messaging.FirebaseMessagingService#onMessageReceived(com.google.firebase.messaging.RemoteMessage)
     *
     * Called when a message is received.
     *
     * {@link RemoteMessage#getData()} use keys to fetch values from the map
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "MessageId: " + remoteMessage.getMessageId());
        Log.d(TAG, "CollapseKey: " + remoteMessage.getCollapseKey());
        Log.d(TAG, "MessageType: " + remoteMessage.getMessageType());
        Log.d(TAG, "SentTime: "+ remoteMessage.getSentTime());
        Log.d(TAG, "TTL: "+ remoteMessage.getTtl());
        Log.d(TAG, "To: "+ remoteMessage.getTo());



        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            try {

                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");

                // timestamp and congressId must be present and numeric. If either key is missing,
                // parsing null throws NumberFormatException, which the second catch handles.
                long timestamp = Long.parseLong(remoteMessage.getData().get("timestamp"));
                String action = remoteMessage.getData().get("action");
                String topic = remoteMessage.getData().get("topic");
                int congressId = Integer.parseInt(remoteMessage.getData().get("congressId"));

                // The timestamp serves as both the string id and the time of the stored message,
                // and congress 15 is recorded as "ID15".
                DetailedPushMessage pushMessage = new DetailedPushMessage(String.valueOf(timestamp), Long.valueOf(timestamp), title, body, action, "ID" + congressId);
                Context context = getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The save happens before the congress check, so a message for another congress is
                // still stored but raises no notification.
                pushMessage.save(context);

                CurrentCongress currentCongress = LocalSettings.readCurrentCongress(context);
                int localCongressId = currentCongress.getCongressId();
                // The topic must be "C4ME" followed by the local congress id, for example "C4ME15"
                // when congress 15 is current. A null topic only throws when the action already
                // matches, because && short-circuits; the NullPointerException catch handles that
                // case.
                if (PUSHACTION_C4ME_OPEN_INBOX.equals(action) && topic.equals("C4ME" + localCongressId)) {
                    BackgroundUpdate.showPushNotificationFromFirebase(
                            currentCongress,
                            body,
                            title,
                            title,
                            R.drawable.c4me_512,
                            InboxSherlockFragmentActivity.class,
                            NOTIFICATIONID_GENERAL_INFO,
                            context,
                            notificationManager,
                            SherlockFragmentActivityMy.INTENT_GENERAL_INFO,
                            null,
                            null,
                            title,
                            R.drawable.ic_drawer);
                }
            } catch (NullPointerException nex) {
                // Some exceptions carry a null message, so a fixed text is logged instead of
                // passing null to the logger.
                if (nex.getMessage() != null) {
                    Log.e(TAG, nex.getMessage());
                } else {
                    Log.e(TAG, "Something was null");
                }
            } catch (NumberFormatException nfe) {
                if (nfe.getMessage() != null) {
                    Log.e(TAG, nfe.getMessage());
                } else {
                    Log.e(TAG, "Can't parse the timestamp or congressId");
                }
            } catch (Exception ex) {
                // Catch-all so that any other failure, for example while saving or showing the
                // notification, is logged rather than thrown out of onMessageReceived.
                if (ex.getMessage() != null) {
                    Log.e(TAG, ex.getMessage());
                } else {
                    Log.e(TAG, "Something went very wrong!");
                }
            }
        }

    }
}
