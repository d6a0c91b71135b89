/*
 * Wraps Android calls that exist only from a given SDK level, so each caller keeps the level check
 * at its own call site and calls these methods only behind it. BackgroundUpdate builds its
 * notification channel here, and three overloads register a broadcast receiver with flags on
 * different host types.
 */
package pl.bramevex.myconf.update;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;

/**
 * Helper for calling Android APIs which require a specific minimum SDK version.
 */
public final class ApiCompatHelper {

    /**
     * Needs API 26; BackgroundUpdate calls it only inside its SDK_INT >= O checks and then passes
     * the channel to NotificationManager.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelID, CharSequence name, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(channelID, name, importance);
        return notificationChannel;
    }

    /**
     * The flag-taking registerReceiver exists from API 33; each overload forwards to its host's
     * own method and returns what that gives, the first matching sticky Intent or null.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(MyProgressDialog myProgressDialog, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return myProgressDialog.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(SherlockFragmentActivityMy sherlockFragmentActivityMy, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return sherlockFragmentActivityMy.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
