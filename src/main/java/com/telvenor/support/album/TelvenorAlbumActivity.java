/*
 * Runs one album request per launch, chosen by the "Action" extra: camera photo, camera video, the
 * image selector, or the newest gallery images, with results reported through
 * TelvenorAlbumHelperDelegate.getInstance(). Picked or newest images are decoded at reduced size
 * on a background thread. New ones are written to the img directory under the MD5 of their source
 * path plus ".jpg", and ones already there only get a fresh timestamp. updateTimestamp and
 * savePhotoInfo share jsonList and photoCount, and whichever completes the batch reports the list
 * and starts cleanupThread. Each stored preference value wraps the info object under its own MD5
 * key.
 */
package com.telvenor.support.album;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.mewmew.support.runtime.android.libmewutil.ContextSolution;

import com.telvenor.support.utils.CompressUtil;
import com.telvenor.support.utils.MD5Utils;
import com.telvenor.support.view.ImageSelectorActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity started by TelvenorAlbumHelperDelegate with an "Action" extra. It launches a camera
 * or picker, keeps image copies under external storage, records each image's info in the "album"
 * preferences keyed by MD5, and reports back through the delegate singleton.
 */
public class TelvenorAlbumActivity extends Activity {


    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them alongside
     * ImageSelectorActivity.REQUEST_IMAGE.
     */
    private static final int TAKE_PICTURE = 1001;           //拍照
    private static final int TAKE_VIDEO = 1002;             //拍视频

    /**
     * The launching intent, read again in handleMessage for the "num" extra.
     */
    private Intent intent;
    /**
     * Path of the camera placeholder file; it is set only by the takePhoto branch, so
     * onActivityResult can tell whether a cancelled result left an empty file to delete.
     */
    private String imgPath;
    private String videoPath;
    /**
     * Number of images still expected in the current batch: set before the decode thread starts,
     * lowered by getBitmap for each image that fails to decode, then compared with the cached
     * count in updateTimestamp.
     */
    private int photoCount;
    public static String LOCAL_DIR_IMAGE ="/com.telvenor.support.album/img/";  //本地存放图片的目录
    public static String LOCAL_DIR_VIDEO = "/com.telvenor.support.album/video/"; //本地存放视频的目录
    private String localImgDirPath;     //图片本地存储的地址
    private String localVideoDirPath;   //视频本地存储的地址
    public static String PREFS_NAME = "album";                  //本地数据key为md5,value为照片的基本信息
    private final String TAKE_PHOTO_URL = "album.takePhotoUrl";
    private final String TAKE_VIDEO_URL = "album.takeVideoUrl";
    private final String SELECT_SINGLE_PIC = "album.selectSinglePicUrl";
    private final String SELECT_MULTIPLE_PIC = "album.selectMultiplePicUrl";
    private final String GET_NEWEST_PIC = "album.getNewestPicturesUrl";
    /**
     * Info objects for one report; updateTimestamp and savePhotoInfo both append here, so a single
     * report can hold cached and newly saved images together.
     */
    private ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

    //线程删除2周前的图片及其信息
    Thread cleanupThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Scans every file in the img directory and takes its key as the name without the last
            // four characters ("ab12.jpg" gives "ab12"). File and entry are removed when the
            // stored timestamp is more than 1209600000 ms old, which is 14 × 24 × 3600 × 1000.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String localImgDirPath = sdPath + TelvenorAlbumActivity.LOCAL_DIR_IMAGE;
            File file = new File(localImgDirPath);
            File[] childFiles = file.listFiles();
            String[] result = new String[childFiles.length];
            SharedPreferences sp = ContextSolution.getApplicationContext()
                    .getSharedPreferences(TelvenorAlbumActivity.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < childFiles.length; i++) {
                String name = childFiles[i].getName();
                String key = name.substring(0, name.length() - 4);
                String json = sp.getString(key, "");
                if (result[i] != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject js = jsonObject.optJSONObject(key);
                        String time = js.optString("timestamp");
                        // 超过14天的图片删除
                        if (!TextUtils.isEmpty(time) && currentTime - Long.parseLong(time) > 1209600000L) {
                            // The media-scan broadcast after the delete lets the media store drop
                            // the removed file.
                            childFiles[i].delete();
                            editor.remove(key);
                            ContextSolution.getApplicationContext().sendBroadcast(new Intent
                                    (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(childFiles[i])));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // One commit after the loop writes all removals together.
            editor.commit();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A blank white view is all this activity shows while the camera or picker is in front.
        final View contentView = new View(this);
        contentView.setBackgroundColor(Color.WHITE);
        setContentView(contentView);
        // Runs before handleMessage so localImgDirPath and localVideoDirPath are set when capture
        // paths are built from them.
        createLocalDir();
        intent = getIntent();
        String action = getIntent().getStringExtra("Action");
        handleMessage(action);
    }

    /**
     * Dispatches on the action string. takePhoto and takeVideo first create an empty output file
     * and pass its file URI as EXTRA_OUTPUT, so the camera writes straight into the local
     * directory.
     */
    private void handleMessage(String action) {
        // The "Action" extra is required. Its values match the ACTION_ constants in
        // TelvenorAlbumHelperDelegate.
        if (action.equals("takePhoto")) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name is the MD5 of the current millisecond time, so a camera photo's entry key
            // comes from the time and not from a source path.
            imgPath = localImgDirPath + MD5Utils.getMD5String(System.currentTimeMillis() + "") + ".jpg";
            File imgFile = new File(imgPath);
            try {
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                imgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri imgUri = Uri.fromFile(imgFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            startActivityForResult(i, TAKE_PICTURE);//启动程序，拍照并返回结果

        } else if (action.equals("takeVideo")) {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            // Videos take the raw millisecond time as their name, with no MD5, and never get a
            // preference entry.
            videoPath = localVideoDirPath + System.currentTimeMillis() + ".mp4";
            File videoFile = new File(videoPath);
            try {
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri localUri = Uri.fromFile(videoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, localUri);
            startActivityForResult(intent, TAKE_VIDEO);

        } else if (action.equals("getSinglePicUrl")) {
            ImageSelectorActivity.start(this, 1, ImageSelectorActivity.MODE_SINGLE, true, true, false);
        } else if (action.equals("getMultiplePicUrl")) {
            String selectNum = intent.getStringExtra("num");
            // isNumeric accepts digits only, so "-1" or "2.5" is rejected and the activity closes
            // after the toast.
            if (!TextUtils.isEmpty(selectNum) && isNumeric(selectNum)) {
                int chooseNum = Integer.parseInt(selectNum);
                ImageSelectorActivity.start(this, chooseNum, ImageSelectorActivity.MODE_MULTIPLE, true, true, false);
            } else {
                Toast.makeText(this, "请输入正确的数量", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (action.equals("getNewestPicturesUrl")) {
            String chooseNum = intent.getStringExtra("num");
            if (!TextUtils.isEmpty(chooseNum) && isNumeric(chooseNum)) {
                // Paths come back newest first; a null cursor or no images leads to an immediate
                // empty report.
                final ArrayList<String> paths = getPath(Integer.parseInt(chooseNum));
                if (paths != null && paths.size() > 0) {
                    photoCount = paths.size();
                    // Decoding runs off the main thread. finish() below does not wait for it, and
                    // the thread keeps using this instance's fields and jsonList.
                    new Thread() {
                        public void run() {
                            getBitmap(paths);
                        }
                    }.start();
                } else {
                    TelvenorAlbumHelperDelegate.getInstance().onJSONComplete(new ArrayList<JSONObject>());
                }
            }else{
                Toast.makeText(this, "请输入正确的数量", Toast.LENGTH_LONG).show();     //提示不合法的web调用
            }
            // This branch finishes in every case, since it awaits no activity result.
            finish();
        }
    }

    /**
     * Scans from the last character back and returns false at the first non-digit; an empty string
     * returns true, which callers exclude with TextUtils.isEmpty first.
     */
    public static boolean isNumeric(String str){
        int i = str.length();
        while (--i>=0){
            if (!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }
    /**
     * 选择图片、拍照或者录制视频任务结束后回调
     *
     * @param requestCode 启动任务时加的标识
     * @param resultCode  任务回调结果
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, from the camera or the picker, goes to the cancel
        // branch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Picker results arrive under REQUEST_IMAGE. EXTRA_RESULT holds file paths that
                // convertToBitmap decodes directly.
                case ImageSelectorActivity.REQUEST_IMAGE:
                    // The cast relies on EXTRA_RESULT carrying an ArrayList of path strings.
                    final ArrayList<String> images =
                            (ArrayList<String>) data.getSerializableExtra(ImageSelectorActivity.EXTRA_RESULT);
                    // An empty selection finishes without any callback to the delegate.
                    if(images!=null && images.size() > 0){
                        photoCount = images.size();
                        new Thread() {
                            public void run() {
                                getBitmap(images);
                            }
                        }.start();
                    }
                    finish();
                    break;

                case TAKE_PICTURE:  //如果是拍照
                    // The camera has already written into imgPath; the scan broadcast adds it to
                    // the media store before its info is recorded.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(imgPath);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);
                    ArrayList<String> image = new ArrayList<String>();
                    image.add(imgPath);
                    // Here savePhotoInfo runs on the main thread and reports the single entry
                    // itself.
                    savePhotoInfo(image);
                    finish();
                    break;
                case TAKE_VIDEO:
                    // Video results skip the JSON bookkeeping and report only the path through
                    // onComplete.
                    TelvenorAlbumHelperDelegate.getInstance().onComplete(new String[]{videoPath});
                    finish();
                    break;
            }
        } else {
            // The empty placeholder of a cancelled photo has no entry, so it is removed.
            if (imgPath != null) {
                new File(imgPath).delete();
            }
            TelvenorAlbumHelperDelegate.getInstance().onCancel();
            finish();
        }
    }

    /**
     * Queries external images by DATE_ADDED descending and collects the DATA column of up to count
     * rows. The first row is added before the position check, so a count of 0 still yields one
     * path when any image exists. With count 3 and ten rows, positions 0 to 2 are added and the
     * loop stops on reaching position 3.
     */
    private ArrayList<String> getPath(int count) {
        Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (mCursor == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        if (count > mCursor.getCount()) {
            count = mCursor.getCount();
        }
        if (mCursor.moveToFirst()) {
            do {
                list.add(mCursor.getString(0));
            } while (mCursor.moveToNext() && mCursor.getPosition() < count);
        }
        mCursor.close();
        return list;
    }

    /**
     * 创建用来存储照片的目录
     */
    private void createLocalDir() {
        // When storage is not mounted, only a toast is shown and both directory paths stay null.
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "需要文件读写权限", Toast.LENGTH_LONG).show();
        } else {
            File sdFile = Environment.getExternalStorageDirectory();
            String sdPath = sdFile.getAbsolutePath();
            localImgDirPath = sdPath + LOCAL_DIR_IMAGE;
            localVideoDirPath = sdPath + LOCAL_DIR_VIDEO;
            File file = new File(localImgDirPath);
            File videoFile = new File(localVideoDirPath);

            if (!file.exists()) {
                file.mkdirs();
            } else {
                // Only the first listed file is checked. If its key ("ab12" for "ab12.jpg") has no
                // entry in the album preferences, every file in the directory is deleted so files
                // and entries match again.
                File[] childFiles = file.listFiles();
                if (childFiles.length > 0) {
                    String name = childFiles[0].getName();
                    String key = name.substring(0, name.length() - 4);
                    SharedPreferences prefs= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    String val = prefs.getString(key, "");
                    if (TextUtils.isEmpty(val)) {
                        deleteFile(file);
                    }
                }

            }
            if (!videoFile.exists()) {
                videoFile.mkdirs();
            }
        }
    }


    /**
     * 删除指定目录下的文件
     */
    public void deleteFile(File file) {
        // Deletes only the direct children, sending a media-scan broadcast for each; the directory
        // itself is kept.
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                return;
            }
            for (int i = 0; i < childFile.length; i++) {
                childFile[i].delete();
                ContextSolution.getApplicationContext().sendBroadcast(new Intent
                        (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(childFile[i])));
            }
        }
    }

    /**
     * 把从文件夹中获得的图片路径转换成bitmap
     *
     * @param path 路径list
     */
    private void getBitmap(ArrayList<String> path) {

        // photos maps a target file name to its decoded bitmap; existPoto collects MD5s whose
        // target file is already on disk.
        Map<String, Bitmap> photos = new HashMap<String, Bitmap>();
        ArrayList<String> existPoto = new ArrayList<String>();
        for (String key : path) {
            // Decoded by power-of-two sampling to no less than about 680×480 where the source
            // allows; null on failure.
            Bitmap photo = convertToBitmap(key, 680, 480);
            if (photo != null) {
                // The key is the MD5 of the source path, so a picture picked again from the same
                // path maps to the same local name and counts as cached.
                String md5 = MD5Utils.getMD5String(key);
                Log.d("MD5", md5);
                String photoName = md5 + ".jpg";
                File file = new File(localImgDirPath, photoName);
                if (!file.exists()) {
                    photos.put(photoName, photo);
                } else {
                    existPoto.add(md5);
                }
            } else {
                // A picture that does not decode is neither saved nor waited for.
                photoCount--;
            }
        }
        // This runs before saving, so cached entries are already in jsonList when savePhotoInfo
        // reports. With nothing decoded it reports the empty list.
        if (existPoto.size() > 0 || photoCount == 0) {
            updateTimestamp(existPoto);
        }
        if (photos.size() > 0) {
            savePhotoToSDCard(photos);
        }

    }

    /**
     * 按目标宽高缩小采样读取图片，失败时返回null
     */
    public Bitmap convertToBitmap(String path, int w, int h) {
        // The first pass with inJustDecodeBounds reads only the size into outWidth and outHeight.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // 设置想要的大小
            int newWidth = w;
            int newHeight = h;

            // 缩放比，宽和高都不小于目标大小的两倍时加倍
            int scale = 1;
            // Example: for a 4000×3000 source and a 680×480 target, scale goes to 2 (halves of
            // 2000×1500 still fit), then 4 (1000×750), and stops there since 500 < 680. The image
            // decodes at 1000×750.
            while (true) {
                if (opts.outWidth / scale / 2 >= newWidth
                        && opts.outHeight / scale / 2 >= newHeight) {
                    scale *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            opts2.inSampleSize = scale;
            // createBitmap on a null decode result throws, and the catch turns that into null, so
            // an unreadable path reaches getBitmap as null.
            return Bitmap.createBitmap(BitmapFactory.decodeFile(path, opts2));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Writes each bitmap as PNG at quality 100 under its MD5 file name. Only files whose compress
     * returned true are passed on, and a file whose stream fails to open or write is deleted.
     */
    private void savePhotoToSDCard(Map<String, Bitmap> map) {
        ArrayList<String> photoPaths = new ArrayList<String>();
        for (String key : map.keySet()) {
            Log.d("map", "key= " + key + " and value= "
                    + map.get(key));
            File photoFile = new File(localImgDirPath, key);
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                fos = new FileOutputStream(photoFile);
                bos = new BufferedOutputStream(fos);
                if (map.get(key) != null) {
                    if (map.get(key).compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                        bos.flush();
                        photoPaths.add(photoFile.getAbsolutePath());
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Runs even if every write failed; it then reports jsonList as updateTimestamp left it.
        savePhotoInfo(photoPaths);

    }

    /**
     * 照片存储之后，把照片的基本信息保存在本地
     *
     * @param filePath 所有照片的路径
     */

    private void savePhotoInfo(ArrayList<String> filePath) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Each saved file goes through CompressUtil.scaledBitmap before any entry is written.
        for(int j = 0; j<filePath.size();j++){
            Log.d("CompressUtil", "start Compress images");
            CompressUtil.scaledBitmap(filePath.get(j),667,90);
        }
        for (int i = 0; i < filePath.size(); i++) {
            String path = filePath.get(i);

            JSONObject json = new JSONObject();
            JSONObject js = new JSONObject();
            // The MD5 is the file name between the last "/" and the four-character extension, so
            // ".../img/ab12.jpg" gives "ab12".
            String md5 = path.substring(path.lastIndexOf("/") + 1, path.length() - 4);
            Log.d("sub", md5);
            try {
                js.put("local", path);
                js.put("type", ".jpg");
                js.put("timestamp", System.currentTimeMillis() + "");
                js.put("md5", md5);
                // The info object is nested under its own MD5 key, which is the shape
                // cleanupThread, updateTimestamp and the delegate's lookups unwrap with
                // optJSONObject.
                json.put(md5, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString(md5, json.toString());
            // The inner object, not the wrapper, goes into jsonList and reaches the callback.
            jsonList.add(js);
        }

        // commit() writes synchronously, so the entries are stored before the delegate is called.
        editor.commit();
        TelvenorAlbumHelperDelegate.getInstance().onJSONComplete(jsonList);
        // cleanupThread is one Thread object, and start() can succeed only once on it.
        cleanupThread.start();
    }

    /**
     * Implemented by TelvenorAlbumHelperDelegate; the activity reaches it through getInstance().
     */
    interface ActionListener {
        void onComplete(String[] paths);

        void onCancel();

        /**
         * Receives a batch's info objects; an empty list means nothing was found or decoded.
         */
        void onJSONComplete(ArrayList<JSONObject> json);
    }

    /**
     * 更新没过期的图片的时间戳
     *
     * @param existPoto 已经存在的图片
     */
    private void updateTimestamp(ArrayList<String> existPoto) {
        // For each cached MD5, reads its stored wrapper, replaces the inner timestamp with the
        // current time and writes it back, so cleanupThread counts the 14 days afresh for a reused
        // picture.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String name : existPoto) {
            // A missing entry gives "", which the JSONObject constructor rejects with
            // JSONException, so that MD5 is skipped and not added to jsonList.
            String val = sp.getString(name, "");
            try {
                JSONObject jsonObject = new JSONObject(val);
                JSONObject json = jsonObject.optJSONObject(name);
                json.put("timestamp", System.currentTimeMillis() + "");
                jsonObject.put(name, json);
                editor.putString(name, jsonObject.toString());
                jsonList.add(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        editor.commit();
        // This reports only when every decoded picture was already cached. Otherwise savePhotoInfo
        // reports later, with these entries included.
        if (existPoto.size() == photoCount) {

            TelvenorAlbumHelperDelegate.getInstance().onJSONComplete(jsonList);
            cleanupThread.start();
        }

    }
}
