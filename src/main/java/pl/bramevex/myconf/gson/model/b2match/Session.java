package pl.bramevex.myconf.gson.model.b2match;

/**
 * A b2match session with the user's meetings in it: {"title": "...", "meetings": [...]}.
 */
public class Session {

    private String title;
    private Meeting[] meetings;

    public String getTitle() {
        return title;
    }

    public Meeting[] getMeetings() {
        return meetings;
    }
}
