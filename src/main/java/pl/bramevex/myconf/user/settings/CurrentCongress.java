/*
 * Serializable holder for the active congress: its numeric id, the matching AvailableCongresses
 * object, a dedicated flag and a flag for the download statistics job.
 * LocalSettings.setCurrentCongress persists only the id and the two flags.
 * LocalSettings.readCurrentCongress rebuilds the object by looking the saved id up among the
 * loaded congresses.
 */
package pl.bramevex.myconf.user.settings;

import java.io.Serializable;

import pl.bramevex.myconf.congresses.AvailableCongresses;

/**
 * Represents currently active Congress and its basic settings.
 *
 */

public class CurrentCongress implements Serializable {

    /**
     * The no-argument constructor leaves this at 0; LocalSettings.readCurrentCongress sets it to
     * -1 when no id was ever saved.
     */
    private int congressId;

    /**
     * Not written to preferences; when reading, it is resolved from the loaded congresses by
     * congressId.
     */
    private AvailableCongresses congressObject;

    private boolean isDedicated;

    /**
     * Starts false here, but readCurrentCongress sets it to true when the stored preference is
     * absent.
     */
    private boolean isDownloadStatsJobScheduled = false;

    public CurrentCongress() {}

    public CurrentCongress(int congressId, AvailableCongresses congressObject) {
        this.congressId = congressId;
        this.congressObject = congressObject;
    }

    public CurrentCongress(int congressId, AvailableCongresses congressObject, boolean isDedicated) {
        this.congressId = congressId;
        this.congressObject = congressObject;
        this.isDedicated = isDedicated;
    }

    /**
     * @return Id of the congress, or -1 if none is stored.
     */
    public int getCongressId() {
        return congressId;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public AvailableCongresses getCongressObject() {
        return congressObject;
    }

    public void setCongressObject(AvailableCongresses congressObject) {
        this.congressObject = congressObject;
    }

    /**
     * @return true if 'dedicated', false otherwise.
     */
    public boolean isDedicated() {
        return isDedicated;
    }

    public void setDedicated(boolean isDedicated) {
        this.isDedicated = isDedicated;
    }

    public boolean isDownloadStatsJobScheduled() {
        return isDownloadStatsJobScheduled;
    }

    public void setDownloadStatsJobScheduled(boolean isDownloadStatsJobScheduled) {
        this.isDownloadStatsJobScheduled = isDownloadStatsJobScheduled;
    }
}
