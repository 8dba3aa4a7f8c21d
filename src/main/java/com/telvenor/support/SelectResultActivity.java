/*
 * Displays the picture paths received in the "extraImages" extra as ImagePreviewActivity's
 * scrolling column of pictures.
 */
package com.telvenor.support;

import android.app.Activity;
import android.os.Bundle;

import com.telvenor.support.gallery.view.ImagePreviewActivity;

import java.util.ArrayList;

/**
 * Shows the pictures that SelectPictureActivity hands it in the "extraImages" extra.
 */
public class SelectResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null here, and pictureList turns null into an empty column.
        ArrayList<String> images = (ArrayList<String>) getIntent().getSerializableExtra("extraImages");
        setContentView(ImagePreviewActivity.pictureList(this, images));
    }
}
