/*
 * Shows the current congress's venue: its name, a formatted description, a button that opens the
 * venue link in an external viewer, and a button that opens the floor plan gallery. getDataFromDB
 * runs on a new thread under the congress read lock, stores venueInfo and hasFloorPlans in fields,
 * and posts an empty message. activityUIHandler then reads those fields and fills in and reveals
 * the views. A load starts in onActivityCreated and again in onResume when the static update flag
 * is set, each time only while isBlockDatabase() is false.
 */
package pl.bramevex.myconf.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class VenueInfoFragment extends SherlockFragmentActionTab {

    private FloorplansGallerySherlockFragment floorplansgsf;

    /**
     * Written by the worker thread and read by the handler after its message; null when the
     * congress has no venue record.
     */
    private VenueInfo venueInfo;
    private RobotoTextView name;
    private WebViewFormatted description;
    private Button link;
    private Button map;
    /**
     * True only when the venue has at least one map row; decides whether the floor plan button is
     * enabled.
     */
    private boolean hasFloorPlans;

    private ProgressBar prb;
    private ScrollView scrv;
    /**
     * Static, so it is shared by every instance; onResume reloads when it is set and the database
     * is not blocked, then clears it.
     */
    static public boolean update = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.new_venue_info_view, container, false);
        name = (RobotoTextView) v.findViewById(R.id.venue_info_title);
        description = (WebViewFormatted) v.findViewById(R.id.venue_info_description);
        link = (Button) v.findViewById(R.id.venue_info_maps);
        map = (Button) v.findViewById(R.id.venue_info_plans);
        scrv = (ScrollView) v.findViewById(R.id.venue_venue_scrollview);
        prb = (ProgressBar) v.findViewById(R.id.venue_venue_progress_large);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.drawer_layout);
        AnimationManager.setAnimationOnObject(scrv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isBlockDatabase() == false)
            new Thread(getDataFromDB).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private final int DB_PREPARED_HANDLER = 1;

    private String retainedFragmentTag = "VenueMapsFragment";

    /**
     * Opens the floor plan gallery. An activity that implements FragmentSwitcher places it in the
     * venue info container; otherwise it goes into this fragment's own drawer_layout through the
     * child fragment manager.
     */
    private View.OnClickListener onLocationButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentSwitcher) {
                int background = R.id.venue_info_fragment;
                ((FragmentSwitcher) activity).switchFragment(background,
                        FloorplansGallerySherlockFragment.newInstance(false), 0, "Child");
            } else {
                floorplansgsf = (FloorplansGallerySherlockFragment) fragmentManager
                        .findFragmentByTag("retainedFloor");
                // Added only when no fragment with this tag exists yet; executePendingTransactions
                // applies the replace at once, so a second quick tap finds the tag and adds
                // nothing.
                if (floorplansgsf == null) {
                    floorplansgsf = FloorplansGallerySherlockFragment.newInstance(false);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Put on the back stack so Back removes the gallery and restores the venue
                    // view.
                    transaction.addToBackStack("Child");
                    transaction.replace(R.id.drawer_layout, floorplansgsf, "retainedFloor");
                    transaction.commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                }

            }
        }
    };

    private View.OnClickListener onGoogleMapsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {

                String linkToClick = v.getTag().toString();
                if (!linkToClick.startsWith("http://") && !linkToClick.startsWith("https://"))
                    linkToClick = "http://" + linkToClick;
                Intent intentwww = new Intent(Intent.ACTION_VIEW, Uri.parse(linkToClick));
                startActivity(intentwww);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable getDataFromDB = new Runnable() {

        @Override
        public void run() {
            FragmentActivity context = getActivity();
            // With no activity the load is dropped and no message is sent, so the progress bar
            // keeps showing.
            if(context == null)
            {
                return;
            }
            ReentrantReadWriteLock.ReadLock rl = LockMultiton.getInstance(currentCongress.getCongressObject().getName())
                    .readLock();
            rl.lock();

            DataBaseHelper dbHelper = DataBaseHelper.getInstance(context, currentCongress
                    .getCongressObject().getName());
            SQLiteDatabase db = dbHelper.openDatabase();

            int localId = currentCongress.getCongressObject().getLocalId();
            venueInfo = VenueActivityProvider.getVenueInfo(context, localId, db);
            // Reset before each load so an earlier result cannot stay set when the venue is
            // missing or has no maps.
            hasFloorPlans = false;
            if (venueInfo != null) {
                ArrayList<VenueMapsModel> maps = VenueActivityProvider.getVenueMaps(context, venueInfo.getId(), db);
                if (maps != null && maps.size() > 0) {
                    hasFloorPlans = true;
                }
            }

            dbHelper.closeDatabase();
            rl.unlock();
            // The message carries no data; the handler reads the fields set above.
            Message msg = activityUIHandler.obtainMessage();
            msg.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(msg);
        }
    };

    private Handler activityUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case DB_PREPARED_HANDLER:
                // With no venue only the progress bar is hidden and the scroll view shown; the
                // text and buttons keep their layout state.
                if (venueInfo != null) {
                    map.setOnClickListener(onLocationButtonClick);
                    map.setVisibility(View.VISIBLE);

                    if (venueInfo.getName() != null) {
                        name.setText(venueInfo.getName());
                        name.setVisibility(View.VISIBLE);

                    }
                    if (venueInfo.getDescription() != null) {
                        description.setWellFormattedContent(venueInfo.getDescription());
                        description.setVisibility(View.VISIBLE);
                    }
                    if (venueInfo.getLink() != null) {
                        link.setOnClickListener(onGoogleMapsClick);
                        link.setTag(venueInfo.getLink());
                        link.setVisibility(View.VISIBLE);
                        link.setEnabled(true);
                    }
                    // The floor plan button is visible for any venue but enabled only when maps
                    // were found.
                    map.setEnabled(hasFloorPlans);

                }

                prb.setVisibility(View.GONE);
                scrv.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        if (update == true && isBlockDatabase() == false) {
            new Thread(getDataFromDB).start();
            update = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
