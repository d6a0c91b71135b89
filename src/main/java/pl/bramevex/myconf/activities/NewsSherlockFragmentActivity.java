/*
 * Shows the news screen. On creation it reuses the NewsFragment retained under the tag "retained",
 * or creates one and attaches it to the tab content container. It also fills a right-hand drawer
 * list with one checkbox per Twitter source. setupRightDrawer hands that list its data. Each
 * checkbox click enables or disables its source through CustomTwitterProvider, then asks the
 * fragment to filter or refresh. Back first closes whichever drawer is open; otherwise it opens
 * the agenda screen for the current congress and finishes this one. switchFragment and
 * setDefaultDetailsFragment replace fragments through the same support fragment manager,
 * committing at once.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.NewsFragment;
import pl.bramevex.myconf.gson.model.twitter.TwitterMetadata;
import pl.bramevex.myconf.gson.model.twitter.TwitterType;
import pl.bramevex.myconf.news.CustomTwitterProvider;

public class NewsSherlockFragmentActivity extends SherlockFragmentActivityMy
        implements FragmentSwitcher {

    public ActionBar actionBar;

    public int pos = 0;

    /**
     * Data behind the right-drawer adapter. It stays null until setupRightDrawer receives a
     * non-null list, and getCount reports 0 until then.
     */
    private List<TwitterMetadata> sources;
    /**
     * Found or created in onCreate. Checkbox clicks call into it, and the null checks there guard
     * its use.
     */
    private NewsFragment listFragment;

    private ListView rdListView;
    private RelativeLayout rlRightDrawer;

    private EfficientAdapter fAdapter;

    /**
     * Returns the navigation drawer held by the base class, so onKeyDown can test and close it
     * like the right drawer.
     */
    public RelativeLayout getLeftDrawerLayout() {
        return mDrawerMenu;
    }

    public RelativeLayout getRightDrawerLayout() {
        return rlRightDrawer;
    }

    public DrawerLayout getMainDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * A null list is ignored and the rows already shown stay. The list is kept by reference, and
     * notifyDataSetChanged makes the drawer list rebind its rows from it.
     */
    public void setupRightDrawer(List<TwitterMetadata> sources) {
        if (sources == null)
            return;
        this.sources = sources;
        fAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This local shadows the pos field, which is left unchanged; only the bundle receives the
        // selected navigation index, under "pos".
        int pos = getSupportActionBar().getSelectedNavigationIndex();
        outState.putInt("pos", pos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_fragment_activity);

        // Left Menu Setup.
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // Retain Fragment GET.
        listFragment = (NewsFragment) fm.findFragmentByTag("retained");

        // If not retained (or first time running), we need to create it.
        if (listFragment == null) {
            listFragment = new NewsFragment();

            // A retained instance survives configuration changes, so the findFragmentByTag lookup
            // above returns it on the next onCreate instead of building a new fragment.
            listFragment.setRetainInstance(true);

            fm.beginTransaction().replace(android.R.id.tabcontent, listFragment,
                    "retained").commitAllowingStateLoss();
            // Runs the commit immediately, so the fragment is attached before onCreate returns
            // rather than on a later pass of the main loop.
            fm.executePendingTransactions();
        }

        rlRightDrawer = (RelativeLayout) findViewById(R.id.drawer_menu_right);
        rdListView = (ListView) findViewById(R.id.right_drawer);
        // The adapter reads the sources field lazily, so it can be attached now while the list is
        // still null, showing zero rows.
        fAdapter = new EfficientAdapter(getApplicationContext());
        rdListView.setAdapter(fAdapter);

        // mNM is used when the user switches congress, to cancel all notifications; visible is
        // cleared again in onPause.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back click.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            DrawerLayout ml = getMainDrawerLayout();
            RelativeLayout lD = getLeftDrawerLayout();
            RelativeLayout rD = getRightDrawerLayout();

            // The left drawer is checked first, so if both drawers are open only the left one
            // closes on this press, and the key is consumed.
            if ((ml != null) && (lD != null & ml.isDrawerOpen(lD))) {
                ml.closeDrawer(lD);
                return true;
            } else if ((ml != null) && (rD != null & ml.isDrawerOpen(rD))) {
                ml.closeDrawer(rD);
                return true;
            } else {

                // With no drawer open, back goes to the agenda screen for the current congress
                // with no animation and finishes this activity. Control still continues to
                // super.onKeyDown below.
                Intent intent = new Intent(getApplicationContext(),
                        AgendaSherlockFragmentActivity.class);
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }

        // Reached for every key other than back, and for back when no drawer was open.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        visible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();

        // Checking congresses type here. If congress is not dedicated (not a custom) we show all congresses in a menu.
        if (!getCurrentCongress().isDedicated())
            menuInflater.inflate(R.menu.main_app_menu, menu);
        else
            menuInflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(),
                        getString(R.string.update_checking_updates),
                        Toast.LENGTH_SHORT).show();

                goGetUpdate();
                break;
            case R.id.menuSettings:
                Intent intent = new Intent(getApplicationContext(),
                        Preferences.class);

                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent);
                break;
            case R.id.menuRateApp:
                try {
                    // If no app can open the store link, the exception is printed and the tap has
                    // no other effect.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menuAbout:
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;
            case R.id.menuCongressInfo:
                startActivity(new Intent(getApplicationContext(), CongressDescriptionListView.class).putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId()));
                break;
            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(),
                        CongressManager.class));
                // Switching congress marks this screen as finished, clears every notification from
                // mNM, then closes after starting the congress manager.
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            case R.id.menuLicences:
                // Opens the library licence list with a light toolbar style, passing the fields of
                // R.string to the builder.
                new LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(R.string.class.getFields())
                        .start(this);
                break;
            // Home closes the right drawer when both views exist. Either branch leaves the switch,
            // so home also reaches the base class below.
            case android.R.id.home:
                if ((mDrawerLayout != null) && (rlRightDrawer != null))
                    mDrawerLayout.closeDrawer(rlRightDrawer);
                else
                    break;

        }

        // Every item, including the ones handled above, is passed on to the base class, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the fragment in the given container.
     *
     * @param containerId Resource id of container to display fragment.
     * @param fragment    Desired fragment to display.
     */
    @Override
    public void switchFragment(int containerId, Fragment fragment,
                               Integer transition, String addToBBName) {
        // A null transition or back-stack name skips that step. With a name, back pops this
        // replacement; without one, it cannot be undone by back.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(containerId, fragment);

        if (transition != null)
            transaction.setTransition(transition);
        if (addToBBName != null)
            transaction.addToBackStack(addToBBName);

        // Committing while allowing state loss lets a switch run even after onSaveInstanceState.
        // executePendingTransactions then applies it before the method returns.
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Displays the fragment in the given container if that container exists in the current layout.
     *
     * @param containerId Resource id of container to display fragment.
     * @param fragment    Desired fragment to display.
     */
    @Override
    public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // findViewById returns null when the current layout has no such container; the transaction
        // is then never committed and nothing changes.
        FrameLayout v = (FrameLayout) findViewById(containerId);
        if (v != null) {
            transaction.replace(containerId, fragment);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * One listener instance is shared by every row. It works only from the checkbox's own text and
     * checked state, not from the row position.
     */
    private View.OnClickListener onCheckBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Filter settings are stored per congress, keyed by its local id.
            int congressId = getCurrentCongress().getCongressObject().getLocalId();
            CheckBox cb = (CheckBox) view;
            String name = cb.getText().toString();
            boolean isChecked = cb.isChecked();

            // The first character marks the source type: '@' for a channel, otherwise a tag.
            TwitterType type = name.substring(0, 1).equals("@") ? TwitterType.CHANNEL : TwitterType.TAG;
            // Drops the prefix that getView added: "@news" becomes CHANNEL "news" and "#news"
            // becomes TAG "news".
            name = name.substring(1);

            // Unchecking only needs the shown results filtered. Checking calls refreshResults, so
            // the newly enabled source's entries are brought in.
            if (!isChecked) {
                // Disabling filter.
                CustomTwitterProvider.getInstance().setDisabled(getApplicationContext(), congressId, name, type);

                if (listFragment != null)
                    listFragment.filterResults();
            } else {
                // Enabling filter.
                CustomTwitterProvider.getInstance().setEnabled(getApplicationContext(), congressId, name, type);

                if (listFragment != null)
                    listFragment.refreshResults();
            }
        }
    };

    /**
     * Binds each TwitterMetadata in sources to a checkbox row in the right drawer. Item ids are
     * simply list positions.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            if (sources != null)
                return sources.size();
            else
                return 0;
        }

        /**
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return sources.get(position);
        }

        /**
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.social_filter_item, parent, false);

                // Creates a ViewHolder and stores a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.social_filter_checkbox);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the CheckBox.
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows are fully rebound here: text, checked state and listener, so a reused
            // view never shows a previous source's state.
            TwitterMetadata source = sources.get(position);

            StringBuilder sb = new StringBuilder();
            // The prefix encodes the type for the click handler: a CHANNEL named "android" shows
            // "@android", any other type shows "#android".
            if (source.getType() == TwitterType.CHANNEL)
                sb.append("@");
            else
                sb.append("#");
            sb.append(source.getName());
            holder.checkBox.setText(sb.toString());
            holder.checkBox.setChecked(source.isEnabled());

            holder.checkBox.setOnClickListener(onCheckBoxClick);

            return convertView;
        }

        class ViewHolder {
            CheckBox checkBox;
        }


    }

}
