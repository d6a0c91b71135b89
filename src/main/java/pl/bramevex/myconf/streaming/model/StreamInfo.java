/*
 * Holds one stream listing: its URL, how and in what format it is opened, the session or event it
 * belongs to, and that item's times, track, place and people. Each constructor fills a different
 * subset of fields, and the rest stay null, or 0 for the id. StreamingActivityProvider builds
 * these from database rows, and PlayerResolver reads the URL and type to create a player.
 * CompSessionName orders instances with a collator for the default locale.
 */
package pl.bramevex.myconf.streaming.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.streaming.StreamBehaviour;
import pl.bramevex.myconf.streaming.StreamType;

public class StreamInfo {
    private String streamUrl;
    private StreamBehaviour streamBehaviour;
    private StreamType streamType;
    /**
     * Holds a session id or an event id, depending on which provider query built the object. The
     * provider uses it to look up chairs or speakers.
     */
    private int streamItemId;
    private String streamItemName;
    /**
     * Times are kept as the strings read from the database. They come from the local columns or
     * the UTC columns, as the caller chose.
     */
    private String startTime;
    private String endTime;
    private String track;
    private List<PersonModel> streamPersons;
    /**
     * Only the ten-argument constructor sets place. Every other constructor leaves it null.
     */
    private String place;

    public StreamInfo(String streamUrl, StreamBehaviour streamBehaviour, StreamType streamType, int streamItemId, String streamItemName, String startTime, String endTime, String track, List<PersonModel> streamPersons) {
        this.streamUrl = streamUrl;
        this.streamBehaviour = streamBehaviour;
        this.streamType = streamType;
        this.streamItemId = streamItemId;
        this.streamItemName = streamItemName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.track = track;
        this.streamPersons = streamPersons;
    }
    public StreamInfo(String streamUrl, StreamBehaviour streamBehaviour, StreamType streamType, int streamItemId, String streamItemName, String startTime, String endTime, String track, List<PersonModel> streamPersons, String place) {
        this.streamUrl = streamUrl;
        this.streamBehaviour = streamBehaviour;
        this.streamType = streamType;
        this.streamItemId = streamItemId;
        this.streamItemName = streamItemName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.track = track;
        this.streamPersons = streamPersons;
        this.place = place;
    }

    /**
     * Leaves track, persons and place null.
     */
    public StreamInfo(String streamUrl, StreamBehaviour streamBehaviour, StreamType streamType, int streamItemId, String streamItemName, String startTime, String endTime) {
        this.streamUrl = streamUrl;
        this.streamBehaviour = streamBehaviour;
        this.streamType = streamType;
        this.streamItemId = streamItemId;
        this.streamItemName = streamItemName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Only URL, behaviour and type are set here. The item id stays 0 and every other field stays
     * null.
     */
    public StreamInfo(String streamUrl, StreamBehaviour streamBehaviour, StreamType streamType) {
        this.streamUrl = streamUrl;
        this.streamBehaviour = streamBehaviour;
        this.streamType = streamType;
    }

    public StreamInfo(String streamUrl, StreamBehaviour streamBehaviour, StreamType streamType, int streamItemId) {
        this.streamUrl = streamUrl;
        this.streamBehaviour = streamBehaviour;
        this.streamType = streamType;
        this.streamItemId = streamItemId;
    }
    /**
     * Copies only URL, behaviour, type, item id and name. The copy's times, track, persons and
     * place stay null.
     */
    public StreamInfo(StreamInfo other) {
        this.streamUrl = other.streamUrl;
        this.streamBehaviour = other.streamBehaviour;
        this.streamType = other.streamType;
        this.streamItemId = other.streamItemId;
        this.streamItemName = other.streamItemName;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public StreamBehaviour getStreamBehaviour() {
        return streamBehaviour;
    }

    public void setStreamBehaviour(StreamBehaviour streamBehaviour) {
        this.streamBehaviour = streamBehaviour;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public int getStreamItemId() {
        return streamItemId;
    }

    public void setStreamItemId(int streamItemId) {
        this.streamItemId = streamItemId;
    }

    public String getStreamItemName() {
        return streamItemName;
    }

    public void setStreamItemName(String streamItemName) {
        this.streamItemName = streamItemName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    /**
     * Returns the stored list reference itself, so a caller who changes the list changes this
     * object's data too.
     */
    public List<PersonModel> getStreamPersons() {
        return streamPersons;
    }

    public void setStreamPersons(List<PersonModel> streamPersons) {
        this.streamPersons = streamPersons;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * Shows only URL, behaviour and type, with the URL labelled streamLink. Item, times, track and
     * people do not appear.
     */
    @Override
    public String toString() {
        return "StreamInfo{" +
                "streamLink='" + streamUrl + '\'' +
                ", behaviour='" + streamBehaviour + '\'' +
                ", streamType=" + streamType +
                '}';
    }

    /**
     * Orders by stream URL, not by item name, using locale-aware collation rather than plain
     * string order.
     */
    public static class CompSessionName implements Comparator<StreamInfo> {
        private Collator collator;

        {
            // The instance initializer gives each comparator its own collator, bound to the
            // default locale at the moment the comparator is created.
            collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(StreamInfo streamInfo1, StreamInfo streamInfo2) {
            return collator.compare(streamInfo1.getStreamUrl(), streamInfo2.getStreamUrl());
        }
    }
}
