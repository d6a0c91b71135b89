package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.congress.model.NavigationDrawerProvider;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import pl.bramevex.myconf.navigationdrawer.NDHeader;
import pl.bramevex.myconf.push.PushHistory;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * Inbox of push messages for the current congress. Every row also shows the congress's title and
 * image as the sender.
 */
public class InboxListFragment extends SherlockFragmentActionTab
{
    private List<DetailedPushMessage> messages;
    private NDHeader congressInfo;
    private ListView lv;
    private EfficientAdapter eAdapter;
    private ProgressBar prb;
    private TextView emptyTextView;    
    /**
     * Set to true in the first onActivityCreated once the task has been started or skipped, not
     * when it finishes. It stops later lifecycle passes from loading again.
     */
    private boolean afterAsyncTask = false;

    public InboxListFragment()
    {
                
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.inbox_list, container, false);
        lv = (ListView) v.findViewById(R.id.pnotlist);
        // eAdapter already exists because onCreate runs before onCreateView; results only need
        // notifyDataSetChanged.
        lv.setAdapter(eAdapter);
        // A tapped message opens on its own in this container; Back returns to the list.
        lv.setOnItemClickListener((parent, row, position, id) -> getFragmentManager().beginTransaction()
                .replace(container.getId(), InboxDetailsFragment.newInstance(messages.get(position).getId()))
                .addToBackStack(null).commitAllowingStateLoss());
        prb = (ProgressBar) v.findViewById(R.id.pnot_particular_progress_large);
        emptyTextView = (TextView) v.findViewById(R.id.pnotempty);
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
      	// On a recreated view, visibility is restored from messages already held instead of
      	// reloading. If the task has not returned yet, messages is still null and the empty text
      	// shows until onPostExecute.
      	super.onViewCreated(view, savedInstanceState);
      // if async task has finished and there are messages - show list
		if (afterAsyncTask && messages != null && messages.size() > 0)
		{
			emptyTextView.setVisibility(View.GONE);
			prb.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}
		else if (afterAsyncTask && (messages == null || messages.size() == 0))
		{
			prb.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        eAdapter = new EfficientAdapter(getActivity());
    }

    private class EfficientAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public EfficientAdapter(final Context context)
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of messages in our list.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount()
        {
            if (messages != null)
                return messages.size();
            return 0;
        }

        /**
         * Since the data comes from an array, just returning the index is sufficient to get at the data. If we were using a more complex data structure, we
         * would return whatever object represents one row in the list.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(final int position)
        {
            return position;
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            final ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.inbox_message, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.body = (TextView) convertView.findViewById(R.id.inbox_text);
    
                holder.icon = (ImageView) convertView.findViewById(R.id.inbox_avatar);
                holder.timestamp = (TextView) convertView.findViewById(R.id.inbox_timestamp);
                holder.title = (TextView) convertView.findViewById(R.id.inbox_title);
                holder.who = (TextView) convertView.findViewById(R.id.inbox_screenname);

                // The holder is kept as the row's tag, so a recycled view gets its children back
                // without findViewById.
                convertView.setTag(holder);
            }
            else
            {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            final DetailedPushMessage message = messages.get(position);

            if (message != null)
            {
                if (message.getTimestamp() != null)
                {
                    final Utils.PrettyDate pTimestamp = new Utils.PrettyDate(new Date(message.getTimestamp()));
                    holder.timestamp.setText(pTimestamp.toString());
                }
                else
                    holder.timestamp.setText("");

                // A null or empty title falls back to the generic "from organiser" string.
                holder.title.setText(message.getTitle() != null && message.getTitle().length() > 0 ? message.getTitle() : parent.getContext().getString(
                        R.string.inbox_message_from_organiser));

                if (message.getMessage() != null && !message.getMessage().isEmpty())
                {
                    holder.body.setText(message.getMessage());
                    holder.body.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.body.setText("");
                    holder.body.setVisibility(View.GONE);
                }
            }

            // Sender name and icon come from the congress header loaded with the messages. A
            // missing image falls back to the bundled logo.
            if (congressInfo != null)
            {
                if (congressInfo.getTitle() != null && congressInfo.getTitle().length() > 0)
                {
                    holder.who.setText(congressInfo.getTitle());
                }

                if (congressInfo.getImage() != null)
                {
                    holder.icon.setImageDrawable(congressInfo.getImage());
                }
                else
                    holder.icon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
            }

            return convertView;
        }
    }

    private class GetInboxAsyncTask extends AsyncTask<Void, Void, List<DetailedPushMessage>>
    {
    	
        @Override
        protected void onPreExecute()
        {
            emptyTextView.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            prb.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DetailedPushMessage> doInBackground(final Void... params)
        {
            // A detached fragment returns null here, so onPostExecute shows the empty text.
            final FragmentActivity activity = getActivity();
            if (activity == null)
            	return null;
  
            final int congressId = currentCongress.getCongressId();
            final int localId = currentCongress.getCongressObject().getLocalId();
            
			// The read lock for this congress name covers opening the database, reading the header
			// and messages, and closing it.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton
					.getInstance(
							currentCongress.getCongressObject().getName())
					.readLock();
			readLock.lock();
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(activity,
					currentCongress.getCongressObject().getName());
			SQLiteDatabase sqliteDatabase = dbHelper.openDatabase();

			// getting congress model
			congressInfo = NavigationDrawerProvider.getCongressModel(activity,
					localId, sqliteDatabase);
			// Both fields are written on the worker thread and read by the adapter on the UI
			// thread only after onPostExecute.
			messages = PushHistory.INSTANCE.getMessages(activity, congressId);
			
			dbHelper.closeDatabase();
			readLock.unlock();
			return messages;
        }

        @Override
        protected void onPostExecute(final List<DetailedPushMessage> dbMessages)
        {
            // The same list was already stored in doInBackground; this assignment keeps the field
            // equal to the task's result.
            messages = dbMessages;
            // prepare adapter and fill it with model data
			if (messages != null && messages.size() != 0)
			{
				eAdapter.notifyDataSetChanged();
				emptyTextView.setVisibility(View.GONE);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}
			else { // else print empty text
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.VISIBLE);
			}
            
        }
    }

    static class ViewHolder
    {
        TextView title;
        TextView who;

        TextView timestamp;
        TextView body;
        ImageView icon;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs the load at most once per fragment instance; later calls only keep the flag set.
        if (!afterAsyncTask && !isBlockDatabase())
        	new GetInboxAsyncTask().execute();
        afterAsyncTask = true;
    }
	
}
