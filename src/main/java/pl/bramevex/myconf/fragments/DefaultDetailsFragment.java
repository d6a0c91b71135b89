/*
 * Shows a placeholder screen with an optional text and an optional icon. newInstance puts each
 * value into the argument bundle only when it is given. onCreate copies them back into fields, and
 * onCreateView applies them to the inflated layout, so any value left out keeps the layout's
 * default. The lifecycle callbacks log their names.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.ui.RobotoTextView;

public class DefaultDetailsFragment extends Fragment{
	
	private String displayedText;
	private int iconId;
	
	public static  DefaultDetailsFragment newInstance(String text, int res){
		DefaultDetailsFragment fragment = new DefaultDetailsFragment();
		Bundle args = new Bundle();
		if(text!=null)
			args.putString("displayedText", text);
		// A resource id of zero or below counts as no icon, so the key is left out.
		if(res>0)
			args.putInt("iconId",res);
		
		fragment.setArguments(args);
        return fragment;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("DefaultDetailsFragment", "onCreateView");
		
		View view = inflater.inflate(R.layout.empty_fragment, container, false);
		AnimationManager.setAnimationOnObject(view, 2, 50);
		RobotoTextView tv  = (RobotoTextView) view.findViewById(R.id.empty_fragment_textview);
		ImageView iv = (ImageView) view.findViewById(R.id.empty_fragment_image);
		// Without text, the layout's own text stays in place.
		if(displayedText !=null)
			tv.setText(displayedText);
		// The image view is made visible only when an icon id was supplied.
		if(iconId>0){
			iv.setImageDrawable(getResources().getDrawable(iconId));
			iv.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("DefaultDetailsFragment", "onAttach");
		
	}
	
	@Override
	public void onDetach() {
		Log.i("DefaultDetailsFragment", "onDetach");
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("DefaultDetailsFragment", "onCreate");
		
		Bundle extras = getArguments();
        // An empty or missing bundle leaves displayedText null and iconId 0, which onCreateView
        // treats as nothing to show.
        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("displayedText"))
            	displayedText = extras.getString("displayedText");
            if(extras.containsKey("iconId"))
            	iconId = extras.getInt("iconId");
        }
        
        
	}

}
