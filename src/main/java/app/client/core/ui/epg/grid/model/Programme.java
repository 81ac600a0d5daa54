/*
 * Immutable guide entry whose start and end are epoch milliseconds; the player compares them with
 * System.currentTimeMillis to find the programme on now.
 */
package app.client.core.ui.epg.grid.model;

/** A guide programme; start and end in milliseconds. */
public class Programme {
    private final String title;
    private final long start, end;

    public Programme(String title, long start, long end) {
        this.title = title;
        this.start = start;
        this.end = end;
    }

    public String getTitle() { return title; }
    public long getStart() { return start; }
    public long getEnd() { return end; }
}
