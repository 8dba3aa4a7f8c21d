/*
 * Robolectric tests that drive TelvenorAlbumHelperDelegate through TelvenorAlbumActivity. Each
 * test first makes a request on the delegate, then takes the activity that request started and
 * plays the camera or picker against it with the Device helpers, and finally reads what reached
 * the Callback objects. Success goes to callback, while a cancel or back goes to goBackward. The
 * album directory under external storage and the "album" preferences are shared state: each
 * picture is stored under its md5 both as md5.jpg and as a preferences entry, and tests read these
 * directly and seed them through entry().
 */
package com.telvenor.support.album;

import static com.telvenor.support.Device.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.telvenor.support.Device.Callback;
import com.telvenor.support.utils.CompressUtil;
import com.telvenor.support.utils.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * The delegate comes from getInstance, but each test method still gets new Callback objects,
     * because JUnit builds a fresh test instance for every test.
     */
    private final TelvenorAlbumHelperDelegate album = TelvenorAlbumHelperDelegate.getInstance();
    /**
     * Each invocation is recorded in calls as its argument list, so calls.get(0).get(0) is the
     * first argument of the first report.
     */
    private final Callback callback = new Callback();
    private final Callback goBackward = new Callback();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        mount();
        // This is the same preferences file the delegate records pictures in. The md5 is the key,
        // and the value nests the info object again under that md5, as entry() writes it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("album", Context.MODE_PRIVATE);
    }

    private static File albumDir() {
        return new File(Environment.getExternalStorageDirectory(), TelvenorAlbumActivity.LOCAL_DIR_IMAGE);
    }

    /** The entries of the callback's one report. */
    private List<JSONObject> report() throws InterruptedException {
        // Requires exactly one call before reading; its first argument is the list of info
        // objects.
        await(() -> callback.calls.size() == 1);
        return (List<JSONObject>) callback.calls.get(0).get(0);
    }

    @Test
    public void takePhotoRescalesRecordsAndReports() throws Exception {
        album.takePhoto(callback, goBackward);
        // The activity handed to camera is the one the takePhoto call launched, so the request has
        // to come first.
        camera(started(TelvenorAlbumActivity.class), 1000, true);

        JSONObject info = report().get(0);
        String local = info.getString("local");
        // The stored copy is 667 wide, the same width the single-picture test expects from a 1400
        // by 1000 source.
        assertEquals(667, width(local));
        assertTrue(info.getString("md5").matches("[0-9a-f]{32}"));
        assertEquals(new File(albumDir(), info.getString("md5") + ".jpg").getAbsolutePath(), local);
        // The stored value wraps the info in another object keyed by the same md5, so the md5 is
        // used twice to reach local.
        assertEquals(local, new JSONObject(prefs.getString(info.getString("md5"), "")).getJSONObject(info.getString("md5")).getString("local"));
        assertTrue(goBackward.calls.isEmpty());
    }

    @Test
    public void cancelledCameraGoesBackwardWithAnEmptyList() throws Exception {
        album.takePhoto(callback, goBackward);
        camera(started(TelvenorAlbumActivity.class), 0, false);
        // A cancelled camera gives goBackward one call whose only argument is an empty list.
        assertEquals(Arrays.asList(new ArrayList<>()), goBackward.calls.get(0));
        assertTrue(callback.calls.isEmpty());
        // listFiles would return null for a missing directory, so this also requires the album
        // directory to exist after a cancel.
        assertEquals(0, albumDir().listFiles().length);
    }

    @Test
    public void picturesThatDoNotDecodeDoNotStopTheReport() throws Exception {
        album.takePhoto(callback, goBackward);
        camera(started(TelvenorAlbumActivity.class), 0, true);
        // A camera call with 0 and true still yields one entry.
        assertEquals(1, report().size());

        String cached = picture("a.jpg", 800, 600, 60);
        // Seeding an entry under the picked file's md5 makes it count as already stored. The pick
        // then mixes a cached picture with one that won't decode, and the test only needs one
        // report to arrive.
        entry(MD5Utils.getMD5String(cached), System.currentTimeMillis());
        Callback picked = new Callback();
        album.getMultiplePicUrl("2", picked, goBackward);
        pick(started(TelvenorAlbumActivity.class), cached, broken("bad.jpg"));
        await(() -> picked.calls.size() == 1);
    }

    @Test
    public void takeVideoReportsThePath() throws Exception {
        album.takeVideo(callback, goBackward);
        camera(started(TelvenorAlbumActivity.class), 0, true);
        // The video path is read without waiting, so the report must already have arrived when
        // camera returns. It is a bare string, not a list of info objects.
        String path = (String) callback.calls.get(0).get(0);
        assertTrue(path.endsWith(".mp4") && new File(path).exists());
    }

    @Test
    public void singlePictureIsCopiedUnderItsMd5AndOnlyRefreshedWhenCached() throws Exception {
        // The fourth argument to picture orders the files: the newest-pictures test expects the
        // ones with the smaller values.
        String source = picture("a.jpg", 1400, 1000, 60);
        album.getSinglePicUrl(callback, goBackward);
        pick(started(TelvenorAlbumActivity.class), source);
        JSONObject info = report().get(0);
        String md5 = MD5Utils.getMD5String(source);
        assertEquals(md5, info.getString("md5"));
        File copy = new File(albumDir(), md5 + ".jpg");
        // The copy is rescaled, not a byte copy of the 1400-wide source.
        assertEquals(667, width(copy.getPath()));

        // Kept to show that a second pick of the same source leaves the file untouched and only
        // refreshes the entry.
        long written = copy.lastModified();
        Callback again = new Callback();
        album.getSinglePicUrl(again, goBackward);
        pick(started(TelvenorAlbumActivity.class), source);
        await(() -> again.calls.size() == 1);
        JSONObject refreshed = ((List<JSONObject>) again.calls.get(0).get(0)).get(0);
        assertEquals(md5, refreshed.getString("md5"));
        // Timestamps are stored as strings, so they are parsed before comparing. The refreshed one
        // may equal the first if both fall in the same millisecond.
        assertTrue(Long.parseLong(refreshed.getString("timestamp")) >= Long.parseLong(info.getString("timestamp")));
        assertEquals(written, copy.lastModified());
    }

    @Test
    public void multiplePicturesAreAllReported() throws Exception {
        String older = picture("a.jpg", 800, 600, 120);
        String newer = picture("b.jpg", 800, 600, 60);
        album.getMultiplePicUrl("2", callback, goBackward);
        pick(started(TelvenorAlbumActivity.class), older, newer);
        List<String> md5s = new ArrayList<>();
        for (JSONObject info : report()) {
            md5s.add(info.getString("md5"));
        }
        // Both lists are sorted because the report's order is not checked.
        md5s.sort(null);
        List<String> expected = new ArrayList<>(Arrays.asList(MD5Utils.getMD5String(older), MD5Utils.getMD5String(newer)));
        expected.sort(null);
        assertEquals(expected, md5s);
    }

    @Test
    public void badCountGivesAToastAndEndsTheActivity() {
        // The count is a string, and "two" is not all digits, so the activity refuses it.
        album.getMultiplePicUrl("two", callback, goBackward);
        TelvenorAlbumActivity activity = started(TelvenorAlbumActivity.class);
        assertEquals("请输入正确的数量", ShadowToast.getTextOfLatestToast());
        // The toast and the finish both happen while the activity starts, with no camera or pick
        // step.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newestPicturesAreSavedAndReported() throws Exception {
        picture("old.jpg", 800, 600, 300);
        String middle = picture("middle.jpg", 800, 600, 200);
        String newest = picture("new.jpg", 800, 600, 100);
        // getNewestPicUrl takes no goBackward and needs no camera or pick step; starting the
        // activity is enough to produce the report.
        album.getNewestPicUrl("2", callback);
        started(TelvenorAlbumActivity.class);
        List<String> md5s = new ArrayList<>();
        for (JSONObject info : report()) {
            md5s.add(info.getString("md5"));
            assertTrue(new File(info.getString("local")).exists());
        }
        assertTrue(md5s.containsAll(Arrays.asList(MD5Utils.getMD5String(newest), MD5Utils.getMD5String(middle))));
        // Exactly the two pictures with the smaller fourth argument are chosen; old.jpg, with 300,
        // is left out.
        assertEquals(2, md5s.size());
    }

    @Test
    public void noPicturesGiveAnEmptyList() throws Exception {
        album.getNewestPicUrl("3", callback);
        started(TelvenorAlbumActivity.class);
        // With no pictures, the report is an empty list on callback, not a call to goBackward.
        assertEquals(new ArrayList<>(), report());
    }

    @Test
    public void storedEntriesCanBeUpdatedLookedUpListedAndCleared() throws Exception {
        album.takePhoto(callback, goBackward);
        camera(started(TelvenorAlbumActivity.class), 800, true);
        JSONObject info = report().get(0);
        String md5 = info.getString("md5");

        Callback done = new Callback();
        album.updatePhotoInfo(md5, "title", "sunset", done);
        Callback all = new Callback();
        album.getAllPhotoInfo(all);
        // getAllPhotoInfo answers with one argument: a JSON string keyed by md5, whose entry now
        // carries the updated title.
        assertEquals(1, all.calls.get(0).size());
        assertEquals("sunset", new JSONObject((String) all.calls.get(0).get(0)).getJSONObject(md5).getString("title"));

        Callback url = new Callback();
        album.getUrlByMd5(md5, url);
        // getUrlByMd5 answers with a one-item list holding the local path.
        assertEquals(Arrays.asList(info.getString("local")), url.calls.get(0));
        album.getUrlByMd5("missing", url);
        // An unknown md5 still produces a call; only the count is checked.
        assertEquals(2, url.calls.size());

        album.clearCache(done);
        // After clearCache the directory is empty but still exists, and the preferences hold no
        // keys.
        assertEquals(0, albumDir().listFiles().length);
        assertTrue(prefs.getAll().isEmpty());
        // Clearing an already empty album must not fail, and getAllPhotoInfo then calls back with
        // no arguments at all.
        album.clearCache(done);
        album.getAllPhotoInfo(all);
        assertTrue(all.calls.get(1).isEmpty());
    }

    @Test
    public void picturesOlderThanFourteenDaysAreDeletedAfterAReport() throws Exception {
        albumDir().mkdirs();
        // One day in milliseconds is 86,400,000. The L makes this and the later 15 * day and 13 *
        // day products long.
        long day = 24 * 3600 * 1000L;
        // Ages of 15 and 13 days sit on either side of the fourteen-day cutoff the test name
        // gives.
        File old = entry("old", System.currentTimeMillis() - 15 * day);
        File recent = entry("recent", System.currentTimeMillis() - 13 * day);
        album.takePhoto(callback, goBackward);
        camera(started(TelvenorAlbumActivity.class), 800, true);
        report();
        // The old file and its entry go only after the report, possibly later, hence the wait.
        await(() -> !old.exists() && !prefs.contains("old"));
        assertTrue(recent.exists() && prefs.contains("recent"));
    }

    /**
     * Writes a 100 by 100 JPEG named md5.jpg and a preferences entry in the delegate's nested
     * shape, with the timestamp stored as a decimal string of milliseconds.
     */
    private File entry(String md5, long timestamp) throws Exception {
        File file = new File(albumDir(), md5 + ".jpg");
        writeJpeg(file, 100, 100);
        JSONObject info = new JSONObject().put("local", file.getPath()).put("timestamp", timestamp + "");
        // commit writes before returning, so the entry is on disk before the delegate runs.
        prefs.edit().putString(md5, new JSONObject().put(md5, info).toString()).commit();
        return file;
    }

    @Test
    public void countsMustBeDigits() {
        // Only plain digits pass; a minus sign or a decimal point makes a count invalid.
        assertTrue(TelvenorAlbumActivity.isNumeric("12"));
        assertFalse(TelvenorAlbumActivity.isNumeric("-1"));
        assertFalse(TelvenorAlbumActivity.isNumeric("1.5"));
    }

    @Test
    public void decodingHalvesWhileBothSidesStayAtLeastTheTarget() throws Exception {
        String path = picture("big.jpg", 1400, 1000, 0);
        // The activity is built but never created, since convertToBitmap needs no lifecycle.
        TelvenorAlbumActivity activity = Robolectric.buildActivity(TelvenorAlbumActivity.class).get();
        // For a 1400 by 1000 source against 680 by 480, halving once gives 700 by 500, and both
        // sides are still at least the target. Halving again would give a width of 350, so the
        // result is 700 wide.
        assertEquals(700, activity.convertToBitmap(path, 680, 480).getWidth());
        // A target width of 701 is already above 700, so no halving happens and the full 1400
        // comes back.
        assertEquals(1400, activity.convertToBitmap(path, 701, 480).getWidth());
    }

    @Test
    public void savedFormatFollowsTheFileName() throws Exception {
        String jpeg = picture("x.jpg", 100, 100, 0);
        String png = jpeg.replace("x.jpg", "y.png");
        // Both files are saved from the same decoded JPEG, so only the file name can choose the
        // format.
        CompressUtil.saveBitmap(android.graphics.BitmapFactory.decodeFile(jpeg), png, 90);
        CompressUtil.saveBitmap(android.graphics.BitmapFactory.decodeFile(jpeg), jpeg, 90);
        // 0x89 opens the PNG signature and 0xFF the JPEG start-of-image marker.
        assertEquals(0x89, firstByte(png));
        assertEquals(0xFF, firstByte(jpeg));
    }

    /**
     * Returns -1 for an empty file, which matches neither expected value.
     */
    private static int firstByte(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read();
        }
    }
}
