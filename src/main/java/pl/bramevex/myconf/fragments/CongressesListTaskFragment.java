/*
 * Loads lists of congresses for a list screen and keeps them in memory for its adapter, either
 * page by page from the server or all at once from the locally stored congresses. getFirstPage
 * resets the list and starts a RetrieveCongressesTask; its background step fills a TaskResult, and
 * onPostExecute merges that into the shared datasource and idIndexMap, advances the page counter
 * and tells the target fragment through TaskCallbacks. Downloads, removals and progress are
 * announced as StatusUpdateEvents on the Otto bus, which every registered instance turns into row
 * updates. getFirstPage must run before getNextPage or any bus event, because it stores the
 * parameters that both rely on.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;
import pl.bramevex.myconf.congresses.CloseOnStartMainAppEvent;
import pl.bramevex.myconf.congresses.MetadataUpdateEvent;
import pl.bramevex.myconf.congresses.RunAfterDownload;
import pl.bramevex.myconf.congresses.StatusUpdateEvent;
import pl.bramevex.myconf.congressmanager.CongressesFragmentParam;
import pl.bramevex.myconf.stats.RemoveLogsTask;
import pl.bramevex.myconf.update.DeleteCongressAT;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class CongressesListTaskFragment extends Fragment implements UpdateCongressAT.OnFinishListener, UpdateCongressAT.OnProgressUpdateListener{

    /**
     * Static, so shared by every instance: set when the user picks a congress in
     * downloadAndStartCongress and cleared again by startMainApp.
     */
    public static Integer LAST_CHOSEN_CONGRESS_ID;

    /**
     * Null until the first page arrives, then grown by each later page; the adapter reads this
     * same list through getDatasource.
     */
    ArrayList<CongressesListUiFragment.CongressesWrapper> datasource;
    private RecyclerView.Adapter adapter;
    private Bus bus = BusProvider.getInstance();
    private CongressesFragmentParam congressesFragmentParam;
    private TaskCallbacks mCallbacks;
    /**
     * Comparator that keeps the offline list ordered by start date, newest first.
     */
    private CongressesNewerFirst newerFirst = new CongressesNewerFirst();
    private RetrieveCongressesTask mRetrieveCongressesTask;
    /**
     * Maps a congress id to its position in datasource; it must be kept in step whenever rows are
     * added or removed.
     */
    private HashMap<Integer, Integer> idIndexMap;
    /**
     * App version read in onCreate and compared with a congress version before a first download.
     */
    private String appVer;

    /* STATIC */
    private static final int ITEMS_PER_PAGE = 10;
    /**
     * Relative path to which a comma-separated list of ids is appended to refresh metadata of
     * stored congresses.
     */
    private static final String CONGRESSES_BY_IDS_URL = "/availableCon2/resources/entities.tcongresses/ids/";


    /* FOR LAZY LOAD */
    boolean isFirstPageDownloaded = false;
    boolean isLastPage = false;
    boolean inProgress = false;
    /**
     * Zero-based page index; sent as the page number of the request and bumped only after a page
     * loads without error, so a failed page is asked for again with the same index.
     */
    private int currentPage = 0;


    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public ArrayList<CongressesListUiFragment.CongressesWrapper> getDatasource() {
        return datasource;
    }

    public HashMap<Integer, Integer> getIdIndexMap() {
        return idIndexMap;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /* Callback interface through which the fragment can report the
     * task's progress and results back to the target fragment
     */
    interface TaskCallbacks {
        void onCongressesPostExecute();
        void onRemovedLastOfflineItem();

        void onCongressesException(Exception ex);
    }

    /**
     * Cancels any running load so its late results cannot be mixed into the new list, then clears
     * the paging state and the list and notifies the adapter so the screen empties before the new
     * first page arrives.
     */
    public void getFirstPage(CongressesFragmentParam congressesFragmentParam, Context context) {
        if(mRetrieveCongressesTask != null) {
            mRetrieveCongressesTask.cancel(true);
        }

        this.congressesFragmentParam = congressesFragmentParam;

        this.isFirstPageDownloaded = false;
        this.isLastPage = false;
        this.currentPage = 0;
        this.datasource = null;
        this.idIndexMap = null;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mRetrieveCongressesTask = new RetrieveCongressesTask(this.congressesFragmentParam, context);
        mRetrieveCongressesTask.execute();
    }

    /**
     * Only isLastPage is checked here; callers can use isInProgress to avoid starting a second
     * load while one is still running.
     */
    public void getNextPage(Context context) {
        if(!isLastPage) {
            mRetrieveCongressesTask = new RetrieveCongressesTask( this.congressesFragmentParam, context);
            mRetrieveCongressesTask.execute();
        }
    }

    // Status codes: 1 = not loaded, 2 = loading in progress, 3 = ready to start, 4 = to remove
    @Override
    public void onFinish(boolean successful, Date fileModificationDate, AvailableCongresses currentCongress) {
        if(successful && getContext() != null && adapter != null) {
            CurrentCongress congress = new CurrentCongress();
            congress.setCongressId(currentCongress.getId());
            congress.setCongressObject(currentCongress);
            RunAfterDownload.startCongress(congress, getContext());
        }
        if( !successful ){
            bus.post(new StatusUpdateEvent(currentCongress.getId(), 1, 0));
        }
    }

    @Override
    public void onCancel(AvailableCongresses congress) {
        if( congress == null ){
            return;
        }
        bus.post(new StatusUpdateEvent(congress.getId(), 1, 0));
    }

    @Override
    public void onProgressUpdate(int progress, AvailableCongresses congress) {
        if(progress >= 0) {
            bus.post(new StatusUpdateEvent(congress.getId(), 2, progress));
        }
    }

    /**
     * Sorts by start date in descending order: arguments are swapped in the compare call, so a
     * congress starting later is placed before one starting earlier.
     */
    static class CongressesNewerFirst implements Comparator<CongressesListUiFragment.CongressesWrapper> {
        @Override
        public int compare(CongressesListUiFragment.CongressesWrapper o1, CongressesListUiFragment.CongressesWrapper o2) {
            return o2.getAvailableCongresses().getStartDate().compareTo(o1.getAvailableCongresses().getStartDate());
        }
    }

    /**
     * Carries one page of results, or the exception that stopped it, from the background thread to
     * onPostExecute.
     */
    public static class TaskResult {
        public boolean isLastPage;
        public HashMap<Integer, Integer> idIndexMap;
        public ArrayList<CongressesListUiFragment.CongressesWrapper> datasource;
        public Exception exception;

    }

    /**
     * Holds its own copy of the parameters and context given at creation, so a later getFirstPage
     * with other parameters does not change a task already running.
     */
    private class RetrieveCongressesTask extends AsyncTask<Void, Void, TaskResult> {
        CongressesFragmentParam congressesFragmentParamTask;
        Context context;

        public RetrieveCongressesTask(CongressesFragmentParam congressesFragmentParam, Context context ) {
            super();
            this.context = context;
            this.congressesFragmentParamTask = congressesFragmentParam;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so isInProgress is true from the
            // moment execute is called.
            inProgress = true;
        }

        @Override
        protected TaskResult doInBackground(Void... params) {
            TaskResult taskResult = new TaskResult();

            try {
                // The offline list is read in one go, so it is always marked as the last page and
                // never asks for more.
                if (congressesFragmentParamTask.isOnlyOffline()) {
                    taskResult = readOfflineCongresses(taskResult, context, new AsyncTaskCancelPolling(this));
                    // A cancelled task returns null; AsyncTask then calls onCancelled rather than
                    // onPostExecute, so the null never reaches the merge code.
                    if(isCancelled()) return null;
                    taskResult.isLastPage = true;
                    return taskResult;
                } else {
                    taskResult = readCongressesFromUri(taskResult, context, congressesFragmentParamTask.getUriFilter(), currentPage, ITEMS_PER_PAGE, new AsyncTaskCancelPolling(this));
                    if (isCancelled()) return null;
                    // A page shorter than ITEMS_PER_PAGE ends paging: 7 items mark the last page,
                    // while exactly 10 allow one more request, which may come back empty.
                    if (taskResult.datasource != null && taskResult.datasource.size() < ITEMS_PER_PAGE) {
                        taskResult.isLastPage = true;
                    }
                    return taskResult;
                }
            }
            catch (Exception e) {
                // Errors are stored in the result rather than thrown, so they are handed to the
                // target fragment on the main thread.
                taskResult.exception = e;
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            // Runs on the main thread, the same thread the adapter reads from, so the shared list
            // and map are changed only between adapter reads.
            inProgress = false;
            if(taskResult.exception == null) {
                // The first page takes over the task's list and map; later pages are appended,
                // which matches the offset used for map positions in readCongressesFromUri.
                if (datasource == null) {
                    datasource = taskResult.datasource;
                } else {
                    datasource.addAll(taskResult.datasource);
                }
                if (idIndexMap == null) {
                    idIndexMap = taskResult.idIndexMap;
                } else {
                    idIndexMap.putAll(taskResult.idIndexMap);
                }

                isFirstPageDownloaded = true;
                isLastPage = taskResult.isLastPage;
                currentPage++;


                if (mCallbacks != null)
                    mCallbacks.onCongressesPostExecute();

                // Online results are broadcast with this instance's hash code so that other list
                // fragments can refresh matching rows while this one ignores its own event.
                if (!congressesFragmentParamTask.isOnlyOffline()) {
                    bus.post(new MetadataUpdateEvent(taskResult.datasource, CongressesListTaskFragment.this.hashCode()));
                }
            }
            else {
                // On error the list and paging state stay untouched and only the target fragment
                // is told.
                if( mCallbacks != null ) mCallbacks.onCongressesException(taskResult.exception);
            }
        }
    }

    /**
     * The congressId must be in idIndexMap, because the lookup result is unboxed into an int. A
     * stored congress is marked ready and opened; otherwise the row goes to status 2 and one of
     * three paths is taken: run the stored delta, ask about a newer app, or start a first
     * download.
     */
    public void downloadAndStartCongress(int congressId, final Context context) {
        LAST_CHOSEN_CONGRESS_ID = congressId;
        int index = idIndexMap.get(congressId);
        CongressesListUiFragment.CongressesWrapper congressesWrapper = datasource.get(index);
        final AvailableCongresses currentCongress = congressesWrapper.getAvailableCongresses();

        CurrentCongress chosenCongress = null;

        if (LocalSettings.isCongressDownloaded(context, currentCongress)) {
            try {
                // Any exception while opening the stored congress is swallowed here, leaving the
                // row at status 3.
                congressesWrapper.setStatus(3);
                if (adapter != null) {
                    adapter.notifyItemChanged(index);
                }

                chosenCongress = new CurrentCongress(congressId, currentCongress);
                startMainApp(chosenCongress, context);
            } catch (Exception e) {

            }
        } else {
            bus.post(new StatusUpdateEvent(congressId, 2, 0));
            // A delta version already recorded under this congress name makes RunAfterDownload
            // process it instead of starting a full download.
            if (LocalSettings.getCongressDeltaVersion(context, currentCongress.getName()) != null) {
                new RunAfterDownload(getContext().getApplicationContext()).execute(currentCongress, true);
            }
            else {
                // If the congress needs a newer app than appVer, the dialog is shown and the row
                // goes back to status 1, so no download begins.
                if (currentCongress.getVersion() != null && AppInfo.needNewerAppVersion(context, appVer, currentCongress.getVersion())) {
                    Intent in = new Intent(context, NewAppVerQuestionDialog.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                    bus.post(new StatusUpdateEvent(congressId, 1, 0));

                    //after this point user will be asked whether (s)he wants to download app
                    return;
                }
                //Load for the first time
                startDownloading(currentCongress);
            }
        }
    }

    /**
     * Status 4 is posted first: offline lists drop the row at once and online lists mark it. The
     * method then clears the current congress if it is the one being removed, cleans up b2match
     * and stats data when those parameters are set, and deletes the files or only the settings.
     */
    public void removeCongress(AvailableCongresses congress, Context context){
        bus.post(new StatusUpdateEvent(congress.getId(), 4, 0));
        if( congress.getId() == LocalSettings.readCurrentCongress(context).getCongressId()) {
            LocalSettings.unsetCurrentCongress(context);
        }

        if( congress.getAndP() != null
                && congress.getAndP().containsKey("b2match")
                && congress.getAndP().get("b2match").equals("true") ){
            Map<String,Long> calendarIds = LocalSettings.getB2matchMeetingsCalIds(context, congress.getName());
            // When calendar entries for meetings exist, a dialog given the congress name under
            // "cName" handles them; otherwise the b2match account and its JSON file are deleted
            // directly.
            if( calendarIds != null && calendarIds.size() > 0) {
                Intent in = new Intent(context, DelB2MatchQuestionDialog.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("cName", congress.getName());
                startActivity(in);
            }
            else {
                LocalSettings.deleteB2matchAccount(context, congress.getName(), false);
                B2matchFileAccess.getInstance().deleteFileWithJson(context, congress.getName());
            }
        }

        if( congress.getAndP() != null && congress.getAndP().containsKey("stats")
                && congress.getAndP().get("stats").equals("on")){
            (new RemoveLogsTask(context)).execute(congress.getName());
        }

        // Several congresses can share one database named after the congress, so only this
        // congress's settings are removed and the files are kept; a single user of the database
        // gets a full DeleteCongressAT.
        if(LocalSettings.numOfCongWithTheSameDB(congress.getName(), context) > 1) {
            //In this case we have only to change settings
            //User want to remove one of multiple congress where dbFile is shared...
            LocalSettings.deleteUserConferenceOfParticularCongress(context, congress.getId());
            LocalSettings.remLoadedCongress(context, congress);
            bus.post(new StatusUpdateEvent(congress.getId(), 1, 0));
        }
        else {
            DeleteCongressAT dcat = new DeleteCongressAT(congress, context);
            dcat.execute();
        }
    }

    /**
     * Makes the chosen congress current, subscribes to its Firebase topic (id 57 gives "C4ME57"),
     * opens the agenda activity with its id and dedicated flag, and posts
     * CloseOnStartMainAppEvent. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is
     * not an activity.
     */
    public static void startMainApp(CurrentCongress chosenCongress, Context context) {
        LAST_CHOSEN_CONGRESS_ID = null;
        LocalSettings.setCurrentCongress(context, chosenCongress);
        //for firebase
        String topic = "C4ME" + chosenCongress.getCongressObject().getId();
        Log.i("RunAfterDownload", "Subscribing to topic: " + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        Intent in = new Intent(context, AgendaSherlockFragmentActivity.class);
        in.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,chosenCongress.getCongressId());
        in.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_CUSTOM_KEY,chosenCongress.isDedicated());
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(in);
        BusProvider.getInstance().post(new CloseOnStartMainAppEvent());
    }

    /**
     * Warns when offline but still tries; this fragment serves as both finish and progress
     * listener, so status events flow back through onFinish and onProgressUpdate, and a
     * Delta3Exception resets the row to status 1.
     */
    private void startDownloading(AvailableCongresses currentCongress){
        showInfoOnNoInternet();
        String[] servers = getContext().getResources().getStringArray(R.array.delta3_servers);

        Delta3UpdateDownloader delta3Downloader = new Delta3UpdateDownloader(currentCongress, servers);
        try {
            delta3Downloader.updateCongressToLastVersion(getContext().getApplicationContext(), this, this, null, true);
        } catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
            e.printStackTrace();
            bus.post(new StatusUpdateEvent(currentCongress.getId(), 1, 0));
        }
    }

    /**
     * The snackbar is shown only while an activity is attached and it implements the list's
     * interaction listener, which supplies the view to anchor it to.
     */
    private void showInfoOnNoInternet() {
        FragmentActivity activity = getActivity();
        if( activity != null ){
            if(!HttpConnector.isOnline(getActivity())){
                if(activity instanceof CongressesListUiFragment.OnFragmentInteractionListener) {
                    Snackbar.make(((CongressesListUiFragment.OnFragmentInteractionListener)activity)
                                    .getViewForSnackbar(),
                            R.string.download_no_internet_conn, Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    /**
     * Events for ids not on this list are ignored; progress is copied only for status 2, so other
     * statuses keep the last progress value.
     */
    private void updateCongressStatus(int congressId, StatusUpdateEvent statusUpdateEvent) {
        if (idIndexMap != null && datasource != null) {
            if( idIndexMap.containsKey(congressId) ) {
                int idx = idIndexMap.get(congressId);
                datasource.get(idx).setStatus(statusUpdateEvent.getStatus());

                if( statusUpdateEvent.getStatus() == 2 ) {
                    datasource.get(idx).setProgress(statusUpdateEvent.getProgress());
                }
                if(adapter != null) {
                    adapter.notifyItemChanged(idx);
                }
            }
        }
    }

    /**
     * Removing a row shifts every later row down by one, so positions are rewritten from the
     * removed index on: removing index 2 of 5 moves the items at 3 and 4 to 2 and 3.
     */
    private void removeCongressElement(int congressId) {
        if (idIndexMap != null && datasource != null) {
            if( idIndexMap.containsKey(congressId) ) {
                int idxCongressToRemove = idIndexMap.get(congressId);
                // The int overload of remove deletes by position; the Integer cast on the next
                // line makes the map remove by key.
                datasource.remove(idxCongressToRemove);
                idIndexMap.remove((Integer) congressId);

                for(int i=idxCongressToRemove; i < datasource.size(); i++ ) {
                    idIndexMap.put(datasource.get(i).getCongressId(), i);
                }

                if(adapter != null) {
                    adapter.notifyItemRemoved(idxCongressToRemove);
                    // The target fragment hears about an empty list only when an adapter is set.
                    if(mCallbacks != null && datasource.size() == 0) mCallbacks.onRemovedLastOfflineItem();
                }
            }
        }
    }

    /* DATA LOADING SERVICES */

    private TaskResult readOfflineCongresses(TaskResult taskResult, Context context, CancelPolling cancelPolling) {
        // Loads the stored congresses, tries to refresh them from the server, then inserts each
        // one in date order. The id-to-position map is built only after all inserts, because each
        // insert can shift rows that were placed earlier.
        Log.e("Task", "readOfflineCongresses starts..\nFragment: "+ this.congressesFragmentParam.getLabel() + "\ncontext()=" + context);
        taskResult.datasource = new ArrayList<CongressesListUiFragment.CongressesWrapper>();
        taskResult.idIndexMap = new HashMap<>();
        Hashtable<Integer, AvailableCongresses> offlineCongresses = LocalSettings.readLoadedCongresses(context);

        if(cancelPolling.isCancelled()) return null;

        // Called before the null check below; the method catches every exception, so a null table
        // leaves it without effect.
        tryUpdateCongressesMetadata(offlineCongresses, context);

        if (offlineCongresses != null) {
            for (Integer offlineCongressId : offlineCongresses.keySet()) {
                CongressesListUiFragment.CongressesWrapper cw = new CongressesListUiFragment.CongressesWrapper(offlineCongresses.get(offlineCongressId), 3);
                int newIdx = Collections.binarySearch(taskResult.datasource, cw, newerFirst);
                if (newIdx < 0) {
                    // binarySearch returns minus the insertion point minus one when no equal
                    // element exists; the bitwise complement recovers that point, so -3 becomes 2.
                    newIdx = ~newIdx;
                }
                taskResult.datasource.add(newIdx, cw);
                if(cancelPolling.isCancelled()) return null;
            }
            if (taskResult.datasource != null) {
                for (int i = 0; i < taskResult.datasource.size(); i++) {
                    taskResult.idIndexMap.put(taskResult.datasource.get(i).getCongressId(), i);
                }
            }
        }
        return taskResult;
    }

    /**
     * Requests one page by appending the page index and page size to the filter URI, so page 1
     * ends in "1/10". Each row starts at status 3 if it is already downloaded and at status 1
     * otherwise.
     */
    private TaskResult readCongressesFromUri(TaskResult taskResult, Context context, String uri, int itemsPrevPages, int pageItems, CancelPolling cancelPolling) throws AuthenticationException, JSONException, ParseException {
        Log.e("Task", "readCongressesFromUri starts..\nFragment: "+ this.congressesFragmentParam.getLabel() + "\ncontext()=" + context);
        taskResult.datasource = new ArrayList<CongressesListUiFragment.CongressesWrapper>();
        taskResult.idIndexMap = new HashMap<>();
        String avaJsonFile = AvailableCongressesFetcher.fetchCongressesJson(uri + itemsPrevPages + "/" + pageItems, context);
        if(cancelPolling.isCancelled()) return null;
        ArrayList<AvailableCongresses> availableCongresses = parseCongressesJson(avaJsonFile, context, true);
        if(cancelPolling.isCancelled()) return null;

        boolean downloaded;
        int status;

        if (availableCongresses != null) {
            for (AvailableCongresses ava : availableCongresses) {
                downloaded = LocalSettings.isCongressDownloaded(context, ava);
                status = downloaded ? 3 : 1;
                taskResult.datasource.add(new CongressesListUiFragment.CongressesWrapper(ava, status));
                // Positions are global across pages: the third item of page 2 maps to 2 + 2 * 10 =
                // 22, the index it gets once appended to the merged list.
                taskResult.idIndexMap.put(ava.getId(), taskResult.datasource.size() - 1 + (itemsPrevPages * ITEMS_PER_PAGE));
                if (cancelPolling.isCancelled()) return null;
            }
        }

        return taskResult;
    }

    /**
     * Builds the id list with a comma after every id except the last, so ids 4, 7 and 9 give
     * "4,7,9" in the table's iteration order. Refreshed entries replace the stored ones by id; any
     * error leaves the table as it was read.
     */
    private void tryUpdateCongressesMetadata(Hashtable<Integer, AvailableCongresses> offlineCongresses, Context context) {
        try {
            StringBuilder ids = new StringBuilder();
            int counter = offlineCongresses.keySet().size();

            for (Integer id : offlineCongresses.keySet()) {
                if( --counter > 0 )
                    ids.append(id).append(",");
                else
                    ids.append(id);
            }

            String json = AvailableCongressesFetcher.fetchCongressesJson(CONGRESSES_BY_IDS_URL + ids.toString(), context);
            ArrayList<AvailableCongresses> availableCongresses = parseCongressesJson(json, context, true);
            if (availableCongresses != null) {
                for (AvailableCongresses ava : availableCongresses) {
                    offlineCongresses.put(ava.getId(), ava);
                }
            }
        }
        catch( Exception e ) {
        }
    }

    /**
     * Expects an object with a "tCongresses" array. A missing required field or an unparsable date
     * throws, so one bad entry fails the whole list. The version comes from the first element of
     * "ver" if present; "and_p" pairs of keyV and valV become the parameter map checked in
     * removeCongress.
     */
    private ArrayList<AvailableCongresses> parseCongressesJson(String json, Context context, boolean updateDb) throws JSONException, ParseException {
        ArrayList<AvailableCongresses> list = new ArrayList<AvailableCongresses>();
        // The pattern ends in Z, so dates must carry a numeric offset such as "+0200" after the
        // seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        JSONObject jObj = new JSONObject(json);

        JSONArray jArr = jObj.getJSONArray("tCongresses");

        JSONObject jCon;
        for (int i = 0; i < jArr.length(); i++) {
            jCon = jArr.getJSONObject(i);
            AvailableCongresses ava;
            if(jCon.has("ver") && jCon.getJSONArray("ver").length() > 0){
                ava = new AvailableCongresses(sdf.parse(jCon.getString("startDate")), sdf.parse(jCon.getString("endDate")),
                        jCon.getString("path"), jCon.getInt("id"), jCon.getInt("localId"), jCon.getString("name"),
                        jCon.getString("longname"), jCon.getString("place"), jCon.getJSONArray("ver").getJSONObject(0).getString("version"));
            }
            else {
                ava = new AvailableCongresses (sdf.parse(jCon.getString("startDate")), sdf.parse(jCon.getString("endDate")),
                        jCon.getString("path"), jCon.getInt("id"), jCon.getInt("localId"), jCon.getString("name"),
                        jCon.getString("longname"), jCon.getString("place"));
            }

            ava.setJsonObject(jCon);

            if( jCon.has("and_p") && jCon.getJSONArray("and_p").length() > 0 ) {
                JSONArray andParams = jCon.getJSONArray("and_p");
                HashMap<String, String>  andParamsMap = new HashMap<>(andParams.length());

                for (int paramIdx = 0; paramIdx < andParams.length(); paramIdx++) {
                    JSONObject param = andParams.getJSONObject(paramIdx);
                    andParamsMap.put(param.getString("keyV"), param.getString("valV"));
                }
                ava.setAndP(andParamsMap);
            }

            if ( jCon.has("icon") )
                ava.setIcon(jCon.getString("icon"));

            if ( jCon.has("banner") )
                ava.setBanner(jCon.getString("banner"));

            // With updateDb set, any downloaded congress also has its stored copy replaced by the
            // fresh JSON.
            if( updateDb && LocalSettings.isCongressDownloaded(context, ava) ) // if stored then refresh
                LocalSettings.updateLoadedCongress(context, ava, jCon.toString());

            list.add(ava);
        }

        return list;
    }

    @Subscribe
    public void metadataUpdateEvent(MetadataUpdateEvent event){
        // Ignores events posted by this same instance; other instances' results update only rows
        // this list already holds, matched by id.
        if( event.getReveicerHashCode() != this.hashCode() ) {
            ArrayList<CongressesListUiFragment.CongressesWrapper> congressesMetadataToUpdate = event.getUpdatedCongresses();

            if (idIndexMap == null || datasource == null || datasource.isEmpty() ||
                    congressesMetadataToUpdate == null || congressesMetadataToUpdate.isEmpty()) return;

            Integer index = null;
            for (CongressesListUiFragment.CongressesWrapper cw : congressesMetadataToUpdate) {
                index = idIndexMap.get(cw.getCongressId());
                if (index != null) {
                    datasource.get(index).updateCongressMetadata(cw);

                    if (adapter != null) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    @Subscribe
    public void statusUpdateEvent(StatusUpdateEvent event){
        // The offline list reloads fully when a congress becomes ready, so a new download appears
        // in date order, and drops the row on removal; the online list only changes the row's
        // status.
        if(congressesFragmentParam.isOnlyOffline())  {
            if ( event.getStatus() == 3 )
                getFirstPage(congressesFragmentParam, getContext());
            if(event.getStatus() == 4) {
                removeCongressElement(event.getCongressId());
            }
        }
        else {
            updateCongressStatus(event.getCongressId(), event);
        }
    }

    /* LIFECYCLE METHODS */

    @Override
    public void onAttach(Context context) {
        Log.e("Task", "onAttach starts..");
        super.onAttach(context);
        // This ensures that the target fragment has implemented the callback interface, which the fragment will use to report task progress and results back.
        if(!(getTargetFragment() instanceof TaskCallbacks)) {
            throw new IllegalStateException("Target fragment must implement the TaskCallbacks interface.");
        } else {
            mCallbacks = (TaskCallbacks)getTargetFragment();
        }
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list and any running task through configuration
        // changes, and onAttach links the new target fragment again afterwards.
        setRetainInstance(true);
        appVer = AppInfo.getAppVersion(getContext());
        // Registering in onCreate and unregistering in onDestroy pairs up once per retained life,
        // not once per rotation.
        bus.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a task finishing while detached does not call the old target fragment.
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        if(mRetrieveCongressesTask != null){
            mRetrieveCongressesTask.cancel(true);
        }
    }

    /**
     * Lets the loading methods ask about cancellation without holding the task type; with no task
     * set it reports cancelled, so loading stops.
     */
    public static class AsyncTaskCancelPolling implements CancelPolling {
        AsyncTask asyncTask;

        public AsyncTaskCancelPolling(AsyncTask asyncTask) {
            this.asyncTask = asyncTask;
        }

        @Override
        public boolean isCancelled() {
            if( asyncTask != null )
                return asyncTask.isCancelled();
            return true;
        }
    }

    public interface CancelPolling {
        boolean isCancelled();
    }
}
