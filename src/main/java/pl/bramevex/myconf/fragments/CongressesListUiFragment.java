/*
 * Shows a filterable, paged list of congresses in a RecyclerView while a separate task fragment,
 * found or added under a tag built from containerViewType, fetches the data and owns the
 * datasource and paging flags. onCreate reads the arguments and saved state, onCreateView binds
 * the views and registers on the bus, and onActivityCreated builds the filter buttons, links
 * adapter and task fragment and starts the first page if needed; onDestroyView undoes the adapter
 * link and the bus registration. The task fragment reports back through the TaskCallbacks methods,
 * which switch between progress bar, hint text and list and tell the host activity whether content
 * is empty. Filter clicks, bus RefreshEvents and getCongressesForFilter reload from the first
 * page, and scrolling near the end asks for the next page. The nested adapter, wrapper and popup
 * classes render one congress per row, track its download status and offer start, info, download
 * or remove actions.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.CongressesSeeAll;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.RefreshEvent;
import pl.bramevex.myconf.congressmanager.CongressesFragmentParam;
import pl.bramevex.myconf.congressmanager.CongressesGridViewHolder;
import pl.bramevex.myconf.fragments.dialogs.CongressInfoDialog;

/**
 * A {@link Fragment} subclass.
 * Use the {@link CongressesListUiFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class CongressesListUiFragment extends Fragment implements CongressesListTaskFragment.TaskCallbacks {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the notify helpers check it for null
     * so late callbacks do nothing.
     */
    private OnFragmentInteractionListener mListener;

    private ContentLoadingProgressBar contentProgressBar;
    private TextView contentHintTextView;
    private RecyclerView contentRecyclerView;
    private HorizontalScrollView filtersContainerHSV;
    private LinearLayout filtersContainerLinearLayout;
    private Button seeAllButton;
    /**
     * Filters from the arguments, in the same order as the label buttons added by addFilterLabels,
     * so a button's child index is its filter index.
     */
    private CongressesFragmentParam[] congressesFilters;
    /**
     * Prefixes the task fragment tag, so several list fragments in one activity each get their own
     * task fragment, and is passed back to the host to say which list became empty or non-empty.
     */
    private String containerViewType;
    private CongressesRecyclerViewAdapter adapter;
    /**
     * Holds the datasource, isLastPage, inProgress and isFirstPageDownloaded flags read by this
     * fragment, its scroll listener and the adapter.
     */
    private CongressesListTaskFragment congressesListTaskFragment;

    /**
     * Column count used by selectLayoutManager for any layout type other than the two list types.
     */
    private int GRID_SPAN_COUNT = 2;
    /**
     * How close to the end the last visible position must be before the next page is requested;
     * see the scroll listener for a worked case.
     */
    private int VISIBLE_TRESHODL = 1;

    /**
     * Bus
     */
    private Bus bus = BusProvider.getInstance();

    // static fields
    private static final String CONTAINER_VIEW_TYPE_PARAM = "container_view_type";
    private static final String FILTERS_PARAM = "filters";

    private static final String TAG_TASK_FRAGMENT = "task_fragment";

    /**
     * Saved-state keys, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CURR_FILTER_INDEX = "curr_filter";
    private static final String STATE_CURR_LAYOUT_TYPE = "curr_layout";
    /**
     * Argument keys set only by the four-parameter newInstance; onCreate applies them only when
     * present.
     */
    private static final String LAYOUT_TYPE_PARAM = "layout_type";
    private static final String HIDE_HEADER_PARAM = "hide_header";

    /**
     * Index into congressesFilters and into the children of filtersContainerLinearLayout; survives
     * recreation through saved state.
     */
    private int currentFilterIndex = 0;

    /* Layout types */
    private static final int LAYOUT_TYPE_HORIZONTAL_LIST = 1;
    public static final int LAYOUT_TYPE_VERTICAL_LIST = 2;
    public static final int LAYOUT_TYPE_GRID = 3;
    /**
     * Defaults to a horizontal list; onCreate may replace it first from saved state and then from
     * the arguments, so an argument value wins over a saved one.
     */
    private int currentLayoutType = LAYOUT_TYPE_HORIZONTAL_LIST;

    /**
     * Read by the adapter to choose between list-row and rectangular item layouts.
     */
    private int getCurrentLayoutType () {
        return currentLayoutType;
    }

    /**
     * Only changes the field; the layout manager and item layouts read it when they are built in
     * onActivityCreated and onCreateViewHolder.
     */
    public void setCurrentLayoutType (int type) {
        currentLayoutType = type;
    }

    /**
     * Header variants for onActivityCreated: hide both filters and see-all, hide filters only,
     * hide see-all only, or show everything.
     */
    public static final int HEADER_HIDE_ALL = 1;
    private static final int HEADER_HIDE_FILTERS = 2;
    public static final int HEADER_HIDE_SEEALL = 3;
    private static final int HEADER_SHOW_ALL = 4;

    /* which views to hide */
    private int headerHideVariant = HEADER_SHOW_ALL;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param containerViewType Used as prefix of the task fragment tag.
     * @return A new instance of fragment CongressesListUiFragment.
     */
    public static CongressesListUiFragment newInstance(String containerViewType, CongressesFragmentParam[] filters) {
        // Parameters go into the arguments Bundle so that the framework can recreate the fragment
        // with the same values through the empty constructor.
        CongressesListUiFragment fragment = new CongressesListUiFragment();
        Bundle args = new Bundle();
        args.putString(CONTAINER_VIEW_TYPE_PARAM, containerViewType);
        args.putParcelableArray(FILTERS_PARAM, filters);
        fragment.setArguments(args);
        return fragment;
    }

    public static CongressesListUiFragment newInstance(String containerViewType, CongressesFragmentParam[] filters,
                                                       int layoutType, int hideVariant) {
        // Builds on the two-argument factory and adds the layout and header keys to the same
        // arguments Bundle.
        CongressesListUiFragment fragment = newInstance(containerViewType, filters);
        Bundle args = fragment.getArguments();
        args.putInt(LAYOUT_TYPE_PARAM, layoutType);
        args.putInt(HIDE_HEADER_PARAM, hideVariant);
        fragment.setArguments(args);
        return fragment;
    }


    public CongressesListUiFragment() {
        //required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the arguments are read, so a layout type passed as an argument overrides
        // the saved one.
        if (savedInstanceState != null) {
            currentFilterIndex = savedInstanceState.getInt(STATE_CURR_FILTER_INDEX);
            currentLayoutType = savedInstanceState.getInt(STATE_CURR_LAYOUT_TYPE);
        }

        if (getArguments() != null) {
            containerViewType = getArguments().getString(CONTAINER_VIEW_TYPE_PARAM);
            Parcelable[] tempArray = getArguments().getParcelableArray(FILTERS_PARAM);
            // getParcelableArray returns a Parcelable[] that cannot be cast to the subtype array,
            // so Arrays.copyOf with the target class builds a typed array.
            congressesFilters = Arrays.copyOf(tempArray, tempArray.length, CongressesFragmentParam[].class);
            // Without containsKey, getInt would return 0 for a missing key and overwrite the
            // default; 0 matches no layout constant and would fall to the grid case.
            if (getArguments().containsKey(LAYOUT_TYPE_PARAM))
                currentLayoutType = getArguments().getInt(LAYOUT_TYPE_PARAM);
            if (getArguments().containsKey(HIDE_HEADER_PARAM))
                headerHideVariant = getArguments().getInt(HIDE_HEADER_PARAM);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_congresses, container, false);

        seeAllButton = (Button) rootView.findViewById(R.id.see_all_button);
        filtersContainerHSV = (HorizontalScrollView) rootView.findViewById(R.id.congresses_filters_hsv);
        filtersContainerLinearLayout = (LinearLayout) rootView.findViewById(R.id.congresses_filters);
        contentProgressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.congresses_loading_progressbar);
        contentHintTextView = (TextView) rootView.findViewById(R.id.congresses_hint_text);
        contentRecyclerView = (RecyclerView) rootView.findViewById(R.id.congresses_recyclerview);
        // Keeps the RecyclerView out of nested scrolling with an enclosing scrolling parent.
        contentRecyclerView.setNestedScrollingEnabled(false);

        //register bus
        bus.register(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // what should be hidden? all?
        switch(headerHideVariant) {
            case HEADER_HIDE_ALL:
                seeAllButton.setVisibility(View.GONE);
                filtersContainerHSV.setVisibility(View.GONE);
                break;
            case HEADER_HIDE_FILTERS:
                filtersContainerHSV.setVisibility(View.GONE);
                break;
            case HEADER_HIDE_SEEALL:
                seeAllButton.setVisibility(View.GONE);
                addFilterLabels(congressesFilters, filtersContainerLinearLayout);
                break;
            default:
                addFilterLabels(congressesFilters, filtersContainerLinearLayout);
        }

        // The tag is containerViewType plus "_task_fragment", so a task fragment already in the
        // manager is reused with its data instead of fetching again.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        congressesListTaskFragment = (CongressesListTaskFragment) fm.findFragmentByTag(containerViewType + "_" + TAG_TASK_FRAGMENT);
        if (congressesListTaskFragment == null) {
            congressesListTaskFragment = new CongressesListTaskFragment();
            congressesListTaskFragment.setTargetFragment(this, 0);
            // commitAllowingStateLoss lets the transaction commit even after the activity state
            // has been saved, instead of throwing.
            fm.beginTransaction().add(congressesListTaskFragment, containerViewType + "_" + TAG_TASK_FRAGMENT).commitAllowingStateLoss();
        }

        // The adapter reads data straight from the task fragment; the task fragment gets the
        // adapter and onDestroyView sets it back to null when the views go away.
        adapter = new CongressesRecyclerViewAdapter(congressesListTaskFragment, this);
        congressesListTaskFragment.setAdapter(adapter);

        contentRecyclerView.setAdapter(adapter);

        contentRecyclerView.setLayoutManager( selectLayoutManager(getContext()));

        contentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // No request while the last page is loaded or one is still running, which keeps
                // repeated scroll events from firing duplicate page loads.
                if (!congressesListTaskFragment.isLastPage &&
                        !congressesListTaskFragment.inProgress) {
                    RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = 0;
                    if (mLayoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                    } else if (mLayoutManager instanceof GridLayoutManager) {
                        lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                    }
                    // With 10 items and a threshold of 1, the next page loads once position 9 is
                    // visible; while more pages exist the last item is the progress footer, so
                    // reaching the footer triggers the load.
                    if (mLayoutManager.getItemCount() - VISIBLE_TRESHODL <= lastVisibleItemPosition) {
                        congressesListTaskFragment.getNextPage(getContext());
                    }
                }
            }
        });

        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full filter array to the see-all screen under the same "filters" key
                // used for the arguments.
                Intent intent = new Intent(getContext(), CongressesSeeAll.class);
                intent.putExtra(FILTERS_PARAM, (Parcelable[]) congressesFilters);
                startActivity(intent);
            }
        });

        // After recreation the reused task fragment may already hold data, which is shown
        // directly; if a request is still running only the spinner is shown and the callback later
        // replaces it.
        if (!congressesListTaskFragment.isFirstPageDownloaded) {
            showProgressBar();
            if (!congressesListTaskFragment.isInProgress()) {
                congressesListTaskFragment.getFirstPage(congressesFilters[currentFilterIndex], getContext());
            }
        } else {
            showItems();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the filter index and layout type; the list data lives in the task fragment.
        outState.putInt(STATE_CURR_FILTER_INDEX, currentFilterIndex);
        outState.putInt(STATE_CURR_LAYOUT_TYPE, currentLayoutType);
    }

    /**
     * Both helpers pass containerViewType so the host can tell which list fragment reported.
     */
    private void onEmptyContent() {
        if (mListener != null)
            mListener.onEmptyContent(containerViewType);
    }

    private void onNonEmptyContent() {
        if (mListener != null)
            mListener.onNonEmptyContent(containerViewType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener fails here with a message naming
        // it, instead of later at a callback.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // The task fragment can outlive this view hierarchy, so the adapter tied to the old views
        // is removed and the bus registration made in onCreateView is ended.
        super.onDestroyView();

        //unregister ui fragment from task
        congressesListTaskFragment.setAdapter(null);

        //unregister bus
        bus.unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks arriving after detach find no listener and are ignored by the null checks.
        mListener = null;
    }

    /**
     * Static so the static nested adapter can use it in its image options.
     */
    private static final int placeholderResId = R.drawable.grey_c4me_placeholder;

    /**
     * Index of the clicked button in the container is its filter index; clicking the active filter
     * does nothing, otherwise the activated state moves to the new button and the first page of
     * that filter is loaded.
     */
    private View.OnClickListener filterButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentFilterIndex == filtersContainerLinearLayout.indexOfChild(v))
                return;
            Button filterButton = (Button) v;
            filterButton.setActivated(true);
            filtersContainerLinearLayout.getChildAt(currentFilterIndex).setActivated(false);
            currentFilterIndex = filtersContainerLinearLayout.indexOfChild(filterButton);
            switchFilterList(currentFilterIndex);
        }
    };

    /**
     * Creates label buttons
     * @param params CongressesFragmentParams
     * @param parentView parent for buttons
     */
    private void addFilterLabels (CongressesFragmentParam[] params, LinearLayout parentView) {
        // Makes one borderless button per filter, in array order; the one at currentFilterIndex
        // starts activated, which keeps the restored selection after recreation.
        for (int i = 0; i < params.length; i++) {
            CongressesFragmentParam param = params[i];
            Button labelButton = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
            labelButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            labelButton.setTextAppearance(android.R.style.TextAppearance_Small);
            labelButton.setTextColor(
                    getResources().getColorStateList(R.color.congresses_filters_text_color, null));
            labelButton.setText(param.getLabel());
            // Removes the transformation that would otherwise show button text in capitals, so
            // labels appear as given.
            labelButton.setTransformationMethod(null);
            labelButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (i == currentFilterIndex)
                labelButton.setActivated(true);
            else
                labelButton.setActivated(false);
            labelButton.setOnClickListener(filterButtonClickListener);
            parentView.addView(labelButton);
        }
    }

    /**
     * RecyclerView adapter.
     */
    public static class CongressesRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types: a congress row, or the loading footer shown while more pages remain.
         */
        private final int CONGRESS = 0;
        private final int PROGRESSBAR = 1;

        /**
         * Resetting before loading keeps a recycled view from showing the previous logo, and the
         * placeholder stands in while loading, for an empty URI and on failure; images are cached
         * in memory and on disk.
         */
        DisplayImageOptions displayimageOptions =
                new DisplayImageOptions.Builder()
                        .displayer(new SimpleBitmapDisplayer())
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderResId)
                        .showImageForEmptyUri(placeholderResId)
                        .showImageOnFail(placeholderResId)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .build();

        private CongressesListTaskFragment taskFragment;
        private CongressesListUiFragment congressesListUiFragment;

        CongressesRecyclerViewAdapter(CongressesListTaskFragment fragment,
                                      CongressesListUiFragment uiFragment) {
            taskFragment = fragment;
            congressesListUiFragment = uiFragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == CONGRESS) {
                // The vertical list uses list-row layouts; the horizontal list and the grid both
                // use the rectangular ones.
                View view = congressesListUiFragment.getCurrentLayoutType() ==
                        LAYOUT_TYPE_VERTICAL_LIST ?
                        inflater.inflate(R.layout.congress_list_item, parent, false) :
                        inflater.inflate(R.layout.congress_rect_item, parent, false);
                return new CongressesGridViewHolder(view);
            } else {
                View view = congressesListUiFragment.getCurrentLayoutType() ==
                        LAYOUT_TYPE_VERTICAL_LIST ?
                        inflater.inflate(R.layout.congress_list_progress, parent, false) :
                        inflater.inflate(R.layout.congress_rect_progress, parent, false);
                return new ProgressbarViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer has nothing to bind; only congress rows get data.
            switch (holder.getItemViewType()) {
                case CONGRESS:
                    configureCongressViewHolder((CongressesGridViewHolder) holder, position);
                    break;
                case PROGRESSBAR:
                    /* do nothing */
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Adds one footer row while isLastPage is false: 20 loaded congresses give 21 items,
            // or 20 once the last page is in; no task fragment or no datasource gives 0.
            if (taskFragment != null && taskFragment.datasource != null)
                return taskFragment.datasource.size() + ((!taskFragment.isLastPage) ? 1 : 0);
            else
                return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the data is the footer; with 20 congresses, position 20
            // returns PROGRESSBAR and 0 to 19 return CONGRESS.
            if (position == taskFragment.datasource.size())
                return PROGRESSBAR;
            else
                return CONGRESS;
        }

        private void configureCongressViewHolder(final CongressesGridViewHolder holder, int position) {
            // The wrapper is put on the item view as its tag and read back on click, so a recycled
            // view always starts the congress it was last bound to.
            final CongressesWrapper wrapper = taskFragment.datasource.get(position);
            final AvailableCongresses congresses = wrapper.getAvailableCongresses();
            holder.itemView.setTag(wrapper);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taskFragment.downloadAndStartCongress(((CongressesWrapper) v.getTag()).getCongressId(), v.getContext());
                }
            });

            holder.getName().setText(congresses.getLongname());
            holder.getDateLabel().setText(wrapper.getFormattedDateString());
            holder.getPlace().setText(congresses.getPlace());

            // A null, empty or literal "null" icon value shows the placeholder instead of asking
            // the image loader.
            if (congresses.getIcon() != null &&
                    !congresses.getIcon().isEmpty() &&
                    !"null".equals(congresses.getIcon())) {
                ImageLoader.getInstance().displayImage(congresses.getIcon(), holder.getLogo(), displayimageOptions);
            } else {
                holder.getLogo().setImageResource(R.drawable.grey_c4me_placeholder);
            }

            // CongressesPopup takes its wrapper from this tag when the more button is clicked.
            holder.getMoreButton().setTag(wrapper);
            holder.getMoreButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CongressesPopup((ImageButton) v, taskFragment).show();
                }
            });

            // The switcher's next view is the child not shown; showNext is called only when that
            // child is the wanted one, so after binding the wanted child is shown whatever a
            // recycled view showed before. Statuses outside these four leave the switcher as it
            // was.
            switch(wrapper.getStatus()) {
                case CongressesWrapper.STATUS_AVAILABLE:
                    holder.getStatusSwitcher().setVisibility(View.GONE);
                    break;
                case CongressesWrapper.STATUS_DOWNLOADING:
                    holder.getStatusProgress().setProgress(wrapper.getProgress());
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.congress_status_progressBar)
                        holder.getStatusSwitcher().showNext();
                    break;
                case CongressesWrapper.STATUS_DOWNLOADED:
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon)
                        holder.getStatusSwitcher().showNext();
                    break;
                case CongressesWrapper.STATUS_REMOVING:
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon)
                        holder.getStatusSwitcher().showNext();
                    break;
            }

        }

        /**
         * Holder for the footer row; it carries no views of its own.
         */
        public static class ProgressbarViewHolder extends RecyclerView.ViewHolder {

            public ProgressbarViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Shows progress bar and hides other views
     */
    private void showProgressBar() {
        // This and the two methods below each leave exactly one of progress bar, hint text and
        // list visible.
        contentHintTextView.setVisibility(View.GONE);
        contentRecyclerView.setVisibility(View.GONE);
        contentProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * According to exception hint text is displayed
     */
    private void onCongressesFetchException(String hintText) {
        // A failed fetch keeps earlier items on screen when there are any, and only falls back to
        // the hint text on an empty list.
        if (congressesListTaskFragment.datasource != null &&
                congressesListTaskFragment.datasource.size() > 0) {
            // old result remains
            showItems();
        } else {
            showHintText(hintText);
        }
    }

    private void showHintText(String text) {
        contentHintTextView.setText(text);
        contentProgressBar.setVisibility(View.GONE);
        contentRecyclerView.setVisibility(View.GONE);
        contentHintTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Controls contentProgressBar, contentHintTextView, contentRecyclerView.
     */
    private void showItems() {
        contentHintTextView.setVisibility(View.GONE);
        contentRecyclerView.setVisibility(View.VISIBLE);
        contentProgressBar.setVisibility(View.GONE);
    }

    /**
     * Activity that contains this fragment has
     * to implement these callbacks.
     */
    public interface OnFragmentInteractionListener {
        View getViewForSnackbar();
        /**
         * If datasource has no items this fragment
         * communicates this event to its containing activity.
         */
        void onEmptyContent(String containerViewType);

        /**
         * Fragment use this method to inform
         * containing activity that datasource
         * has items.
         */
        void onNonEmptyContent(String containerViewType);
    }

    /**
     * Vertical and horizontal lists get a LinearLayoutManager with that orientation; every other
     * value, including LAYOUT_TYPE_GRID and 0, gets a grid of GRID_SPAN_COUNT columns.
     */
    private RecyclerView.LayoutManager selectLayoutManager (Context context) {
        switch (currentLayoutType) {
            case LAYOUT_TYPE_VERTICAL_LIST:
                LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context);
                verticalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                return verticalLayoutManager;
            case LAYOUT_TYPE_HORIZONTAL_LIST:
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context);
                horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                return horizontalLayoutManager;
            default:
                return new GridLayoutManager(context, GRID_SPAN_COUNT);
        }
    }

    /**
     *
     * @param index congresses filter index
     */
    private void switchFilterList (int index) {
        // Used after a filter button click; the task fragment reloads from the first page for the
        // filter at that index.
        showProgressBar();
        congressesListTaskFragment.getFirstPage(congressesFilters[index], getContext());
    }

    /**
     * Loads an arbitrary filter from outside without changing currentFilterIndex or the activated
     * button.
     */
    public void getCongressesForFilter (CongressesFragmentParam param) {
        showProgressBar();
        congressesListTaskFragment.getFirstPage(param, getContext());
    }

    /**
     * Callback from fragment that executes task.
     */
    @Override
    public void onCongressesPostExecute() {
        // A non-empty datasource refreshes the adapter, shows the list and tells the host; an
        // empty one shows the no-items hint and tells the host, but only while the fragment still
        // has a context.
        if (congressesListTaskFragment.getDatasource() != null &&
                !congressesListTaskFragment.getDatasource().isEmpty()) {
            adapter.notifyDataSetChanged();
            showItems();
            onNonEmptyContent();
        } else {
            if (getContext() != null) {
                showHintText(getContext().getString(R.string.congresses_no_items));
                onEmptyContent();
            }
        }
    }

    /**
     * Callback from fragment that executes task.
     */
    @Override
    public void onCongressesException(Exception e) {
        // The exception itself is not inspected; the same resource message is used for every
        // failure.
        if (getContext() != null) {
            onCongressesFetchException(getContext().getString(R.string.congresses_problem_text));
        }
    }

    /**
     * Callback from fragment that executes task.
     */
    @Override
    public void onRemovedLastOfflineItem() {
        // Shows the no-items hint and reports empty content without reloading.
        if (getContext() != null) {
            showHintText(getContext().getString(R.string.congresses_no_items));
            onEmptyContent();
        }
    }

    /**
     * Called by the bus while registered, between onCreateView and onDestroyView; reloads the
     * current filter from the first page.
     */
    @Subscribe
    public void refreshFragment (RefreshEvent event) {
        showProgressBar();
        congressesListTaskFragment.getFirstPage(congressesFilters[currentFilterIndex], getContext());
    }


    /**
     * Row model: a congress, its status code, download progress and a cached date-range string
     * rebuilt whenever the congress changes.
     */
    public static class CongressesWrapper {

        int status;
        AvailableCongresses availableCongresses;
        String formattedDateString;
        int progress;

        public static final int STATUS_AVAILABLE = 1;
        public static final int STATUS_DOWNLOADING = 2;
        public static final int STATUS_DOWNLOADED = 3;
        public static final int STATUS_REMOVING = 4;

        /**
         * Static formatters shared by all wrappers; each constructor call sets their time zone to
         * Europe/Warsaw. SimpleDateFormat instances are not thread-safe, so formatting should stay
         * on one thread.
         */
        private static final SimpleDateFormat YEAR_MONTH_DAY
                = new SimpleDateFormat("yyyy MMM d", Locale.getDefault());
        private static final SimpleDateFormat MONTH_DAY
                = new SimpleDateFormat("MMM d", Locale.getDefault());
        private static final SimpleDateFormat DAY
                = new SimpleDateFormat("d", Locale.getDefault());

        public CongressesWrapper (AvailableCongresses availableCongresses, int status) {
            this.availableCongresses = availableCongresses;
            formattedDateString = formatDateString(availableCongresses);
            this.status = status;
            TimeZone warsaw = TimeZone.getTimeZone("Europe/Warsaw");
            YEAR_MONTH_DAY.setTimeZone(warsaw);
            MONTH_DAY.setTimeZone(warsaw);
            DAY.setTimeZone(warsaw);
        }

        /**
         * Takes a copy of the other wrapper's congress and rebuilds the date string; status and
         * progress stay as they were.
         */
        public void updateCongressMetadata(CongressesWrapper wrapper) {
            availableCongresses = AvailableCongresses.getCopy(wrapper.getAvailableCongresses());
            formattedDateString = formatDateString(availableCongresses);
        }

        public AvailableCongresses getAvailableCongresses() {
            return availableCongresses;
        }

        /**
         * Stores the given object as is and rebuilds the date string from it.
         */
        public void setAvailableCongresses(AvailableCongresses availableCongresses) {
            this.availableCongresses = availableCongresses;
            this.formattedDateString = formatDateString(availableCongresses);
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getFormattedDateString() {
            return formattedDateString;
        }

        public int getCongressId() {
            return availableCongresses.getId();
        }

        /**
         * A start in another year uses "yyyy MMM d", otherwise "MMM d"; the end uses "MMM d" when
         * its month differs and only "d" when it matches, and never shows a year.
         */
        private String formatDateString(AvailableCongresses availableCongresses) {
            Date startDate = availableCongresses.getStartDate();
            Date endDate = availableCongresses.getEndDate();
            SimpleDateFormat simpleDateFormat;
            if (!isThisYear(startDate))
                simpleDateFormat = YEAR_MONTH_DAY;
            else
                simpleDateFormat = MONTH_DAY;

            if (getMonth(startDate) != getMonth(endDate))
                return simpleDateFormat.format(startDate) + " - " + MONTH_DAY.format(endDate);
            return simpleDateFormat.format(startDate) + " - " + DAY.format(endDate);
        }

        /**
         * Calendar months are zero-based and use the default time zone, not the formatters' zone.
         */
        private int getMonth (Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.MONTH);
        }

        /**
         * True when the date's year equals the current year on the device calendar.
         */
        private boolean isThisYear (Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        }

    }

    /**
     * Builds the more-button menu for one congress; the wrapper comes from the button tag set in
     * configureCongressViewHolder.
     */
    public static class CongressesPopup {

        ImageButton moreButton;
        CongressesListUiFragment.CongressesWrapper wrapper;
        CongressesListTaskFragment taskFragment;

        public CongressesPopup(ImageButton moreButton,
                                      CongressesListTaskFragment taskFragment) {
            this.moreButton = moreButton;
            this.wrapper = (CongressesListUiFragment.CongressesWrapper) moreButton.getTag();
            this.taskFragment = taskFragment;
        }

        public void show () {
            PopupMenu popupMenu = new PopupMenu(moreButton.getContext(), moreButton);

            addMenuItems(wrapper.getStatus(), popupMenu);
            popupMenu.setOnMenuItemClickListener(new CongressMenuClickListener());

            popupMenu.show();
        }

        /**
         * Available congresses offer info and download, downloaded ones start, info and remove,
         * and downloading or removing ones only info; the fourth argument orders the items.
         */
        private void addMenuItems(int moreButtonType, PopupMenu popupMenu) {
            switch (moreButtonType) {
                case CongressesListUiFragment.CongressesWrapper.STATUS_AVAILABLE:
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.INFO, 0, "Info");
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.DOWNLOAD, 1, "Download & start");
                    break;
                case CongressesListUiFragment.CongressesWrapper.STATUS_DOWNLOADED:
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.START, 0, "Start");
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.INFO, 1, "Info");
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.REMOVE, 2, "Remove");
                    break;
                case CongressesListUiFragment.CongressesWrapper.STATUS_DOWNLOADING:
                case CongressesListUiFragment.CongressesWrapper.STATUS_REMOVING:
                    popupMenu.getMenu().add(Menu.NONE, CongressMenuClickListener.INFO, 0, "Info");
                    break;
                default: break;
            }
        }

        /**
         * Item ids match the constants used in addMenuItems; START and DOWNLOAD both call
         * downloadAndStartCongress, INFO opens a dialog through the task fragment's activity, and
         * unknown ids return false so the click is not consumed.
         */
        class CongressMenuClickListener implements PopupMenu.OnMenuItemClickListener {

            private static final int START = 0;
            private static final int INFO = 1;
            private static final int DOWNLOAD = 2;
            private static final int REMOVE = 3;

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case START:
                    case DOWNLOAD:
                        taskFragment.downloadAndStartCongress(wrapper.getCongressId(), moreButton.getContext());
                        return true;
                    case INFO:
                        CongressInfoDialog.newInstance(wrapper.getAvailableCongresses().getIcon(),
                                wrapper.getAvailableCongresses().getBanner(),
                                wrapper.getAvailableCongresses().getLongname(),
                                wrapper.getFormattedDateString(),
                                wrapper.getAvailableCongresses().getPlace())
                                .show(taskFragment.getActivity().getSupportFragmentManager(), "info_dialog_fragment");
                        return true;
                    case REMOVE:
                        taskFragment.removeCongress(wrapper.availableCongresses, moreButton.getContext());
                        return true;
                    default:
                        return false;
                }
            }

        }
    }
}
