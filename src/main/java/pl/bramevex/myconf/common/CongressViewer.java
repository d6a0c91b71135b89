package pl.bramevex.myconf.common;

import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * An activity that knows which congress it shows. Fragments ask their host through this.
 */
public interface CongressViewer {

	CurrentCongress getCurrentCongress();
}
