/*
 * Common fragment base class. It resolves the current congress on attach, from a CongressViewer
 * host or else from the "current_congress" preferences matched against the loaded congresses. It
 * keeps a blockDatabase flag for subclasses and gives access to the host's action bar for
 * customization.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SherlockFragmentMy extends Fragment {

	protected CurrentCongress currentCongress = null;
	/**
	 * False by default; only the public setter changes it and subclasses read it.
	 */
	private boolean blockDatabase = false;

	protected boolean isBlockDatabase() {
		return blockDatabase;
	}
	
	/**
	 * Returns null unless the host is a SherlockFragmentActivityMy, which then supplies the bar.
	 */
	protected ActionBar getActionbar() {
		
		ActionBar actionbar = null;
		
		// Also covers a detached fragment, since getActivity() is then null and fails the
		// instanceof test.
		if(!(getActivity() instanceof SherlockFragmentActivityMy))
			return actionbar;
		
		SherlockFragmentActivityMy activity = (SherlockFragmentActivityMy)getActivity();
	    
	    return activity.getActionBarForCustomizationFromFragment();
		
	}

	public void setBlockDatabase(boolean blockDatabase) {
		this.blockDatabase = blockDatabase;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		SharedPreferences shp;
		// Only the first attach resolves the congress; later attaches keep it.
		if (currentCongress == null) {
			if (activity instanceof CongressViewer) {
				currentCongress = ((CongressViewer) activity)
						.getCurrentCongress();
			} else {
				shp = getActivity().getApplicationContext()
						.getSharedPreferences("current_congress",
								Context.MODE_PRIVATE);
				int congressId = -1;
				// Defaults to -1 when the preference is absent.
				if (shp != null)
					congressId = shp.getInt("congressId", -1);

				AvailableCongresses congress = LocalSettings
						.readLoadedCongresses(getActivity()
								.getApplicationContext())
						.get(congressId);
				// A failed lookup leaves currentCongress null rather than holding an empty
				// CurrentCongress.
				if (congress != null) {
					CurrentCongress currentCongress = new CurrentCongress();
					currentCongress.setCongressId(congress.getId());
					currentCongress.setCongressObject(congress);
					this.currentCongress = currentCongress;
				}
			}
		}
	}

}
