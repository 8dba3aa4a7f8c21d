package com.telvenor.support.gallery.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.telvenor.support.gallery.TelvenorGalleryHelperDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures it is started with. Leaving it by back reports through
 * TelvenorGalleryHelperDelegate.
 */
public class ImagePreviewActivity extends Activity {

    private static final String EXTRA_PREVIEW_IMAGES = "previewImages";

    /**
     * The size TelvenorGalleryHelperDelegate.preload decodes at, so a preloaded picture comes from
     * Glide's cache.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    public interface ActionListener {
        void onGoBackward();
    }

    /**
     * Callers may pass the application context, so the activity starts as a new task.
     */
    public static void startPreview(Context context, ArrayList<String> images) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putStringArrayListExtra(EXTRA_PREVIEW_IMAGES, images);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A scrolling column of the pictures. The scale type adds no transformation, so Glide's cache
     * key is the one preload makes.
     */
    public static ScrollView pictureList(Activity activity, List<String> images) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        if (images != null) {
            for (String image : images) {
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setAdjustViewBounds(true);
                column.addView(imageView);
                Glide.with(activity).load(image).asBitmap().override(WIDTH, HEIGHT).into(imageView);
            }
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(column);
        return scrollView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(pictureList(this, getIntent().getStringArrayListExtra(EXTRA_PREVIEW_IMAGES)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TelvenorGalleryHelperDelegate.getInstance().onGoBackward();
    }
}
