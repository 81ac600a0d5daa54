/*
 * Immutable holder of one channel's fields as strings, set once by the constructor; the player
 * looks channels up by their EPG channel id and their stream URL.
 */
package app.client.core.ui.epg.grid.model;

/** A guide row's channel as stored by the channel import. */
public class Channel {
    private final String streamId, num, title, epgChannelId, logo, categoryId, url;

    /**
     * getGuide passes the channel table's columns in this order: auto_id, num, name,
     * epg_channel_id, stream_icon, categoryID, url.
     */
    public Channel(String streamId, String num, String title, String epgChannelId, String logo,
            String categoryId, String url) {
        this.streamId = streamId;
        this.num = num;
        this.title = title;
        this.epgChannelId = epgChannelId;
        this.logo = logo;
        this.categoryId = categoryId;
        this.url = url;
    }

    public String getStreamId() { return streamId; }
    public String getNum() { return num; }
    public String getTitle() { return title; }
    public String getEpgChannelId() { return epgChannelId; }
    public String getLogo() { return logo; }
    public String getCategoryId() { return categoryId; }
    public String getUrl() { return url; }
}
