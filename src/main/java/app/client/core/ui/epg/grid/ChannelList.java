/*
 * Keeps the guide grid's rows as two parallel lists; add appends a channel and its schedule
 * together, so one index names the same row in get and getProgrammes.
 */
package app.client.core.ui.epg.grid;

import app.client.core.ui.epg.grid.model.Channel;
import app.client.core.ui.epg.grid.model.Programme;

import java.util.ArrayList;
import java.util.List;

/** The guide grid's rows: each channel with its programmes in start order. */
public class ChannelList {
    private final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Both lists stay the same length because add is their only writer.
     */
    private final ArrayList<List<Programme>> programmes = new ArrayList<>();

    public void add(Channel channel, List<Programme> schedule) {
        channels.add(channel);
        programmes.add(schedule);
    }

    public int size() { return channels.size(); }
    public Channel get(int index) { return channels.get(index); }
    public List<Programme> getProgrammes(int index) { return programmes.get(index); }
}
