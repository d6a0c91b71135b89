package pl.bramevex.myconf.priv;

import pl.bramevex.myconf.congresses.AvailableCongresses;

/**
 * Result of a keyword lookup (PrivateEventManager.findByKeyword).
 */
public interface OnPrivCongressDownload {

	/**
	 * The server accepted the keyword for the congress asked for.
	 */
	void congressDownloadedSuccessfully(AvailableCongresses congressToDownload, String keyword);

	/**
	 * The keyword is not accepted: unknown, of another congress, or the answer failed its check.
	 */
	void congressDownloadFailed(String keyword);

	/**
	 * No server could be reached.
	 */
	void congressDownloadNoInternet();
}
