package app.database;

/** A row of iptv_epg_sources: where a guide is downloaded from. */
public class EpgSource {
    private final int id;
    private final String name, url;
    private final boolean defaultSource, stored;

    public EpgSource(int id, String name, String url, boolean defaultSource, boolean stored) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.defaultSource = defaultSource;
        this.stored = stored;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    /** True for the source the guide is refreshed from. */
    public boolean isDefault() { return defaultSource; }
    /** True once a guide from this source is stored (the epg flag). */
    public boolean isStored() { return stored; }
}
