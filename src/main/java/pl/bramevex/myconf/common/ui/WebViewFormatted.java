package pl.bramevex.myconf.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;

public class WebViewFormatted extends WebView {

	private static final String HTML_PREFIX = "<html><style type=\"text/css\">@font-face {font-family: MyFont; font-style: bold; src: url(\"file:///android_asset/font/Roboto-Light.ttf\")} body { font-family: MyFont; font-size: medium; text-align: justify; color: black;}</style><body>";
	private static final String HTML_POSTFIX = "</body></html>";
	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";

	public WebViewFormatted(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebViewFormatted(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewFormatted(Context context) {
		super(context);
	}

	/**
	 * Loads the content exactly as given: no font or style wrapper, and links are not turned into
	 * anchors. Always returns true.
	 */
	public boolean setPureHTMLContent(String content) {
		// Fully transparent ARGB colour, so the parent's background shows behind the page.
		setBackgroundColor(0x00000000);
		loadFormattedContent(content);
		setOpenLinksInExternalBrowser();

		return true;
	}

	/**
	 * Set a content string with a web view.
	 * 
	 * @return true if the content was set successfully.
	 */
	public boolean setWellFormattedContent(String content) {
		setBackgroundColor(0x00000000);
		loadFormattedContent(wrapWithHtml(content));
		setOpenLinksInExternalBrowser();

		return true;
	}

	private void loadFormattedContent(String wrappedContent) {
		// A null base URL is passed, and the HTML is always read as UTF-8.
		loadDataWithBaseURL(null, wrappedContent, MIME_TYPE, ENCODING, null);
	}

	/**
	 * Returning true means the web view never navigates by itself. Every clicked link is handed to
	 * whichever external activity handles ACTION_VIEW, and a toast is shown when none exists.
	 */
	private void setOpenLinksInExternalBrowser() {
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(myIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getContext(), getContext().getString(R.string.activity_not_found_exception_msg),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}

				return true;
			}
		});
	}

	/**
	 * Iterate through input string to find links and wrap them with "a" HTML tag.
	 *
	 * @param input input string.
	 * @return HTML formatted string.
	 */
	private String wrapWithAHrefs(String input) {
		// A null message becomes an empty body rather than the text "null".
		if (input == null) {
			return "";
		}

		Pattern pattern = Patterns.WEB_URL;
		Matcher matcher = pattern.matcher(input);

		// Each URL found becomes the visible link text; the href gets "http://" when the match has
		// no scheme.
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String url = matcher.group();
			String href = url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url;
			matcher.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
		}
		matcher.appendTail(sb);
		String result = sb.toString();

		return result;
	}

	/**
	 * Wrap message with HTML tags and "a" HTML tag when link was found.
	 *
	 * @param content message to show in web view.
	 * @return HTML formatted string.
	 */
	private String wrapWithHtml(String content) {
		return HTML_PREFIX + wrapWithAHrefs(content) + HTML_POSTFIX;
	}

}
