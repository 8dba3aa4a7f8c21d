/*
 * Bridges image preview and preloading for the host runtime through one shared instance:
 * startPreView saves a return callback and opens ImagePreviewActivity, preload warms Glide's cache
 * for a list of image URLs, and onGoBackward answers the saved callback. The callback sits in a
 * field, so onGoBackward needs an earlier startPreView, and each new preview replaces the previous
 * callback.
 */
package com.telvenor.support.gallery;

import android.graphics.Bitmap;
import android.util.Log;

import cn.mewmew.support.runtime.android.libmewchan.core.Function;
import cn.mewmew.support.runtime.android.libmewchan.telvenor.Helper;
import cn.mewmew.support.runtime.android.libmewutil.CollectionSolution;
import cn.mewmew.support.runtime.android.libmewutil.ContextSolution;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.request.target.Target;
import com.telvenor.support.gallery.view.ImagePreviewActivity;

import java.util.ArrayList;
import java.util.Map;

public class TelvenorGalleryHelperDelegate implements Helper.Delegate, ImagePreviewActivity.ActionListener {
    private static TelvenorGalleryHelperDelegate instance    = null;
    private Function                               mGoBackwardCallback;

    private TelvenorGalleryHelperDelegate() {

    }

    public static TelvenorGalleryHelperDelegate getInstance() {
        if (instance == null) {
            synchronized (TelvenorGalleryHelperDelegate.class) {
                // The second null check, made while holding the class lock, stops two threads that
                // both saw null from each creating an instance.
                if (instance == null) {//二次检查
                    instance = new TelvenorGalleryHelperDelegate();
                }
            }
        }
        return instance;
    }

    public void startPreView(ArrayList<String> previewImages, Function goBackwardCallback) {
        mGoBackwardCallback = goBackwardCallback;

        ImagePreviewActivity.startPreview(
                ContextSolution.getApplicationContext(),
                previewImages
        );

    }

    public void preload(ArrayList<String> previewImages) {
        for (String image : previewImages) {
            // PreloadTarget releases the bitmap once it is ready, so each load, sized by
            // override(480, 800), only fills Glide's caches.
            PreloadTarget<Bitmap> target = PreloadTarget.obtain(0, 0);
            Glide.with(ContextSolution.getApplicationContext())
                    .load(image)
                    .asBitmap()
                    .override(480, 800)
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false in both callbacks leaves the normal handling to
                            // Glide and the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Width and height are joined with no separator, so for a 480 by 800
                            // bitmap the numbers appear as 480800.
                            Log.i("onResourceReady", "arg0.getWidth()+arg0.getHeight()" + resource.getWidth() + resource.getHeight());
                            return false;
                        }
                    })
                    .into(target);


        }
    }

    @Override
    public Object onTelvenorActionExecuted(Map<String, Object> action, Object callback) {
        // Every action gets null, and neither the map nor the callback is read.
        return null;
    }

    @Override
    public void onGoBackward() {
        ArrayList<Object> ret = new ArrayList<Object>();
        // The callback receives a list built from an empty ArrayList, with null as its second
        // argument.
        mGoBackwardCallback.invoke(CollectionSolution.generateList(ret), null);
    }
}
