/*
 * Dialog base class that resolves the congress once, on attach. A host implementing CongressViewer
 * supplies it directly. Otherwise the congressId stored in the "current_congress" preferences
 * (default -1) is looked up among the loaded congresses. A failed lookup leaves currentCongress
 * null for subclasses.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SherlockDialogFragmentMy extends DialogFragment {

	protected CurrentCongress currentCongress = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SharedPreferences shp;
		// Skipped when already set, so a fragment attached again keeps its earlier congress.
		if(currentCongress == null) {
			if(activity instanceof CongressViewer) {
				currentCongress =
						((CongressViewer)activity).getCurrentCongress();
			} else {
				shp = getActivity().getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
				// -1 stands for no stored congress and goes to the lookup as it is.
				int congressId = -1;
				if(shp != null)
					congressId = shp.getInt("congressId", -1);
				
				AvailableCongresses congress = LocalSettings.readLoadedCongresses(getActivity().getApplicationContext()).get(congressId);
				// Without a matching congress, currentCongress remains null.
				if(congress != null) {
					CurrentCongress currentCongress = new CurrentCongress();
					currentCongress.setCongressId(congress.getId());
					currentCongress.setCongressObject(congress);
					this.currentCongress = currentCongress;
				}
			}
		}
	}
}
