package pl.bramevex.myconf.gson.model.b2match;

/**
 * One group of b2match sessions: {"sessions": [...]}.
 */
public class SessionGroup {

    private Session[] sessions;

    public Session[] getSessions() {
        return sessions;
    }
}
