package pl.bramevex.myconf.navigationdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.bramevex.myconf.R;

/**
 * Rows of the navigation drawer list. Row 0 is the congress header, row n is item n - 1, which is
 * how the drawer's click listener counts them. The item list is shared with the activity, which
 * sorts it and calls notifyDataSetChanged after changes.
 */
public class NDAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private LayoutInflater inflater;
	private ArrayList<NDItem> items;
	private NDHeader header;
	private Context context;

	public NDAdapter(LayoutInflater inflater, ArrayList<NDItem> navigationDrawer, NDHeader header, Context context) {
		this.inflater = inflater;
		this.items = navigationDrawer;
		this.header = header;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? header : items.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.nd_header, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.nd_header_title);
			ImageView image = (ImageView) convertView.findViewById(R.id.nd_header_image);
			// Without a header (congress not found in its database) the row keeps the app logo.
			title.setText(header != null ? header.getTitle() : "");
			if (header != null && header.getImage() != null) {
				image.setImageDrawable(header.getImage());
			} else {
				image.setImageDrawable(context.getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
			}
			return convertView;
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_menu, parent, false);
		}
		NDItem item = items.get(position - 1);
		TextView title = (TextView) convertView.findViewById(R.id.list_nav_title);
		ImageView image = (ImageView) convertView.findViewById(R.id.list_nav_avatar);
		title.setText(item.getTitle());
		image.setImageResource(item.getImageRes());
		return convertView;
	}
}
