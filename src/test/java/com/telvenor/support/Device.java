package com.telvenor.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.mewmew.support.runtime.android.libmewchan.core.Function;
import cn.mewmew.support.runtime.android.libmewchan.telvenor.ExtendedActivity;

import com.telvenor.support.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays what surrounds the code in the tests: mounted storage with pictures, the media store, the
 * camera, the user in the picker, and the runtime's callbacks and command log.
 */
public final class Device {

    /** A runtime callback that records the args of each call. */
    public static final class Callback implements Function {
        public final List<List<Object>> calls = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(List<Object> args, Object options) {
            calls.add(args);
            return null;
        }
    }

    /** Mounted external storage, and the media store over it. */
    public static void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A JPEG under DCIM, last changed ageSeconds ago. */
    public static String picture(String name, int width, int height, long ageSeconds) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        writeJpeg(file, width, height);
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000));
        return file.getAbsolutePath();
    }

    /** A file under DCIM named as a picture that does not decode. */
    public static String broken(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file.getAbsolutePath();
    }

    public static void writeJpeg(File file, int width, int height) throws IOException {
        writeJpeg(new FileOutputStream(file), width, height);
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (OutputStream stream = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    public static int width(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts.outWidth;
    }

    /** Builds the activity that was last started from a context other than an activity. */
    public static <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Writes a picture of the given width (a video for 0) through the camera intent's EXTRA_OUTPUT, or cancels. */
    public static void camera(Activity starter, int width, boolean ok) throws IOException {
        Intent camera = shadowOf(starter).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = starter.getContentResolver().openOutputStream(output);
        if (ok && width > 0) {
            writeJpeg(out, width, width * 3 / 4);
        } else {
            out.write(ok ? new byte[]{1, 2, 3} : new byte[0]);
            out.close();
        }
        shadowOf(starter).receiveResult(camera, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Opens the picker that starter started, taps these pictures, and returns. */
    public static ImageSelectorActivity pick(Activity starter, String... paths) {
        Intent intent = shadowOf(starter).getNextStartedActivityForResult().intent;
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        for (String path : paths) {
            int position = 0;
            while (!grid.getAdapter().getItem(position).equals(path)) {
                position++;
            }
            grid.performItemClick(null, position, position);
        }
        if (!picker.isFinishing()) {
            root.getChildAt(0).performClick();
        }
        shadowOf(starter).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    /** The commands the activity handed to the runtime, as logged by the runtime stand-in. */
    public static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExtendedActivity.LOG_TAG)) {
            commands.add(item.msg);
        }
        return commands;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
