package pl.bramevex.myconf.streaming.model;

import java.util.ArrayList;

/**
 * A group of live streams: id 0 holds the streams of sessions, id 1 those of events. The stream
 * list is null until set and is kept by reference.
 */
public class AgendaItemModel {
    private int agendaItemId;
    private String agendaItemName;
    private ArrayList<StreamInfo> streams;

    public AgendaItemModel(int agendaItemId, String agendaItemName) {
        this.agendaItemId = agendaItemId;
        this.agendaItemName = agendaItemName;
    }

    public int getAgendaItemId() {
        return agendaItemId;
    }

    public String getAgendaItemName() {
        return agendaItemName;
    }

    public ArrayList<StreamInfo> getStreams() {
        return streams;
    }

    public void setStreams(ArrayList<StreamInfo> streams) {
        this.streams = streams;
    }
}
