/*
 * Sets up process-wide services when the application starts. It subscribes the device to a
 * Firebase messaging topic and configures the Universal Image Loader singleton with default
 * display options. It then stores itself and its Resources in static fields so that code without a
 * Context can reach them through the static getters. Those getters return null until onCreate has
 * run.
 */
package pl.bramevex.myconf.app;

import android.app.Application;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import pl.bramevex.myconf.R;

/**
 *         <p/>
 *         Main application class.
 */
/**
 * Subscribes the global Firebase channel at app start.
 */
public class C4meApp extends Application {

    /**
     * Topic name passed to subscribeToTopic in onCreate.
     */
    private static final String ANDROID_FIREBASE_CHANNEL = "android";
    private static final String ANDROID_DEBUG_FIREBASE_CHANNEL = "android_debug";
    private static C4meApp c4meInstance;
    private static Resources res;

    @Override
    public void onCreate() {
        super.onCreate();

        // this line subscribes global channel.
        FirebaseMessaging.getInstance().subscribeToTopic(ANDROID_FIREBASE_CHANNEL);

        // Universal Image Loader initialization:
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())

                .resetViewBeforeLoading(true)

                .showImageOnLoading(R.drawable.unknown)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Images show R.drawable.unknown while loading and are cached in memory and on disk, with
        // the disk cache capped at 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .discCacheFileCount(100)
                .build();

        // Any ImageLoader display call needs this init to have run first.
        ImageLoader.getInstance().init(config);

        // The statics are assigned last, after Firebase and ImageLoader are set up, and stay valid
        // for the life of the process.
        c4meInstance = this;
        res = getResources();
    }

    public static C4meApp getInstance() {
        return c4meInstance;
    }

    public static Resources getRes() {
        return res;
    }

}
