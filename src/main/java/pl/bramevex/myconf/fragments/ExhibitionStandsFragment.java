/*
 * Shows the current congress's exhibition stands as an expandable list grouped by exhibition. Data
 * is loaded on a background thread that holds the congress's read lock, and a Handler message
 * hands it to the UI thread. A full load and a search both write into a pending field; the handler
 * moves that into the list the adapter reads, rebinds, expands every group and restores a
 * remembered scroll position. Checkboxes in the rows add stands to or remove them from the
 * planner, and tapping a stand opens its description. A broadcast receiver, registered between
 * attach and detach, starts searches or reloads when the search screen reports back.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.update.LockMultiton;

public class ExhibitionStandsFragment extends SherlockFragmentActionTab {
    /**
     * Message code that both loader runnables send and handleMessage matches; it is the only code
     * the handler acts on.
     */
    private final int DB_PREPARED_HANDLER = 1;
    private int searchActivityRC = 1;
    private StandsExpandableListAdapter eXAdapter;
    /**
     * List the adapter reads from; it is only replaced on the UI thread inside handleMessage, so
     * the adapter never sees it change mid-layout.
     */
    private ArrayList<ExhibitionWithStandsModel> exhibitionsWithStands;
    /**
     * Volatile because a worker thread writes it and the UI thread reads it; null means no new
     * result is waiting.
     */
    private volatile ArrayList<ExhibitionWithStandsModel> loadedStands;
    private ExpandableListView elv;
    private ProgressBar prb;
    private Button showAllButton;
    private Button searchButton;
    /**
     * Group and child of the top visible row, saved on a stand tap and in the instance state; -1
     * means nothing to restore.
     */
    private int currentGroupPosition = -1;
    private int currentChildPosition = -1;
    /**
     * Marks the list as stale so the next onResume reloads it.
     */
    private boolean update = false;

    private MyListener listener = null;
    /**
     * Keeps the receiver from being registered twice or unregistered when it never was.
     */
    private Boolean MyListenerIsRegistered = false;

    /**
     * Search criteria written by the receiver on the UI thread and read by searchStands on a
     * worker thread.
     */
    private String standName;
    private String standNo;
    private String institutionName;



    private ExpandableListView.OnChildClickListener standClickEvent = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Both ids are read from the adapter before the fragment switch, while the current
            // list still backs it.
            int standId = eXAdapter.getChildStandId(groupPosition, childPosition);
            int exhibitionId = eXAdapter.getChildExhibitionId(groupPosition);

            Activity activity = getActivity();
            if (activity instanceof FragmentSwitcher) {
                ((FragmentSwitcher) activity).switchFragment(R.id.exhibition_stands_fragment, StandDescriptionFragment.newInstance(standId, exhibitionId), 0, "Child");
            }
            // Records the first visible row rather than the tapped one, so coming back scrolls to
            // the same spot; for a group header, getPackedPositionChild gives -1 and the later
            // restore is skipped.
            long pos = elv.getExpandableListPosition(elv.getFirstVisiblePosition());
            currentGroupPosition = ExpandableListView.getPackedPositionGroup(pos);
            currentChildPosition = ExpandableListView.getPackedPositionChild(pos);
            // Returning false leaves the list's default click handling in place.
            return false;
        }



    };


    private Runnable getDataFromDB = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            // The fragment may be detached by the time the thread runs; then nothing is loaded and
            // no message is sent.
            if(activity == null){
                return;
            }

            // The lock is looked up by congress name, so readers of one congress can run together
            // but exclude any holder of that lock's write side.
            ReentrantReadWriteLock m_rw = LockMultiton.getInstance(currentCongress.getCongressObject().getName());
            m_rw.readLock().lock();

            DataBaseHelper dbHelper = DataBaseHelper.getInstance(activity, currentCongress.getCongressObject().getName());
            SQLiteDatabase database = dbHelper.openDatabase();
            getAllStands(activity, database);
            dbHelper.closeDatabase();

            // Released only after the database is closed, so the whole read happens under the
            // lock.
            m_rw.readLock().unlock();
            // sending message to UI-Thread
            Message message = activityUIHandler.obtainMessage();
            message.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(message);

        }
    };



    private void getAllStands(Activity activity, SQLiteDatabase database){
        // Loads into a pending list; the adapter only sees the new data after the UI message
        // moves it into the list the adapter reads from.
        loadedStands = StandActivityProvider.getStandsPerExhibition(activity, currentCongress.getCongressObject().getLocalId(), database, currentCongress.getCongressId());
    }



    private Runnable searchStands = new Runnable() {
        @Override
        public void run() {
             Activity activity = getActivity();
            if(activity == null){
                return;
            }

            // With no criteria no query runs and loadedStands stays null.
            if(standName != null || standNo != null || institutionName != null) {

                ReentrantReadWriteLock m_rw = LockMultiton.getInstance(currentCongress.getCongressObject().getName());
                m_rw.readLock().lock();

                DataBaseHelper dbHelper = DataBaseHelper.getInstance(activity, currentCongress.getCongressObject().getName());
                SQLiteDatabase database = dbHelper.openDatabase();
                getSearchedStands(activity, database);
                dbHelper.closeDatabase();

                m_rw.readLock().unlock();
            }
           

            // Sent even when nothing was queried, so the progress bar the receiver showed is still
            // hidden again.
            Message message = activityUIHandler.obtainMessage();
            message.what = DB_PREPARED_HANDLER;
            activityUIHandler.sendMessage(message);
        }
    };


    private void getSearchedStands(Activity activity, SQLiteDatabase database){
        // Any of the three criteria may be null; they are passed through to the provider as they
        // are.
        loadedStands = StandActivityProvider.searchStandsPerExhibition(activity, currentCongress.getCongressObject().getLocalId(), standName, standNo, institutionName, database, currentCongress.getCongressId());
    }


    private final Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DB_PREPARED_HANDLER:// data loaded from the database
                    // Null means no new load has finished since the last swap, so the current list
                    // is shown again unchanged.
                    if (loadedStands != null) {
                        exhibitionsWithStands = loadedStands;
                        loadedStands = null;
                    }
                    // Setting the adapter again makes the list rebuild from the swapped list.
                    elv.setAdapter(eXAdapter);

                    for (int i = 0; i < eXAdapter.getGroupCount(); i++)
                        elv.expandGroup(i);

                    if(elv != null) {
                        // Bounds are checked against the new data, which can be smaller than when
                        // the position was saved; for example, group 3 saved but a search
                        // returning 2 groups skips the restore and keeps the values.
                        if ((currentGroupPosition >= 0) && (currentGroupPosition < elv.getExpandableListAdapter().getGroupCount())) {
                            if ((currentChildPosition >= 0) && (currentChildPosition < elv.getExpandableListAdapter().getChildrenCount(currentGroupPosition))) {
                                elv.setSelectedGroup(currentGroupPosition);
                                elv.setSelectedChild(currentGroupPosition, currentChildPosition, true);
                                // Cleared after use so later reloads do not jump back to this row.
                                currentGroupPosition = -1;
                                currentChildPosition = -1;

                            }
                        }
                    }

                    eXAdapter.notifyDataSetChanged();
                    // Clicks are only wired once data has been bound, so a tap can't index an
                    // empty list.
                    elv.setOnChildClickListener(standClickEvent);

                    prb.setVisibility(View.GONE);
                    elv.setVisibility(View.VISIBLE);


                    break;
            }
        }
    };

    /**
     * Uses getActivity(), so it must only be called while attached, as it is from a row click; it
     * returns the provider's result unchanged.
     */
    private boolean addToPlanner(int standId){
        int congressId = currentCongress.getCongressId();
        Context context = getActivity().getApplicationContext();
        Boolean success = PlannerActivityProvider.addStandToPlanner(congressId,standId,context);
        if(success){
            
            return true;
        }else{
            
            return false;
        }
    }
    private boolean remFromPlanner(int standId){
        int congressId = currentCongress.getCongressId();
        Context context = getActivity().getApplicationContext();
        Boolean success = PlannerActivityProvider.deleteStandFromPlanner(congressId,standId,context);
        if(success){

            return true;
        } else {

            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stands_view, container, false);
        elv = (ExpandableListView) rootView.findViewById(R.id.standslist);

        showAllButton = ((Button) rootView.findViewById(R.id.exhibition_stands_show_all));
        showAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the base class reports the database as blocked, the tap does nothing.
                if(!isBlockDatabase()) {
                    new Thread(getDataFromDB).start();

                }
            }
        });
        prb = (ProgressBar) rootView.findViewById(R.id.stands_progress_large);

        searchButton = ((Button) rootView.findViewById(R.id.exhibition_search_button));
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(getActivity(), ExhibitionSearchCategories.class);
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());
                // The search screen gets the congress id; results come back through the
                // "search_stand" broadcast handled by MyListener.
                startActivityForResult(intent, searchActivityRC);
            }

        });


        // Both -1 means no position is waiting, so loading starts now; otherwise the load is left
        // to onResume through the update flag.
        if (currentGroupPosition < 0 && currentChildPosition < 0) {
            if(!isBlockDatabase())
                new Thread(getDataFromDB).start();
        } else {
            update = true;
        }


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any view, so one adapter outlives view recreation; it reads
        // exhibitionsWithStands from this fragment.
        eXAdapter = new StandsExpandableListAdapter(getActivity());
        // Restored only when both keys are present; otherwise the -1 defaults stay.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("groupPosition")) && (savedInstanceState.containsKey("childPosition"))) {
            currentGroupPosition = savedInstanceState.getInt("groupPosition");
            currentChildPosition = savedInstanceState.getInt("childPosition");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fresh receiver is made on each attach, but it is only registered when none is
        // registered yet.
        listener = new MyListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_stand");
        filter.addAction("search_cancelled");
        if (!MyListenerIsRegistered) {
            // The flags overload exists from API 26; RECEIVER_NOT_EXPORTED stops other apps from
            // sending these actions to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().registerReceiver(listener, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(listener, filter);
            }
            MyListenerIsRegistered = true;
        }
    }

    @Override
    public void onDetach() {
        if (MyListenerIsRegistered) {
            // Unregistered before super.onDetach, while getActivity() still returns the activity
            // it was registered on.
            getActivity().unregisterReceiver(listener);
            MyListenerIsRegistered = false;
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when -1, which onCreate then restores as "nothing to restore".
        outState.putInt("groupPosition", currentGroupPosition);
        outState.putInt("childPosition", currentChildPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the full list; the list is shown at once and refreshed when the handler swaps in the
     * new data.
     */
    public void onUpdate() {
        prb.setVisibility(View.GONE);
        elv.setVisibility(View.VISIBLE);

        if(!isBlockDatabase()) {
            new Thread(getDataFromDB).start();



        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by onStop, or by onCreateView when a position is waiting, so returning to this
        // screen reloads data that may have changed in the meantime.
        if (update) {
            prb.setVisibility(View.VISIBLE);
            elv.setVisibility(View.GONE);

            // update is only cleared once a load has started, so a blocked database is retried on
            // the next resume.
            if(!isBlockDatabase()) {
                new Thread(getDataFromDB).start();
                update = false;
            }
        }
    }

    @Override
    public void onStop() {
        // Any stop marks the data stale, so returning to the screen always reloads it.
        update = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class StandsExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;
        /**
         * Pixel paddings computed once per adapter: 2dp around a real logo, 15dp around the faded
         * placeholder so it draws smaller.
         */
        int padding = (int) Utils.convertDpToPixel((float) 2, getContext());
        int dpLogoPadding = (int) Utils.convertDpToPixel((float) 15, getContext());

        public StandsExpandableListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
        }

        public int getChildStandId(int groupPosition, int childPosition) {
            return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition).getStandId();
        }

        public int getChildExhibitionId(int groupPosition) {
            return exhibitionsWithStands.get(groupPosition).getExhibitionId();
        }

        /**
         * Ids are just positions; together with hasStableIds they are only unique within one bound
         * list.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New row views are inflated once and their children cached in a ViewHolder; recycled
            // rows reuse the cached views.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.stands_element_list, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.stand_list_name);
                holder.addRemStand = (CheckBox) convertView.findViewById(R.id.stand_add_button);
                holder.logo = (ImageView) convertView.findViewById(R.id.stand_list_logo);
                holder.boothNo = (TextView) convertView.findViewById(R.id.stand_list_no);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final StandModel model = exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
            if(model.getStand_no() != null){
                holder.boothNo.setText(model.getStand_no());
                holder.boothNo.setVisibility(View.VISIBLE);
            }else {
                holder.boothNo.setVisibility(View.GONE);
            }
            // A missing name falls back to the zero-based position, so the third stand reads
            // "Booth #2".
            if(model.getName() != null)
                holder.name.setText(model.getName());
            else
                holder.name.setText("Booth #"+childPosition);

            // Both branches set alpha, padding and image, because a recycled row may still carry
            // the other branch's settings.
            if (model.getImageLocation() != null) {
                Bitmap bmp = MemoryAccess.getBitmap(model.getImageLocation(),getActivity());
                holder.logo.setPadding(padding,padding,padding,padding);
                holder.logo.setAlpha(1.0f);
                holder.logo.setImageBitmap(bmp);
            }else {

                holder.logo.setAlpha(0.4f);
                holder.logo.setPadding(dpLogoPadding,dpLogoPadding,dpLogoPadding,dpLogoPadding);
                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));
            }

            // Check state is set from the model on every bind, since the CheckBox may belong to a
            // recycled row.
            if(model.getVisited()){
                holder.addRemStand.setChecked(true);
            } else {
                holder.addRemStand.setChecked(false);
            }
            // The model travels as the tag, so the listener acts on the stand this row currently
            // shows, not the one it was first built for.
            holder.addRemStand.setTag(model);
            holder.addRemStand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled while the planner call runs synchronously on the UI thread, then
                    // enabled again.
                    view.setEnabled(false);
                    StandModel tparam = (StandModel) view.getTag();
                    // The model's visited flag, not the CheckBox, decides whether to add or
                    // remove; the model only changes when the planner call succeeds.
                    if(!tparam.getVisited()){
                        if(addToPlanner(tparam.getStandId())){
                            tparam.setVisited(true);
                            CheckBox b = (CheckBox)view;
                            b.setChecked(true);

                        }
                    }else{
                        if(remFromPlanner(tparam.getStandId())) {
                            tparam.setVisited(false);
                            CheckBox b = (CheckBox) view;
                            b.setChecked(false);

                        }
                    }
                    view.setEnabled(true);
                }
            });
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // A null group or null stand list counts as zero children.
            if ((exhibitionsWithStands.get(groupPosition) == null) || (exhibitionsWithStands.get(groupPosition).getStands() == null)) return 0;
            return exhibitionsWithStands.get(groupPosition).getStands().size();
        }

        public Object getGroup(int groupPosition) {
            return exhibitionsWithStands.get(groupPosition);
        }

        public int getGroupCount() {
            // Before the first load finishes, the list is null and the view shows no groups.
            if (exhibitionsWithStands != null) return exhibitionsWithStands.size();
            return 0;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows are only reused when given, and their title is set again each time.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.exhibition_stands_list_group_elem, parent, false);
            }
            TextView groupEl = ((TextView) convertView.findViewById(R.id.exhibition_stands_conf_group_name));
            groupEl.setText(exhibitionsWithStands.get(groupPosition).getExhibitionName());
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolder {
            TextView name;
            CheckBox addRemStand;
            ImageView logo;
            TextView boothNo;
        }
    }

    protected class MyListener extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // "search_stand" carries the criteria from the search screen; each extra may be null,
            // and both null leaves the list as it is.
            if (intent.getAction().equals("search_stand")) {
                // Runs on the main thread, so the fields are set before the worker thread starts
                // and reads them.
                standName  = intent.getStringExtra("standName");
                standNo = intent.getStringExtra("standNo");
                elv.setVisibility(View.GONE);
                prb.setVisibility(View.VISIBLE);

                new Thread(searchStands).start();
            }

            else if (intent.getAction().equals("search_cancelled")) {
                // Cancelling the search goes back to the full, unfiltered list.
                onUpdate();
            }
        }

    }
}
