package pl.bramevex.myconf.gson.model.b2match;

/**
 * One b2match meeting. begin and end hold the local time in their first 19 characters
 * ("yyyy-MM-dd'T'HH:mm:ss"), followed by 'Z', the time zone id and a space, e.g.
 * "2026-05-25T10:00:00ZEurope/Warsaw ...".
 */
public class Meeting {

    private String id;
    private String begin;
    private String end;
    private String location;
    private String table;
    private String type;
    private Partner partner;

    public String getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getLocation() {
        return location;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    public Partner getPartner() {
        return partner;
    }
}
