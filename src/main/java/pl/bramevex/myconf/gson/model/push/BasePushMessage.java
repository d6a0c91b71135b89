package pl.bramevex.myconf.gson.model.push;

/**
 * A push message as received: id, send time, text, title and type (the push action). The natural
 * order puts the newest message first; messages with the same timestamp are ordered by id, and a
 * message with the same timestamp and id counts as the same message.
 */
public class BasePushMessage implements Comparable<BasePushMessage> {

    private String id;
    private Long timestamp;
    private String message;
    private String title;
    private String messageType;

    public BasePushMessage(String id, Long timestamp, String content, String title, String messageType) {
        this.id = id;
        this.timestamp = timestamp;
        this.message = content;
        this.title = title;
        this.messageType = messageType;
    }

    public String getId() {
        return id;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageType() {
        return messageType;
    }

    @Override
    public int compareTo(BasePushMessage another) {
        // Newer first; a missing timestamp sorts as the oldest.
        long mine = timestamp != null ? timestamp : 0L;
        long theirs = another.timestamp != null ? another.timestamp : 0L;
        int byTime = Long.compare(theirs, mine);
        if (byTime != 0) {
            return byTime;
        }
        String myId = id != null ? id : "";
        String theirId = another.id != null ? another.id : "";
        return myId.compareTo(theirId);
    }
}
