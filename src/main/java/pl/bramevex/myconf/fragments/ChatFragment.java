/*
 * Shows a web chat room for a congress, room type and room id in a WebView, then starts the user's
 * session by calling the page's initChatroom script with the nickname and user UUID. newInstance
 * packs these values into the fragment arguments and onCreate reads them back. onCreateView sets
 * up the WebView and its page-load callbacks, and onResume builds the chat address and loads it.
 * From the start of a page load until it finishes, the progress bar replaces the WebView.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import pl.bramevex.myconf.R;

public class ChatFragment extends Fragment {
	private WebView chatView;
	private ProgressBar progressBar;
	private int congressId;
	private String type;
	private int roomId;
	private String nickname;
	private String userUUID;
	private String lang;
	/**
	 * Sent to the page as the autoscroll query value. onResume normally replaces it with half the
	 * screen height in pixels, so a 1920-pixel-tall screen gives 960.
	 */
	private int autoscrollHeightOffset = 300; // by default, show 300px.
	
    /**
     * Use this a factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ChatFragment.
     */
    public static ChatFragment newInstance(String nickname, String uuid, int congressid, String type, int roomid) {
    	// The values travel in the arguments bundle, which the system keeps when it recreates the
    	// fragment, so onCreate can still read them.
    	ChatFragment f = new ChatFragment();
    	Bundle args = new Bundle();
    	
    	args.putString("nickname", nickname);
    	args.putString("uuid", uuid);
    	args.putInt("congressid", congressid);
    	args.putString("type", type);
    	args.putInt("roomid", roomid);
    	
    	f.setArguments(args);
    	
    	return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		// A missing key leaves its field at the Java default: null for the strings and 0 for the
		// ids.
		if( (args != null) && (!args.isEmpty()) ){
			if(args.containsKey("nickname")){
				nickname = args.getString("nickname");
			}

			if(args.containsKey("uuid")){
				userUUID = args.getString("uuid");
			}
			
			if(args.containsKey("congressid")){
				congressId = args.getInt("congressid");
			}
			
			if(args.containsKey("type")){
				type = args.getString("type");
			}
			
			if(args.containsKey("roomid")){
				roomId = args.getInt("roomid");
			}
			
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        final View view = inflater.inflate(R.layout.chat_fragment, container, false);
        
        progressBar = (ProgressBar) view.findViewById(R.id.chat_progress_large);
        chatView = (WebView) view.findViewById(R.id.chat_webview);
    	chatView.getSettings().setJavaScriptEnabled(true);
    	chatView.setWebViewClient(new WebViewClient() {
    	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	    	super.onPageStarted(view, url, favicon);
    	    	
    	    	// Show loader while page loads
    	    	progressBar.setVisibility(View.VISIBLE);
    	    	view.setVisibility(View.GONE);
    	    }
    	    
    	    public void onPageFinished(WebView view, final String url) {
    	    	// Runs after every page load. Each value is escaped so it stays inside its
    	    	// single-quoted literal, and the third argument is always an empty string.
    	    	view.loadUrl("javascript:initChatroom('"+escapeJs(nickname)+"','"+escapeJs(userUUID)+"','" + "" + "');");
    	    	
    	    	// Restore components when page finished loading
    	    	progressBar.setVisibility(View.GONE);
    	    	view.setVisibility(View.VISIBLE);
    	    }
    	});

        return view;
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal
    private static String escapeJs(String s){
    	if(s == null){
    		return null;
    	}
    	return s.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The offset and the language code from the default locale are both read just before the
    	// address is built, so each resume sends the current values.
    	setAutoScrollHeightOffset();
    	final Locale currentLocale = Locale.getDefault();
		lang = currentLocale.getLanguage();
    	chatView.loadUrl("https://chat.event-app.example/chat/openchat/"+
    			congressId+
    			"/"+
    			type+
    			"/"+
    			roomId+
    			"?autoscroll="+autoscrollHeightOffset+
    			"&css=mobile"+
    			"&lang="+lang);
    	
    	chatView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on press and release so that text fields inside the page can take
        // keyboard input. Returning false lets the WebView still handle the touch itself.
        chatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    if (!v.hasFocus()){
	                        v.requestFocus();
	                    }
	                    break;
                }
                return false;
            }
        });
    }
    
    private void setAutoScrollHeightOffset(){
    	try{
			// Any failure, such as having no attached activity, is caught, and the offset keeps
			// its previous value.
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			autoscrollHeightOffset = size.y / 2;
    	}catch(Exception e){
    		// keep the default offset
    	}
    }
    
}
