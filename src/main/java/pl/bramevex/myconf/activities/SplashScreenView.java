/*
 * Shows an animated splash screen while saved congress data loads, then sends the user to the main
 * app or the congress list. When a private custom app's event is not enabled yet, a keyword screen
 * comes first, and the app starts only if that screen returns RESULT_OK. startApp runs StartAppAT.
 * Its background step loads congresses and images, keeps the splash up for at least
 * splashMinIntervalMilis, checks for a newer app version when online (non-custom apps only) and
 * creates the chat UUID. Its main-thread step reads the current congress and picks the next
 * screen. Progress moves through 20, 40, 80 and 100 via updateProgress, and at 40 the logo may be
 * swapped by a shrink-then-grow animation.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.ActivityMy;
import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.dedicated.CustomAppManager;
import pl.bramevex.myconf.fragments.CongressesListTaskFragment;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.priv.PrivateEventManager;
import pl.bramevex.myconf.stats.SendAllPendingDownloadStatTask;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.update.MetadataUpdateAT;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SplashScreenView extends ActivityMy {
	
	private NotificationManager mNM;
	
	private ImageView pcss_logo;
    private Animation logoAnimation;
    private Animation shrinkAnimation;
    private Animation growAnimation;

	private ProgressBar progressBar;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it by
	 * updateProgress run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private int progress;

    /**
     * startMillis is taken in onCreate and endMillis after loading in initializeData; their
     * difference decides how long to sleep.
     */
    private Date startTime;
    private Date endTime;

    private long startMillis;
    private long endMillis;

    /**
     * Minimum splash time in milliseconds. initializeData sleeps only for the part that has not
     * yet elapsed.
     */
    private long splashMinIntervalMilis = 2000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// dimAmount only takes effect with FLAG_DIM_BEHIND, which is added next.
		lp.dimAmount=0.7f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		setContentView(R.layout.splash_screen);
		
		pcss_logo = (ImageView) findViewById(R.id.SplashMainImage);
		logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_anim);
        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_to_middle);
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);
		
		pcss_logo.startAnimation(logoAnimation);
		
		progressBar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);
		
		startTime = new Date();
		startMillis = startTime.getTime();

		mNM =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// If isCustomAppPriv returns a congress, its event must be enabled before starting;
		// otherwise the keyword screen runs and onActivityResult decides. A null result starts the
		// app directly.
		AvailableCongresses congress = CustomAppManager.getInstance().isCustomAppPriv(getApplicationContext());

		if(congress != null) {
			boolean applicationEnabled = PrivateEventManager.getInstance().isEventEnabled(
					getApplicationContext(), congress.getId());
			if(!applicationEnabled) {
				Intent getKeywordIntent = new Intent(getApplicationContext(), GetKeywordActivity.class);
				getKeywordIntent.putExtra("congressId", congress.getId());
				// request code of the keyword screen for private events
				startActivityForResult(getKeywordIntent, GetKeywordActivity.KEYWORD_REQUEST_CODE);
			} else {
				startApp();
			}
		} else {
			startApp();
		}
	}

	/**
	 * Starts the loading and routing task, then a separate task that sends pending download
	 * statistics.
	 */
	private void startApp() {

		new StartAppAT().execute();

		new SendAllPendingDownloadStatTask(getApplicationContext()).execute();

	}

    /**
     * Only the keyword request is handled. RESULT_OK starts the app, and any other result, such as
     * a cancel, closes the splash without starting it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GetKeywordActivity.KEYWORD_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Start app correctly
				startApp();
			} else {
				finish();
			}
		}
	}

    /**
     * Reads settings and sleeps off the main thread, and navigates in onPostExecute on the main
     * thread.
     */
    private class StartAppAT extends AsyncTask<Void, Void, CurrentCongress> {

        @Override
        protected CurrentCongress doInBackground(Void... voids) {
            initializeData();
            CurrentCongress localCurrentCongress = LocalSettings.readCurrentCongress(getApplicationContext());

            return localCurrentCongress;
        }
        @Override
        protected void onPostExecute(CurrentCongress localCurrentCongress) {
            // There are three routes: a dedicated congress opens the main app; a non-dedicated one
            // opens it only if still current; with no saved congress, the congress list opens.
            if(localCurrentCongress != null) {
                if (localCurrentCongress.isDedicated()) {
                    new MetadataUpdateAT(getApplicationContext(), localCurrentCongress).execute();
                    CongressesListTaskFragment.startMainApp(localCurrentCongress, getApplicationContext());
					// The download statistic is sent only once per saved congress, because the
					// flag is set and persisted right after sending.
					if (!localCurrentCongress.isDownloadStatsJobScheduled()) {
                        DownloadStatsEntry downloadStatsEntry = new DownloadStatsEntry.StatsBuilder(getApplicationContext(), localCurrentCongress)
                                .action("download").congress(localCurrentCongress.getCongressId()).server("unknown").build();

                        new SendDownloadStatTask(getApplicationContext(), downloadStatsEntry.getCongress()).execute(new Gson().toJson(downloadStatsEntry));

                        localCurrentCongress.setDownloadStatsJobScheduled(true);
                        LocalSettings.setCurrentCongress(getApplicationContext(), localCurrentCongress);
					}
                    finish();
                } else {
                    // 168 hours is one week. A congress whose end date is more than a week past is
                    // treated as over. Example: it ended 10 days ago, so endDateAfter is false and
                    // CongressManager opens; it ended 3 days ago, so the main app starts.
                    Calendar before = Calendar.getInstance();
                    before.add(Calendar.HOUR_OF_DAY, -168);

                    boolean endDateAfter;

                    //or congress not current or end date was 1 week ago
                    if (localCurrentCongress != null && localCurrentCongress.getCongressId() != -1) {
                        // Only evaluated for a real congress id. An id of -1 skips the date check
                        // and leads to the congress list.
                        endDateAfter = localCurrentCongress.getCongressObject().getEndDate().after(before.getTime());
                    } else {
                        endDateAfter = false;
                    }

                    if (localCurrentCongress != null && localCurrentCongress.getCongressId() != -1 && endDateAfter) {
                        CongressesListTaskFragment.startMainApp(localCurrentCongress, getApplicationContext());
                    } else {
                        //Go directly to list of Congresses
                        Intent i = new Intent(getApplicationContext(), CongressManager.class);
                        startActivity(i);
                    }
                    SplashScreenView.this.finish();
                }
            } else {
                Intent i = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(i);
                SplashScreenView.this.finish();
            }
        }
    }

	private void initializeData() {
		Context appContext = getApplicationContext();

		updateProgress(20);

		// Custom apps skip the online version check; otherwise both branches load the same data
		// and apply the same minimum delay.
		if(CustomAppManager.getInstance().isCustomApp(appContext)) {
            LocalSettings.readLoadedCongresses(appContext);
            updateProgress(40);
            LocalSettings.saveImagesInMemory(appContext);
            updateProgress(80);

			endTime = new Date();
			endMillis = endTime.getTime();

			// Pads the splash to the minimum time. Example: loading took 700 ms, so it sleeps 1300
			// ms; if loading took 2500 ms, there is no sleep.
			if((endMillis - startMillis) < splashMinIntervalMilis) {
				try {
					Thread.sleep(splashMinIntervalMilis - (endMillis - startMillis));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

        } else {

			LocalSettings.readLoadedCongresses(appContext);

			updateProgress(40);

			LocalSettings.saveImagesInMemory(appContext);

			updateProgress(80);

			endTime = new Date();
			endMillis = endTime.getTime();

			if((endMillis - startMillis) < splashMinIntervalMilis) {
				try {
					Thread.sleep(splashMinIntervalMilis - (endMillis - startMillis));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The version check runs only with a network connection. It compares the installed
			// version against the market version fetched from the master servers, and either being
			// null skips the notification.
			if(HttpConnector.isOnline(appContext)) {
				String version = AppInfo.getMarketAppVersion(appContext.getResources().getStringArray(R.array.master_servers));			
				String applVersion = AppInfo.getAppVersion(appContext);
				if(applVersion != null && version != null) {
					//compare version
					if(AppInfo.needNewerAppVersion(appContext, applVersion, version)) {
						//NEW VERSION
						AppInfo.showNotification(getString(R.string.new_app_notify_message),
								getString(R.string.new_app_notify_title),
								getString(R.string.new_app_notify_flow_message), R.drawable.c4me_512, 2, appContext, mNM);
					} 
				} 
				
			}
		}

		//jest potrzeba to moze być i CustomAppID ??? BO jesli zmiana aplikacji ??
		SharedPreferences sp = appContext.getSharedPreferences("chat_settings",
				Context.MODE_PRIVATE);
		// Runs for every app type, after the delay and the version check, just before progress
		// reaches 100.
		LocalSettings.createAppUUID(sp);

		updateProgress(100); // Finished
	}
	
	/**
	 * Safe to call from the background thread: the handler belongs to the main thread, and the
	 * runnable jumps ahead of queued messages. It uses the value passed here, not the progress
	 * field as it stands when it runs.
	 */
	private void updateProgress(final int progress) {
		this.progress = progress;
		mHandler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				progressBar.setProgress(progress);

				// The current congress is read again on the UI thread at each update. The logo is
				// swapped only at step 40 and only for a saved, non-dedicated congress, so a first
				// launch with nothing saved keeps the original logo.
				CurrentCongress localCongress = LocalSettings.readCurrentCongress(getApplicationContext());

				if(localCongress != null && !localCongress.isDedicated() && progress == 40) {
					//animator here
					pcss_logo.startAnimation(shrinkAnimation);
                    // When the shrink ends, the image is replaced and the grow animation starts,
                    // so the new logo appears to grow from where the old one shrank.
                    shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pcss_logo.setVisibility(View.GONE);
                            pcss_logo.setImageResource(R.drawable.pcss_new_white_logo);
                            pcss_logo.startAnimation(growAnimation);
                            pcss_logo.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

				}
			}
		});
	}
}
