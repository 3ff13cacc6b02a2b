/*
 * Runs OfflineDownloader.download end to end against Host's server, with the test playing the
 * host's part. Each run builds a spec with Host.downloadSpec, waits for the first two download
 * events (the files are then enqueued), lets Host complete the enqueued files and waits for
 * completion or failure. The tests then check the events, the files in the target directory, the
 * trimmed manifest and what OfflineDbAdapter stored. Failure paths cover a refused licence (1051),
 * a failed file (1006) and malformed specs (1001).
 */
package com.ralronia.aegis.offline.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.ralronia.aegis.offline.DownloadEvent;

import example.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** OfflineDownloader's steps against the stand-in server, the test doing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloaderTest {
    private Host host;
    private File dir;
    private final Host.Events events = new Host.Events(false);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A new temporary directory per test, so the file listing later holds only this download's
        // files.
        dir = Files.createTempDirectory("v1-offline").toFile();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The most recent download event; it throws if none has arrived yet.
     */
    private DownloadEvent last() {
        return events.downloads.get(events.downloads.size() - 1);
    }

    /**
     * Robolectric's shadow of the activity's DownloadManager, used to count, read and fail
     * enqueued requests.
     */
    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadEndsInOnCompletedWithTrimmedManifestPosterAndKeySet() throws Exception {
        String base = host.server.baseUrl();
        // the highest position order names the poster, whatever the key order
        String positions = new JSONObject().put("h_0", base + "/media/v1/v1_seg0.ts")
                .put("h_2", base + "/media/v1/en.vtt").put("h_1", base + "/media/v1/v1_seg1.ts").toString();
        // Replaces the spec's positions with these three, whose orders are 0, 2, 1 in key order.
        JSONObject spec = new JSONObject(host.downloadSpec(dir, "otp-v1")).put("dss.pos", positions);
        // an attestation key makes the licence step wait for SafetyNet (KeyRequestWaiter)
        spec.put("dss.lictokenparams", new JSONObject(spec.getString("dss.lictokenparams")).put("snv_ak", "api-key").toString());
        new OfflineDownloader(host.activity).download(spec.toString(), "v1", events);
        // Two events (queued and started) mean the files are enqueued; a failure also ends the
        // wait so the assertions below report it.
        assertTrue(Host.waitFor(() -> events.downloads.size() >= 2 || events.failed, 15000));
        // The first licence request carries attestationStmt because snv_ak was set in the token
        // parameters above.
        assertTrue(host.server.licenseRequests().get(0).has("attestationStmt"));
        host.completeDownloads();
        assertTrue(Host.waitFor(() -> events.completed || events.failed, 15000));

        // Each log entry starts with its callback name, so the first word gives the sequence.
        assertEquals("[onQueued, onStarted, onCompleted]",
                events.log.stream().map(e -> e.split(" ")[0]).collect(Collectors.toList()).toString());
        DownloadEvent done = last();
        assertEquals(DownloadEvent.COMPLETED, done.type);
        assertEquals(100, done.percent);
        assertTrue(done.totalSize > 0);
        // The completion reports the file of highest order, h_2, saved in dir under its own name.
        assertEquals(new File(dir, "en.vtt").getPath(), done.filePath);
        String[] files = dir.list();
        Arrays.sort(files);
        // Of the three position URLs only en.vtt is in dir; otherwise only the manifest, the 360p
        // video and the English audio were saved, not v1_720.mp4.
        assertArrayEquals(new String[]{"en.vtt", "manifest.mpd", "v1_360.mp4", "v1_audio_en.mp4"}, files);
        String manifest = new String(Files.readAllBytes(new File(dir, "manifest.mpd").toPath()), StandardCharsets.UTF_8);
        assertTrue(manifest.contains("v1_360.mp4") && manifest.contains("v1_audio_en.mp4"));
        // The saved manifest is trimmed to the downloaded tracks.
        assertFalse(manifest.contains("v1_720.mp4"));

        OfflineDbAdapter store = OfflineDbAdapter.getInstance(host.activity);
        assertEquals(new File(dir, "manifest.mpd").getPath(), store.getMediaFilePath("v1"));
        // The key set id is stored Base64-encoded and must decode to at least one byte.
        assertTrue(Base64.decode(store.getKeyId("v1"), Base64.DEFAULT).length > 0);
        // The annotationCode in the licence data file must match what the store saved for this
        // media id.
        String licence = new String(Files.readAllBytes(new File("stubs/data/license/v1.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(new JSONObject(licence).getString("annotationCode"), store.getAnnotationCode("v1"));
        // Reflection reaches the private dbHelper so the raw status column can be read directly.
        Field helper = OfflineDbAdapter.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        assertEquals(7, DatabaseUtils.longForQuery(((SQLiteOpenHelper) helper.get(store)).getReadableDatabase(),
                "SELECT status FROM offline_vdos WHERE mediaId = ?", new String[]{"v1"})); // completed, not failed
    }

    @Test
    public void licenceRefusalFailsWith1051BeforeAnyFileIsEnqueued() throws Exception {
        // "otp-other" is a credential the server does not accept for the licence.
        new OfflineDownloader(host.activity).download(host.downloadSpec(dir, "otp-other"), "v1", events);
        assertTrue(Host.waitFor(() -> events.failed, 15000));

        assertEquals(DownloadEvent.ERROR, last().type);
        assertEquals(1051, last().errorCode);
        assertTrue(last().extra.contains("not accepted"));
        // No onStarted, no DownloadManager request and no key id: the licence step fails before
        // any file is enqueued.
        assertFalse(events.has("onStarted"));
        assertEquals(0, downloadManager().getRequestCount());
        assertNull(OfflineDbAdapter.getInstance(host.activity).getKeyId("v1"));
    }

    @Test
    public void failedFileFailsTheDownloadWith1006AndWritesNoManifest() throws Exception {
        new OfflineDownloader(host.activity).download(host.downloadSpec(dir, "otp-v1"), "v1", events);
        assertTrue(Host.waitFor(() -> events.downloads.size() >= 2 || events.failed, 15000));
        // the video file, enqueued last, fails while the others still run
        DownloadManager.Request video = downloadManager().getRequest(downloadManager().getRequestCount() - 1);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(video)).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(Host.waitFor(() -> events.completed || events.failed, 15000));

        // A single failed file fails the whole download with 1006, and the trimmed manifest is not
        // written.
        assertEquals(1006, last().errorCode);
        assertFalse(events.completed);
        assertFalse(new File(dir, "manifest.mpd").exists());
    }

    @Test
    public void malformedSpecsFailWith1001() throws Exception {
        // Each bad spec copies the good one through its string form, so one edit does not leak
        // into the next.
        JSONObject good = new JSONObject(host.downloadSpec(dir, "otp-v1"));
        String[] specs = {
                new JSONObject(good.toString()).put("dss.pos", "{\"h2\":\"x\"}").toString(),   // key without "_"
                new JSONObject(good.toString()).put("dss.pos", "{\"h_x\":\"x\"}").toString(),  // non-numeric order
                new JSONObject(good.toString()).put("dss.dlopts", "{\"tids\":[0]}").toString(), // no aud/vid lists
        };
        for (int i = 0; i < specs.length; i++) {
            // A fresh listener and a distinct media id per spec, so each failure is attributed to
            // its own spec.
            Host.Events heard = new Host.Events(false);
            new OfflineDownloader(host.activity).download(specs[i], "bad" + i, heard);
            assertTrue("spec " + i, Host.waitFor(() -> heard.failed, 5000));
            // The 1001 error must be the first event heard, so nothing is reported before the spec
            // is rejected.
            assertEquals("spec " + i, 1001, heard.downloads.get(0).errorCode);
        }
    }
}
