package pl.bramevex.myconf.gson.model.notes;

/**
 * The user's note on one item of the agenda, identified by its type ("session" or "event") and
 * the item's id. The timestamp is the time of the last change of the content. The label (the
 * item's title) is looked up for display and is not stored. The newest note sorts first.
 */
public class Note implements Comparable<Note> {

    private String type;
    private int id;
    private String content;
    private long timestamp;
    private transient String label;

    public Note(String type, int id, String content) {
        this.type = type;
        this.id = id;
        this.content = content;
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int compareTo(Note another) {
        return Long.compare(another.timestamp, this.timestamp);
    }
}
