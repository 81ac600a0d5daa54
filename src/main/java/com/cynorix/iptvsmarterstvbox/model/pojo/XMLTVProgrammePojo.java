/*
 * Mutable holder that the parser fills one setter at a time; addEpgProgrammes copies each getter
 * into a guide row, and sourceId goes to source_ref_id.
 */
package com.cynorix.iptvsmarterstvbox.model.pojo;

/** One XMLTV programme as the parser reads it; start and stop are yyyyMMddHHmmss. */
public class XMLTVProgrammePojo {
    /**
     * Title and desc start as empty strings, so a programme without them still stores text; the
     * times, channel and source id stay null until they are set.
     */
    private String title = "", desc = "", start, stop, channel, sourceId;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getStart() { return start; }
    public void setStart(String start) { this.start = start; }
    public String getStop() { return stop; }
    public void setStop(String stop) { this.stop = stop; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
}
