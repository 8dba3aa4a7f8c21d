/*
 * Reads every picture path from the media store, newest first, into images, then shows them as a
 * three-column grid under a done button. Each grid tap goes through select, which reads and
 * changes the shared selected list. The adapter redraws from both lists, so a selected cell gets a
 * blue border. In single mode the first tap finishes at once with that one path. In multiple mode
 * taps toggle paths up to maxSelectNum, and done returns a copy of selected in tap order.
 */
package com.telvenor.support.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * 图片选择器: lists the device's pictures from the media store, newest first, and returns the chosen
 * files' paths to its starter under REQUEST_IMAGE, in the EXTRA_RESULT extra. Back returns
 * RESULT_CANCELED.
 */
public class ImageSelectorActivity extends Activity {

    /**
     * start passes this as the request code, so the starter receives the result in
     * onActivityResult under it.
     */
    public static final int REQUEST_IMAGE = 66;
    public static final String EXTRA_RESULT = "outputList";
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_SINGLE = 2;

    private static final String EXTRA_MAX_SELECT_NUM = "maxSelectNum";
    private static final String EXTRA_SELECT_MODE = "selectMode";

    /**
     * Limits only multiple mode; 9 when the starter left the extra out.
     */
    private int maxSelectNum;
    private int selectMode;
    /**
     * Paths in media-store order; the adapter's items and positions come straight from this list.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Chosen paths in tap order, which is also the order of the returned list.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private Button doneBtn;
    private BaseAdapter adapter;

    /**
     * The three flags are taken as the callers pass them; the picker makes no use of them.
     */
    public static void start(Activity activity, int maxSelectNum, int mode, boolean flag1, boolean flag2, boolean flag3) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9);
        selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTIPLE);
        // Only the DATA column is asked for, so each row's path is at index 0; DATE_ADDED DESC
        // puts the newest picture first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, so the grid shows nothing and nothing can be picked.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        doneBtn = new Button(this);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // 单选时点一下就返回，不需要完成按钮
        doneBtn.setVisibility(selectMode == MODE_MULTIPLE ? View.VISIBLE : View.GONE);
        root.addView(doneBtn);

        // Square cells a third of the screen wide; for example, 1080 px gives 360 px cells.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell still shows an earlier position's border and picture, so both
                // are set again below for every position.
                ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(ImageSelectorActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setPadding(6, 6, 6, 6);
                // 选中的图片加一圈蓝边
                imageView.setBackgroundColor(selected.contains(images.get(position)) ? Color.rgb(33, 150, 243) : Color.TRANSPARENT);
                // centerCrop fills the square cell, whatever the picture's shape.
                Glide.with(ImageSelectorActivity.this).load(images.get(position)).centerCrop().into(imageView);
                return imageView;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(images.get(position));
            }
        });
        // Height 0 with weight 1 gives the grid all the height left under the button.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Sets the first label, for example "完成(0/9)", and disables the button until something is
        // picked.
        updateDoneBtn();
    }

    private void select(String path) {
        // Single mode keeps exactly one path and returns it without waiting for the done button.
        if (selectMode == MODE_SINGLE) {
            selected.clear();
            selected.add(path);
            done();
            return;
        }
        // A selected path is removed even when the limit is full; an unselected one is refused
        // with a toast once selected.size() reaches maxSelectNum.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxSelectNum) {
            selected.add(path);
        } else {
            Toast.makeText(this, "最多只能选择" + maxSelectNum + "张图片", Toast.LENGTH_SHORT).show();
        }
        // Redraws the cells so the borders follow the new selection.
        adapter.notifyDataSetChanged();
        updateDoneBtn();
    }

    private void updateDoneBtn() {
        doneBtn.setText("完成(" + selected.size() + "/" + maxSelectNum + ")");
        doneBtn.setEnabled(selected.size() > 0);
    }

    private void done() {
        // The copy fixes the result, so later changes to selected do not alter it.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, new ArrayList<String>(selected)));
        finish();
    }
}
