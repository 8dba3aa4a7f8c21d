/*
 * Tests SelectPictureActivity under Robolectric, launched through the package's launch intent.
 * setUp mounts storage and writes two pictures; older is 120 s old and newer is 60 s old. Each
 * test presses a button or feeds setTelvenorData, and Device then plays the picker or camera. Most
 * checks read the last command the activity logged; others check the activities it started, its
 * toasts, or the image folder.
 */
package com.telvenor.support;

import static com.telvenor.support.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telvenor.support.utils.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String older, newer;

    @Before
    public void setUp() throws Exception {
        mount();
        // The tests expect newer ahead of older in every newest-first list; the two pictures
        // differ only in age, 120 s against 60 s.
        older = picture("a.jpg", 800, 600, 120);
        newer = picture("b.jpg", 800, 600, 60);
    }

    private static File imageDir() {
        return new File(Environment.getExternalStorageDirectory(), SelectPictureActivity.LOCAL_DIR_IMAGE);
    }

    /** Starts the main screen as Android's launcher does. */
    private SelectPictureActivity open() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Also checks that the package's launcher entry points at SelectPictureActivity.
        assertEquals(SelectPictureActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SelectPictureActivity.class, launch).setup().get();
    }

    private static String lastCommand() {
        List<String> commands = commands();
        // The most recent logged command; with none logged, get(-1) throws.
        return commands.get(commands.size() - 1);
    }

    @Test
    public void openingClearsTheImageFolderAndItsEntries() throws Exception {
        imageDir().mkdirs();
        // A file and a preference entry are planted first, so the asserts show that opening
        // removed both.
        writeJpeg(new File(imageDir(), "cached.jpg"), 10, 10);
        SharedPreferences prefs = context.getSharedPreferences("album", Context.MODE_PRIVATE);
        prefs.edit().putString("cached", "{}").commit();
        SelectPictureActivity activity = open();
        assertEquals(0, imageDir().listFiles().length);
        assertTrue(prefs.getAll().isEmpty());
        assertNotNull(activity.findViewById(R.id.lv_path));
    }

    @Test
    public void choosingPicturesSendsThemShowsThemAndCachesCopies() throws Exception {
        SelectPictureActivity activity = open();
        activity.findViewById(R.id.choose_pic).performClick();
        // Multiple mode taps newer, then older; the command keeps that tap order and gives
        // count=2.
        pick(activity, newer, older);
        assertEquals("command {command=selectMultiple, count=2, pathValue=[" + newer + ", " + older + "]}", lastCommand());
        Intent result = shadowOf(activity).getNextStartedActivity();
        // The activity also starts SelectResultActivity with the picks; building it from that
        // intent shows what the user sees.
        SelectResultActivity shown = Robolectric.buildActivity(SelectResultActivity.class, result).setup().get();
        ViewGroup content = shown.findViewById(android.R.id.content);
        // Content holds the ScrollView, which holds the column with one ImageView per picked path.
        assertEquals(2, ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildCount());
        // The cached copy is named by the MD5 of the source path plus ".jpg", and it is written
        // off the main thread, so the test waits for it.
        File copy = new File(imageDir(), MD5Utils.getMD5String(older) + ".jpg");
        await(copy::exists);

        activity.findViewById(R.id.choose_pic).performClick();
        // A single pick is sent as selectSingle with a plain path instead of a list.
        pick(activity, older);
        assertEquals("command {command=selectSingle, pathValue=" + older + "}", lastCommand());
    }

    @Test
    public void aPickThatDoesNotDecodeLeavesTheOthersCached() throws Exception {
        SelectPictureActivity activity = open();
        activity.findViewById(R.id.choose_pic).performClick();
        // The undecodable file comes first, and older must still get its copy afterwards.
        pick(activity, broken("bad.jpg"), older);
        await(new File(imageDir(), MD5Utils.getMD5String(older) + ".jpg")::exists);
    }

    @Test
    public void takingAPhotoSendsItsPath() throws Exception {
        SelectPictureActivity activity = open();
        activity.findViewById(R.id.take_pic).performClick();
        camera(activity, 800, true);
        String command = lastCommand();
        // The photo is saved under the image folder.
        assertTrue(command.startsWith("command {command=takePhoto, pathValue=" + imageDir().getAbsolutePath()));
        // "pathValue=" is 10 characters long, and the final character is the closing "}", so the
        // substring is the bare path.
        String path = command.substring(command.indexOf("pathValue=") + 10, command.length() - 1);
        // Width 800 proves the file is the JPEG written through the camera intent's output.
        assertEquals(800, width(path));
    }

    @Test
    public void takingAVideoSendsItsPath() throws Exception {
        SelectPictureActivity activity = open();
        activity.findViewById(R.id.take_video).performClick();
        camera(activity, 0, true);
        // A video path lies in a "video" folder and is named by digits plus ".mp4".
        assertTrue(lastCommand().matches("command \\{command=takeVideo, pathValue=.*/video/\\d+\\.mp4}"));
    }

    @Test
    public void getPicListsAndSendsTheNewestPictures() {
        SelectPictureActivity activity = open();
        EditText number = activity.findViewById(R.id.editText);
        number.requestFocus();
        shadowOf(activity).setCurrentFocus(number);
        activity.findViewById(R.id.get_pic).performClick();
        // With the field focused and empty, the button only shows this toast.
        assertEquals("输入的数量不能为空", ShadowToast.getTextOfLatestToast());

        number.setText("1");
        activity.findViewById(R.id.get_pic).performClick();
        ListView list = activity.findViewById(R.id.lv_path);
        // A count of 1 lists only the newest picture, newer.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(newer, list.getAdapter().getItem(0));
        assertEquals("command {command=getNewestPictures, pathValue=[" + newer + "]}", lastCommand());
    }

    private static Map<String, Object> data(String from, String content) {
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("from", from);
        data.put("content", content);
        return data;
    }

    @Test
    public void dataFromTheRuntimeDoesWhatTheButtonsDo() throws Exception {
        SelectPictureActivity activity = open();
        activity.setTelvenorData(data("album.getNewestPicturesUrl", "5"));
        // Asking for 5 when only two pictures exist sends both, newest first.
        assertEquals("command {command=getNewestPictures, pathValue=[" + newer + ", " + older + "]}", lastCommand());
        activity.setTelvenorData(data("album.getNewestPicturesUrl", "-2"));
        // A negative count is refused with a toast.
        assertEquals("请输入正确的数量", ShadowToast.getTextOfLatestToast());

        activity.setTelvenorData(data("album.takePhotoUrl", null));
        // peek leaves the intent queued, so camera() can still take it next.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        camera(activity, 800, true);
        assertTrue(lastCommand().startsWith("command {command=takePhoto"));

        activity.setTelvenorData(data("album.takeVideoUrl", null));
        camera(activity, 0, true);
        assertTrue(lastCommand().startsWith("command {command=takeVideo"));

        activity.setTelvenorData(data("album.selectSinglePicUrl", null));
        pick(activity, newer);
        assertEquals("command {command=selectSingle, pathValue=" + newer + "}", lastCommand());

        activity.setTelvenorData(data("album.selectMultiplePicUrl", "1"));
        // Content "1" is the pick limit here: the tap on newer comes when older is already
        // selected and is refused, so one path returns and is sent as selectSingle.
        pick(activity, older, newer);
        assertEquals("command {command=selectSingle, pathValue=" + older + "}", lastCommand());

    }
}
