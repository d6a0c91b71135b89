/*
 * Shows a congress summary dialog with banner, logo, title, date and place. newInstance stores the
 * five strings as arguments, and onCreate copies them into fields. onCreateView fills the layout
 * from those fields and loads the two images asynchronously through Universal Image Loader.
 * onCreateDialog removes the window title, so only the inflated layout is shown.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import pl.bramevex.myconf.R;

public class CongressInfoDialog extends DialogFragment {

    private static final String BANNER_PARAM = "BANNER_PARAM";
    private static final String ICON_PARAM = "ICON_PARAM";
    private static final String TITLE_PARAM = "TITLE_PARAM";
    private static final String DATE_PARAM = "DATE_PARAM";
    private static final String PLACE_PARAM = "PLACE_PARAM";

    private String iconUrl;
    private String bannerUrl;
    private String title;
    private String date;
    private String place;

    /**
     * Banner options: the view is cleared before each load, and the placeholder is shown while
     * loading, for an empty URI and on failure. Results are cached in memory and on disk.
     */
    private DisplayImageOptions displaybannerOptions = new DisplayImageOptions.Builder()
            .displayer(new SimpleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .showImageOnLoading(placeholderBannerResId) // resource or drawable
            .showImageForEmptyUri(placeholderBannerResId) // resource or drawable
            .showImageOnFail(placeholderBannerResId) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Static, so it is already set when the instance initializers above read it, even though it is
     * declared after them.
     */
    private static final int placeholderBannerResId = R.drawable.drawer_bg;

    /**
     * Same options as the banner, but with the grey logo placeholder.
     */
    private DisplayImageOptions displayLogoOptions = new DisplayImageOptions.Builder()
            .displayer(new SimpleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .showImageOnLoading(placeholderLogoResId) // resource or drawable
            .showImageForEmptyUri(placeholderLogoResId) // resource or drawable
            .showImageOnFail(placeholderLogoResId) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    private static final int placeholderLogoResId = R.drawable.grey_c4me_placeholder;
    

    public static CongressInfoDialog newInstance(String icon, String banner, String title, String date, String place) {
    	CongressInfoDialog frag = new CongressInfoDialog();
        Bundle args = new Bundle();
        args.putString(ICON_PARAM, icon);
        args.putString(BANNER_PARAM, banner);
        args.putString(TITLE_PARAM, title);
        args.putString(DATE_PARAM, date);
        args.putString(PLACE_PARAM, place);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and onCreateView falls back to placeholders
        // and the layout's own text.
        if (getArguments() != null) {
            iconUrl = getArguments().getString(ICON_PARAM);    
            bannerUrl = getArguments().getString(BANNER_PARAM);  
            title = getArguments().getString(TITLE_PARAM);  
            date = getArguments().getString(DATE_PARAM);  
            place = getArguments().getString(PLACE_PARAM);     
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.congress_info_dialog, container);
        ImageView banner = (ImageView) root.findViewById(R.id.congress_banner_image);
        // A missing, empty or literal "null" URL skips the loader and sets the banner drawable
        // directly. For example, bannerUrl "null" shows drawer_bg with no network request.
        if(bannerUrl == null || bannerUrl.isEmpty() || "null".equals(bannerUrl)) {
        	banner.setImageResource(R.drawable.drawer_bg);
        } else {
        	ImageLoader.getInstance().displayImage(bannerUrl, banner, displaybannerOptions);
        }
                
        ImageView logo = (ImageView) root.findViewById(R.id.congress_logo_image);
        // Same check as for the banner, falling back to the logo placeholder.
        if(iconUrl == null || iconUrl.isEmpty() || "null".equals(iconUrl)) {
        	logo.setImageResource(placeholderLogoResId);
        } else {
        	ImageLoader.getInstance().displayImage(iconUrl, logo, displayLogoOptions);        	
        }
        
        TextView titleView = (TextView) root.findViewById(R.id.congress_title);
        // A null value keeps whatever text the layout defines; the date and place views below
        // follow the same rule.
        if(title != null) {
        	titleView.setText(title);
        }
        
        TextView dateView = (TextView) root.findViewById(R.id.date_text);
        if(date != null) {
        	dateView.setText(date);
        }       
        
        TextView placeView = (TextView) root.findViewById(R.id.place_text);
        if(place != null) {
        	placeView.setText(place);
        }       
       
		return root;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Requested before the dialog is returned, so no title bar takes space above the layout.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
