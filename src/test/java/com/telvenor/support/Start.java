/*
 * Runs the app end to end under Robolectric with Android's launcher and the hybrid runtime around
 * it. It asserts little, and instead prints what each entry point gives back. It opens the main
 * screen and asks it for the newest pictures. It then uses the album helper and gallery preload,
 * and registers for push. print builds runtime callbacks that log their args and record their
 * names, which await polls before the run moves on.
 */
package com.telvenor.support;

import static com.telvenor.support.Device.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.mewmew.support.runtime.android.libmewchan.core.Function;
import cn.mewmew.support.runtime.android.libmewutil.CollectionSolution;

import com.telvenor.service.miPush.TelvenorMiPush;
import com.telvenor.support.album.TelvenorAlbumActivity;
import com.telvenor.support.album.TelvenorAlbumHelperDelegate;
import com.telvenor.support.gallery.TelvenorGalleryHelperDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's launcher and the hybrid runtime around the app, under Robolectric,
 * and prints what the app hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Names of the print callbacks that have fired; await polls this list.
     */
    private final List<String> printed = new ArrayList<>();

    private Function print(String name) {
        return (args, options) -> {
            System.out.println(name + " -> " + args);
            printed.add(name);
            return null;
        };
    }

    @Test
    public void run() throws Exception {
        mount();
        // Three pictures, each newer than the last, so newest-first order is park, city, beach.
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList(
                picture("beach.jpg", 1600, 1200, 300), picture("city.jpg", 1200, 900, 200), picture("park.jpg", 800, 600, 100)));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SelectPictureActivity main = Robolectric.buildActivity(SelectPictureActivity.class, launch).setup().get();
        // Content "2" asks the main screen for the two newest pictures.
        main.setTelvenorData(CollectionSolution.generateMap("from", "album.getNewestPicturesUrl", "content", "2"));
        System.out.println("main screen -> " + commands());

        TelvenorAlbumHelperDelegate.getInstance().getNewestPicUrl("2", print("album.getNewestPicUrl"));
        // Builds the album activity the delegate call started, so it can run and answer the
        // callback.
        started(TelvenorAlbumActivity.class);
        await(() -> printed.contains("album.getNewestPicUrl"));

        TelvenorGalleryHelperDelegate.getInstance().preload(pictures);
        // Waits for one onResourceReady log entry per preloaded picture.
        await(() -> ShadowLog.getLogsForTag("onResourceReady").size() == pictures.size());
        System.out.println("gallery.preload -> " + pictures.size() + " pictures decoded by Glide at 480x800");

        TelvenorMiPush.getSharedInstance().registerMiPush(print("push.registerMiPush"));
        // Runs the queued main-looper work so the registration result prints before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
