package pl.bramevex.myconf.gson.model.b2match;

/**
 * The person the user meets in a b2match meeting: {"name": "...", "organisation": "..."}.
 */
public class Partner {

    private String name;
    private String organisation;

    public String getName() {
        return name;
    }

    public String getOrganisation() {
        return organisation;
    }
}
