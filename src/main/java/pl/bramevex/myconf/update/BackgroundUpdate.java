/*
 * Posts local notifications and tells whether a download may start. Each show method builds an
 * Intent, attaches a parcelable list as an extra when one is given, wraps it in an immutable
 * PendingIntent with request code 0, and posts the built notification through the given
 * NotificationManager. On Android O and later a high-importance channel is created first, because
 * notifications need a channel there. The small icon comes from getNotificationIcon, and every
 * show method returns null, so callers cannot use the returned Notification.
 */
package pl.bramevex.myconf.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.dedicated.CustomAppManager;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class BackgroundUpdate {
    /*
    *  Returns true only when the active network is a connected Wi-Fi network
    */
    public static boolean startDownloading(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, so it is checked before
        // getType; mobile or any other type returns false even when connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            return activeNetwork.isConnected();
        return false;
    }

    /**
     * The tap sends actionString as a broadcast within this app, which the receiver of the
     * showing SherlockFragmentActivityMy handles. targetClasss is not used here.
     */
    public static Notification showNotification(String contentLine1
            , String contentLine2
            , String contentLine3
            , int imageResourceID
            , Class<?> targetClasss
            , int notificationID
            , Context contextID
            , NotificationManager notificationManager
            , String actionString
            , String actionExtra
            , ArrayList<? extends Parcelable> actionObject
            , String actionButtonTitle
            , Integer actionButtonIcon) {
        Intent myIntent = new Intent(actionString);
        // setPackage limits delivery of the broadcast to components of this app's own package.
        myIntent.setPackage(contextID.getPackageName());
        // The extra is attached only when both the key and the list are given; if either is null
        // the bare action is sent.
        if (actionObject != null && actionExtra != null) {
            myIntent.putParcelableArrayListExtra(actionExtra, actionObject);
        }

        // Intent equality ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT a later
        // call with the same action reuses this PendingIntent and replaces its extras, and older
        // notifications then fire with the newest list.
        PendingIntent pending = PendingIntent.getBroadcast(contextID, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources res = contextID.getResources();
        // The builder's channel id must match the channel created below, or O and later devices do
        // not show the notification.
        NotificationCompat.Builder n = new NotificationCompat.Builder(contextID, "c4me-channel-1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every call.
            notificationManager.createNotificationChannel(ApiCompatHelper.createNotificationChannel("c4me-channel-1", res.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // contentLine2 is the title, contentLine1 the body and contentLine3 only the ticker;
        // auto-cancel removes the notification once it is tapped.
        n.setContentIntent(pending)
                .setSmallIcon(getNotificationIcon(contextID))
                .setLargeIcon(BitmapFactory.decodeResource(res, imageResourceID))
                .setTicker(contentLine3)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(contentLine2)
                .setContentText(contentLine1);

        // The button is added only when both title and icon are given, and it fires the same
        // PendingIntent as tapping the notification.
        if (actionButtonTitle != null && actionButtonIcon != null) {
            n.addAction(actionButtonIcon, actionButtonTitle, pending);
        }

        // Posting with a notificationID that is already shown replaces that notification.
        notificationManager.notify(notificationID, n.build());
        return null;
    }

    public static Notification showPushNotification(String contentLine1
            , String contentLine2
            , String contentLine3
            , int imageResourceID
            , Class<?> targetClasss
            , int notificationID
            , Context contextID
            , NotificationManager notificationManager
            , String actionString
            , String actionExtra
            , ArrayList<? extends Parcelable> actionObject
            , String actionButtonTitle
            , Integer actionButtonIcon) {

        // No component or package is set, so the tap opens something only if an activity's intent
        // filter matches the action.
        Intent myIntent = new Intent(actionString);
        if (actionObject != null && actionExtra != null) {
            myIntent.putParcelableArrayListExtra(actionExtra, actionObject);
        }

        // getActivity rather than getBroadcast: the tap starts an activity instead of reaching a
        // receiver.
        PendingIntent pending = PendingIntent.getActivity(contextID, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources res = contextID.getResources();
        NotificationCompat.Builder n = new NotificationCompat.Builder(contextID, "c4me-channel-1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(ApiCompatHelper.createNotificationChannel("c4me-channel-1", res.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        n.setContentIntent(pending)
                .setSmallIcon(getNotificationIcon(contextID))
                .setLargeIcon(BitmapFactory.decodeResource(res, imageResourceID))
                .setTicker(contentLine3)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(contentLine2)
                .setContentText(contentLine1);

        // BigTextStyle shows the full contentLine1 when expanded; the vibrate pattern is 0 ms
        // delay, 400 ms on, 200 ms off, 400 ms on.
        NotificationCompat.BigTextStyle notificationBuilder = new NotificationCompat.BigTextStyle().bigText(contentLine1);
        Notification notification = n
                .setStyle(notificationBuilder)
                .setVibrate(new long[]{0, 400, 200, 400})
                .build();

        notificationManager.notify(notificationID, notification);
        return null;
    }


    /**
     * Unlike the other two show methods, the tap opens targetClasss directly, and a dedicated
     * congress gets a channel of its own.
     */
    public static Notification showPushNotificationFromFirebase(CurrentCongress currentCongress
            , String contentLine1
            , String contentLine2
            , String contentLine3
            , int imageResourceID
            , Class<?> targetClasss
            , int notificationID
            , Context contextID
            , NotificationManager notificationManager
            , String actionString
            , String actionExtra
            , ArrayList<? extends Parcelable> actionObject
            , String actionButtonTitle
            , Integer actionButtonIcon) {

        Intent myIntent = new Intent(contextID, targetClasss);
        if (actionObject != null && actionExtra != null) {
            myIntent.putParcelableArrayListExtra(actionExtra, actionObject);
        }

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the top
        // and delivers the intent to it instead of stacking a new copy.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(contextID, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources res = contextID.getResources();
        // No channel id is given here; it is set below only on O and later.
        NotificationCompat.Builder n = new NotificationCompat.Builder(contextID);
        n.setContentIntent(pending)
                .setSmallIcon(getNotificationIcon(contextID))
                .setLargeIcon(BitmapFactory.decodeResource(res, imageResourceID))
                .setTicker(contentLine3)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(contentLine2)
                .setContentText(contentLine1);

        // We have to set channel for Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "c4me-channel-1"; // Default channel
            if (currentCongress.isDedicated()) {
                // Example: a dedicated congress with id 42 uses c4me-channel-42, while every other
                // congress shares c4me-channel-1 with the other show methods.
                channelId = "c4me-channel-" + currentCongress.getCongressId(); // The channel ID always must be unique for the app
            }
            CharSequence channelName = res.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = ApiCompatHelper.createNotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            n.setChannelId(notificationChannel.getId());
        }

        // Skip notifying when notifications are disabled (API 24+)
        NotificationCompat.BigTextStyle notificationBuilder = new NotificationCompat.BigTextStyle().bigText(contentLine1);
        Notification notification = n
                .setStyle(notificationBuilder)
                .setVibrate(new long[]{0, 400, 200, 400})
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isEnabled = notificationManager.areNotificationsEnabled();
            if (!isEnabled) return null;
        }
        notificationManager.notify(notificationID, notification);

        return null;
    }

    /**
     * A null context skips the isCustomApp check and gets the notification_lollipop drawable; a
     * custom app gets a framework star drawable instead.
     */
    private static int getNotificationIcon(Context c) {
        if (c == null || !CustomAppManager.getInstance().isCustomApp(c)) {
            return R.drawable.notification_lollipop;
        } else {
            return android.R.drawable.star_big_off;
        }
    }
}
