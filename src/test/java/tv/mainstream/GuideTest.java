/*
 * Tests of the guide import. Guide.sourceReady or Guide.manualRefresh start a refresh, awaitGuide
 * waits for the static Guide flags to clear, and the tests then check Guide.committed and row
 * counts in the guide tables. Between them they cover a feed served over HTTP by PanelServer, gzip
 * files, the separate m3u table, a feed of many programmes, failures that must keep the stored
 * guide, and choosing a default source.
 */
package tv.mainstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.mainstream.Fixtures.MINUTE;
import static tv.mainstream.Fixtures.account;
import static tv.mainstream.Fixtures.awaitGuide;
import static tv.mainstream.Fixtures.guide;
import static tv.mainstream.Fixtures.rows;

import android.content.Context;

import app.client.core.data.store.AccountStore;
import app.database.EpgDatabaseHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void panelAccountStoresTheDefaultSourcesGuide() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound. The 'news.ms' channel comes from the served data directory.
        HttpServer server = PanelServer.start(0, new File("stubs/panel/data"));
        try {
            int source = account(context, "panel", "http://localhost:" + server.getAddress().getPort()
                    + "/xmltv.php?username=demo&password=demo");
            Guide.sourceReady(context);
            awaitGuide();
            assertTrue(Guide.committed);
            assertTrue(rows(context, "epg", "source_ref_id=" + source + " AND channel_id='news.ms'"
                    + " AND user_id_referred=" + AccountStore.getUserId(context)) > 0);
            assertTrue(new EpgDatabaseHandler(context).getEpgSources().get(0).isStored());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it bound.
            server.stop(0);
        }
    }

    @Test
    public void compressedFeedsAreUnpacked() throws Exception {
        // The plain feed is read once, then compressed under each name below.
        byte[] xml = Files.readAllBytes(Paths.get(URI.create(guide(dir.getRoot()))));
        account(context, "panel", null);
        // One name ends in .gz and one has no extension, and the test expects both to be unpacked.
        for (String name : new String[] {"guide.xml.gz", "gzipped"}) {
            File file = dir.newFile(name);
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
                out.write(xml);
            }
            EpgDatabaseHandler db = new EpgDatabaseHandler(context);
            db.addEpgSource(AccountStore.getUserId(context), name, file.toURI().toString(), "custom");
            // The newest source is taken as the last one listed, which relies on getAllEpgSources
            // returning sources in the order they were added.
            int source = db.getAllEpgSources().get(db.getAllEpgSources().size() - 1).getId();
            db.setDefaultSource(source);
            Guide.manualRefresh(context);
            awaitGuide();
            // The file name is the assertion message, so a failure shows which of the two files
            // broke.
            assertTrue(name, Guide.committed);
            assertEquals(name, 32, rows(context, "epg", "source_ref_id=" + source));
        }
    }

    @Test
    public void m3uAccountsUseTheirOwnGuideTable() throws Exception {
        account(context, "m3u", guide(dir.getRoot()));
        Guide.sourceReady(context);
        awaitGuide();
        assertEquals(32, rows(context, "epg_m3u", "1"));
        assertEquals(0, rows(context, "epg", "1"));
    }

    @Test
    public void aFeedLargerThanOneBatchArrivesWhole() throws Exception {
        // 600 half-hour shows on one channel make a feed of 300 hours, and every one of the 600
        // rows must be stored.
        File feed = Fixtures.xmltv(dir.newFile("big.xml"), System.currentTimeMillis() - 60 * MINUTE, 600, 1);
        account(context, "panel", feed.toURI().toString());
        Guide.manualRefresh(context);
        awaitGuide();
        assertEquals(600, rows(context, "epg", "channel_id='c1'"));
    }

    @Test
    public void aFeedMissingNowOrAFailingUrlKeepsTheStoredGuide() throws Exception {
        String url = guide(dir.getRoot());
        account(context, "panel", url);
        Guide.manualRefresh(context);
        awaitGuide();
        assertEquals(32, rows(context, "epg", "1"));

        File feed = new File(URI.create(url));
        // The same file is rewritten to start two hours ahead, so no programme covers now. The
        // refresh is not committed, and the earlier 32 rows stay.
        Fixtures.xmltv(feed, System.currentTimeMillis() + 120 * MINUTE, 20, 2);
        Guide.manualRefresh(context);
        awaitGuide();
        assertFalse(Guide.committed);
        assertEquals(32, rows(context, "epg", "1"));

        // With the file gone the URL fails, and again nothing is committed and the stored rows
        // remain.
        assertTrue(feed.delete());
        Guide.manualRefresh(context);
        awaitGuide();
        assertFalse(Guide.committed);
        assertEquals(32, rows(context, "epg", "1"));
    }

    @Test
    public void withNoDefaultThePanelSourceBecomesTheDefault() throws Exception {
        account(context, "panel", null);
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        // The account had no guide URL, so no default exists. This source, with type "panel",
        // becomes the default once sourceReady runs.
        db.addEpgSource(AccountStore.getUserId(context), "Panel", guide(dir.getRoot()), "panel");
        Guide.sourceReady(context);
        awaitGuide();
        assertTrue(db.getAllEpgSources().get(0).isDefault());
        assertEquals(32, rows(context, "epg", "1"));
    }
}
