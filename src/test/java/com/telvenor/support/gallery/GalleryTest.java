/*
 * Robolectric tests for TelvenorGalleryHelperDelegate. For startPreView, the test builds
 * ImagePreviewActivity from the intent it started, checks there is one child view per picture, and
 * checks that back both finishes and reports on goBackward. For preload, it asks Glide for the
 * same picture at the same size and checks that the result comes from the memory cache.
 */
package com.telvenor.support.gallery;

import static com.telvenor.support.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.request.target.Target;
import com.telvenor.support.Device.Callback;
import com.telvenor.support.gallery.view.ImagePreviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private ArrayList<String> images;

    @Before
    public void setUp() throws Exception {
        mount();
        // Two picture files, so the preview should hold two children.
        images = new ArrayList<>(Arrays.asList(picture("a.jpg", 640, 480, 0), picture("b.jpg", 600, 400, 0)));
    }

    @Test
    public void previewShowsThePicturesAndBackGoesBackward() {
        Callback goBackward = new Callback();
        TelvenorGalleryHelperDelegate.getInstance().startPreView(images, goBackward);
        // startPreView starts the activity itself, so the test takes the intent from the
        // application's recorded starts. NEW_TASK is needed because the activity is started from a
        // non-activity context.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        ViewGroup content = preview.findViewById(android.R.id.content);
        // The first child of the first child of content holds one view per picture, two here.
        assertEquals(2, ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildCount());

        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        // Back gives goBackward one call whose only argument is an empty list.
        assertEquals(Arrays.asList(new ArrayList<>()), goBackward.calls.get(0));
    }

    @Test
    public void preloadDecodesAt480x800AndKeepsTheBitmapsInTheCache() throws Exception {
        TelvenorGalleryHelperDelegate.getInstance().preload(images);
        // Two log entries under the onResourceReady tag, one per picture, mark the preload as
        // done.
        await(() -> ShadowLog.getLogsForTag("onResourceReady").size() == 2);

        List<Boolean> fromMemory = new ArrayList<>();
        // The request repeats the preload's 480 by 800 override because Glide's memory cache key
        // includes the size. PreloadTarget only triggers the load.
        Glide.with(RuntimeEnvironment.getApplication()).load(images.get(0)).asBitmap().override(480, 800)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves normal handling to Glide in both callbacks.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        fromMemory.add(isFromMemoryCache);
                        return false;
                    }
                }).into(PreloadTarget.<Bitmap>obtain(0, 0));
        await(() -> fromMemory.size() == 1);
        assertTrue(fromMemory.get(0));
    }
}
