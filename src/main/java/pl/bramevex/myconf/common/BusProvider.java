package pl.bramevex.myconf.common;

import com.squareup.otto.Bus;

/**
 * Holds the one Otto bus of the app. Events are posted and received on the main thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	private BusProvider() {

	}

	public static Bus getInstance() {
		return BUS;
	}
}
