package pl.bramevex.myconf.gson.model.b2match;

import java.util.Map;

/**
 * Root of the b2match JSON of one user: {"session_groups": {"<group>": {...}, ...}}.
 */
public class B2MatchResponse {

    private Map<String, SessionGroup> session_groups;

    public Map<String, SessionGroup> getSession_groups() {
        return session_groups;
    }
}
