/*
 * Shows the about screen with a left title icon, and opens the URL held in the about_cas_url
 * string in a viewer when the logo image is tapped.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import pl.bramevex.myconf.R;

public class AboutView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window win = getWindow();
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        win.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.about);
        win.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.c4me_512);
        ImageView cas_logo = (ImageView) findViewById(R.id.about_cas_logo);
        cas_logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                  intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_cas_url)));
                  startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
