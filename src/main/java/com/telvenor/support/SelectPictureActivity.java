/*
 * Runs a demo screen that takes photos and videos, picks gallery images and lists the newest
 * gallery images, and reports each result as a command map through executeTelvenorCommand.
 * Requests come either from the four buttons or from a map passed to setTelvenorData, whose "from"
 * value picks the action. Picked images are downscaled on a background thread, saved as JPEG
 * copies named by MD5Utils hash in an app folder on external storage, and given one JSON record
 * each in the "album" preferences. createLocalDir must run first because every file step reads
 * localImgDirPath. imgPath and videoPath are set just before the camera starts and read again in
 * onActivityResult.
 */
package com.telvenor.support;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.mewmew.support.runtime.android.libmewchan.telvenor.ExtendedActivity;
import cn.mewmew.support.runtime.android.libmewutil.CollectionSolution;
import cn.mewmew.support.runtime.android.libmewutil.TypeSolution;

import com.telvenor.support.utils.MD5Utils;
import com.telvenor.support.view.ImageSelectorActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPictureActivity extends ExtendedActivity implements View.OnClickListener{

    private Button choosePicBtn, takePicBtn, takeVideoBtn, getPicBtn;
    private EditText numEditText;
    private ListView pathListView;
    /**
     * imgPath and videoPath hold the target of the latest capture request, so only one capture
     * result can be matched at a time; the two dir paths are set only by createLocalDir.
     */
    private String imgPath, localImgDirPath, videoPath, localVideoDirPath;

    /**
     * Appended to the external storage root path, so each value must start and end with a slash
     * for the file names added later to land inside the folder.
     */
    public static String LOCAL_DIR_IMAGE = "/com.example.selectpicdemo/img/"; //本地图片存储的文件夹名
    public static String LOCAL_DIR_VIDEO = "/com.example.selectpicdemo/video/"; //本地视频存储的文件夹名

    /**
     * One preferences file is shared by getBitmap, savePhotoInfo, getPhotoInfo, updatePhotoInfo
     * and clearCache.
     */
    private static String PREFS_NAME = "album";

    /**
     * These codes must differ from ImageSelectorActivity.REQUEST_IMAGE so that onActivityResult
     * can tell camera results from selector results.
     */
    private static final int TAKE_PICTURE = 1001;  //拍照时的requestCode
    private static final int TAKE_VIDEO = 1002;  //拍视频时的requestCode

    /**
     * Compared with the "from" entry of the incoming map in handleMessage; any other value
     * triggers nothing.
     */
    private final String TAKE_PHOTO_URL = "album.takePhotoUrl";
    private final String TAKE_VIDEO_URL = "album.takeVideoUrl";
    private final String SELECT_SINGLE_PIC = "album.selectSinglePicUrl";
    private final String SELECT_MULTIPLE_PIC = "album.selectMultiplePicUrl";
    private final String GET_NEWEST_PIC = "album.getNewestPicturesUrl";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate");
        setContentView(R.layout.activity_main);
        choosePicBtn = findViewById(R.id.choose_pic);
        takePicBtn = findViewById(R.id.take_pic);
        takeVideoBtn = findViewById(R.id.take_video);
        getPicBtn = findViewById(R.id.get_pic);
        numEditText = findViewById(R.id.editText);
        pathListView = findViewById(R.id.lv_path);

        choosePicBtn.setOnClickListener(this);
        takeVideoBtn.setOnClickListener(this);
        takePicBtn.setOnClickListener(this);
        getPicBtn.setOnClickListener(this);

        // createLocalDir must come before clearCache, which builds its File from localImgDirPath.
        createLocalDir(); //创建本地存储图片和视频的主文件夹
        clearCache(); //清除本地所有图片
        // getPhotoInfo only logs the stored records for these three fixed keys; nothing else reads
        // the result.
        String[] tmpList = {
                "2171c1ecd8e06538f8c86f96ba7f8661",
                "d2980c3f508d5add0c66cfd5507178bd",
                "e47fa7c1adca3d17ec301aef2294ada4"
        };
        getPhotoInfo(tmpList);
    }

    private void createLocalDir(){
        // The dir paths are set only when storage is mounted; otherwise a toast is shown and both
        // stay null.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            //获取扩展存储设备(外存)的文件目录
            File sdDir = Environment.getExternalStorageDirectory();
            String sdPath = sdDir.getAbsolutePath();
            localImgDirPath = sdPath + LOCAL_DIR_IMAGE;  //本地存储图片的文件夹路径(sd卡名下)
            localVideoDirPath = sdPath + LOCAL_DIR_VIDEO;  //本地存储视频的文件夹路径(sd卡名下)

            File localImgDir = new File(localImgDirPath);
            File localVideoDir = new File(localVideoDirPath);
            if(!localImgDir.exists()){
                 localImgDir.mkdirs();
            }
            if(!localVideoDir.exists()){
                 localVideoDir.mkdirs();
            }
        }else{
            Toast.makeText(this, "需要文件读写权限", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a non-null payload with a non-null "from" entry is handed on, so handleMessage can call
     * equals on it without a null check.
     */
    @Override
    public void setTelvenorData(Object telvenorData) {
        super.setTelvenorData(telvenorData);
        Log.d("MainActivity", "telvenorData");
        if (telvenorData != null) {
            Map<String, Object> map = (Map<String, Object>) TypeSolution.cast(telvenorData);
            String from = (String) map.get("from");
            if (from != null) {
                handleMessage(map);
            }
        }
    }

    /**
     * Each branch handles one "from" constant, and the two count-based branches read the count as
     * a string from "content". Capture branches only start the camera, and the command is sent
     * later from onActivityResult.
     */
    private void handleMessage(Map map) {
        String from = (String) map.get("from");
        if (from.equals(TAKE_PHOTO_URL)) { //拍照
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The millisecond timestamp gives each capture its own name, for example
            // 1700000000000.jpg, inside the image folder.
            imgPath = localImgDirPath + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(imgPath);
            // An old file with the same name is removed and an empty one created for the camera to
            // write into. A failing createNewFile is only printed, and the camera is still
            // started.
            try {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri outputFileUri = Uri.fromFile(imageFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The result returns through onActivityResult with TAKE_PICTURE, which reads imgPath
            // again, so the field must not change in between.
            startActivityForResult(i, TAKE_PICTURE);

        } else if (from.equals(TAKE_VIDEO_URL)) { //录像
            // 起动录像机
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            // Same scheme as the photo branch, with an .mp4 file in the video folder that is
            // reported under TAKE_VIDEO.
            videoPath = localVideoDirPath + System.currentTimeMillis() + ".mp4";
            File file = new File(videoPath);
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(intent, TAKE_VIDEO);
        } else if (from.equals(SELECT_SINGLE_PIC)) { //选择一张图片
            // Single mode with a limit of 1; the result comes back as REQUEST_IMAGE.
            ImageSelectorActivity.start(this, 1, ImageSelectorActivity.MODE_SINGLE, true, true, false);
        } else if (from.equals(SELECT_MULTIPLE_PIC)) { //选择多张图片，content为最多可选的数量
            String num = (String) map.get("content");
            // isEmpty is checked first because isNumeric returns true for an empty string. For
            // example, content "3" lets the user pick up to three images, and "a3" or "-3" shows
            // the toast.
            if (!TextUtils.isEmpty(num) && isNumeric(num)) {
                int count = Integer.parseInt(num);
                ImageSelectorActivity.start(this, count, ImageSelectorActivity.MODE_MULTIPLE, true, true, false);
            } else {
                Toast.makeText(SelectPictureActivity.this, "请输入正确的数量", Toast.LENGTH_LONG).show();
            }
        } else if (from.equals(GET_NEWEST_PIC)) { //获取图片库最新的几张图片
            String num = (String) map.get("content");
            if (!TextUtils.isEmpty(num) && isNumeric(num)) {
                int count = Integer.parseInt(num);
                // A null array (no cursor) sends nothing, and an empty array still sends the
                // command with an empty list.
                String[] pathList = getPath(count);
                if (pathList != null) {
                    List<String> paths = Arrays.asList(pathList);
                    executeTelvenorCommand(CollectionSolution.generateMap("command", "getNewestPictures", "pathValue", paths));
                }
            } else {
                Toast.makeText(SelectPictureActivity.this, "请输入正确的数量", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scans from the last character back and stops at the first non-digit. A sign or decimal point
     * makes it false, and an empty string skips the loop and returns true.
     */
    public static boolean isNumeric(String str) {
        int i = str.length();
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code the image selector returns with. Its result list comes in the
                // EXTRA_RESULT extra.
                case ImageSelectorActivity.REQUEST_IMAGE: //从图片选择器返回
                    // The selector returns the chosen file paths as a serializable ArrayList in
                    // EXTRA_RESULT.
                    ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra(ImageSelectorActivity.EXTRA_RESULT);
                    // Decoding and saving copies runs off the main thread and is not awaited. The
                    // commands and the result screen below go ahead at once, using the original
                    // paths.
                    new Thread(){
                        @Override
                        public void run() {
                            getBitmap(images);
                        }
                    }.start();
                    // Two or more paths send selectMultiple with a list, exactly one sends
                    // selectSingle with a single string, and an empty or null list sends nothing
                    // but still opens the result screen.
                    if (images != null && images.size() > 1) {
                        executeTelvenorCommand(CollectionSolution.generateMap("command", "selectMultiple", "count", images.size(), "pathValue", images));
                    } else if (images != null && images.size() == 1) {
                        executeTelvenorCommand(CollectionSolution.generateMap("command", "selectSingle", "pathValue", images.get(0)));
                    }
                    startActivity(new Intent(this, SelectResultActivity.class).putExtra("extraImages", images));
                    break;
                case TAKE_PICTURE: //拍照时会用
                    // The scanner broadcast asks the media store to index the new photo, so later
                    // getPath queries, which read the media store, can include it.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(imgPath));
                    intent.setData(uri);
                    sendBroadcast(intent);
                    executeTelvenorCommand(CollectionSolution.generateMap("command", "takePhoto", "pathValue", imgPath));
                    break;
                case TAKE_VIDEO:
                    // Reports the path chosen before the recorder started; nothing here checks
                    // that the recorder wrote to it.
                    executeTelvenorCommand(CollectionSolution.generateMap("command", "takeVideo", "pathValue", videoPath));
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // These branches repeat handleMessage for the buttons, except that picking is always
        // multiple with a fixed limit of 9.
        if(R.id.choose_pic == v.getId()){ //选取多张图片
            ImageSelectorActivity.start(this, 9, ImageSelectorActivity.MODE_MULTIPLE, true, true, false);

        }else if(R.id.take_pic == v.getId()){ //拍照
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imgPath = localImgDirPath + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(imgPath);
            try {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri outputFileUri = Uri.fromFile(imageFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(i, TAKE_PICTURE);
        }else if(R.id.take_video == v.getId()){ //拍视频
            // 起动录像机
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            videoPath = localVideoDirPath + System.currentTimeMillis() + ".mp4";
            File file = new File(videoPath);
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(intent, TAKE_VIDEO);
        }else if(R.id.get_pic == v.getId()){ //获取图片库前几张图片
            // Only emptiness is checked here, and the text goes straight to Integer.parseInt
            // below.
            if(TextUtils.isEmpty(numEditText.getText())){
                Toast.makeText(SelectPictureActivity.this, "输入的数量不能为空", Toast.LENGTH_LONG).show();
            }else{
                // Hides the keyboard so the list filled below is not covered.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String[] pathList = getPath(Integer.parseInt(numEditText.getText().toString()));
                if(pathList != null){
                    List<String> paths = Arrays.asList(pathList);
                    // The paths are shown in the list and also sent in the same getNewestPictures
                    // command as the handleMessage branch.
                    pathListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pathList));
                    executeTelvenorCommand(CollectionSolution.generateMap("command", "getNewestPictures", "pathValue", paths));
                }
            }
        }
    }

    /**
     * 获取前number张图片路径
     * @param number 要获取的数量
     */
    private String[] getPath(int number) {
        // Only the DATA column (file path) is read, so getString(0) below is that path; sorting by
        // DATE_ADDED descending puts the newest image first.
        String[] proj = { MediaStore.Images.Media.DATA }; //检索字段
        //根据添加时间降序获取图片
        Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "",
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (mCursor != null) {
           // The request is clamped to the row count, so asking for 5 with 3 images gives a 3-slot
           // array.
           if(number > mCursor.getCount()){
               number = mCursor.getCount();
           }
            String[] pathList = new String[number];
            String path;
            // The cursor position is used as the array index. For number 2 and 10 rows, positions
            // 0 and 1 are filled, then the move to position 2 meets the limit and ends the loop.
            // For number 0 the loop is skipped and an empty array is returned.
            if (number > 0 && mCursor.moveToFirst()) {
                do {
                    path = mCursor.getString(0);
                    Log.d("Tag", mCursor.getPosition()+"");
                    pathList[mCursor.getPosition()] = path;
                    if(!mCursor.moveToNext() || mCursor.getPosition() >= number) break;
                } while (true);
            }
            // The cursor is closed on every non-null path before returning.
            mCursor.close();
            return pathList;
        }
        return null;
    }

    /**
     * 将选中的图片压缩成bitmap存入SD卡
     */
    private void getBitmap(ArrayList<String> path){
        // photos collects only images that have no copy yet, keyed by hash plus ".jpg"; existPoto
        // collects hashes of copies already on disk so that only their timestamp is refreshed.
        Map<String,Bitmap> photos = new HashMap<>();
        ArrayList<String> existPoto = new ArrayList<>();
        for(String s : path){
            // Every path is decoded, even one whose copy already exists and whose bitmap is then
            // dropped.
            Bitmap photo = convertToBitmap(s, 680, 480);
            String fileName = MD5Utils.getMD5String(s);
            Log.d("MD5", fileName);
            fileName += ".jpg";
            File file = new File(localImgDirPath, fileName);
            if (!file.exists()){
                photos.put(fileName, photo);
            }else{
                existPoto.add(MD5Utils.getMD5String(s));
            }
        }
        if (existPoto.size()>0){
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            for (String exist : existPoto){
                // A hash without a stored record gives the empty default, which does not parse as
                // JSON, so the JSONException is caught and that entry is skipped.
                String photoInfo = sp.getString(exist, "");
                try {
                    JSONObject json = new JSONObject(photoInfo);
                    JSONObject tmp = json.optJSONObject(exist);
                    tmp.put("timestamp", System.currentTimeMillis()+"");
                    json.put(exist, tmp);
                    editor.putString(exist, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // commit writes synchronously, which this thread can afford because it is not the main
            // thread.
            editor.commit();
        }
        // New copies are written and recorded only after existing records are refreshed.
        savePhotoToSDCard(photos);
    }

    /**按指定大小，把图片转化为bitmap
     */
    public Bitmap convertToBitmap(String imgPath, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the size (inJustDecodeBounds) without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        int width = opts.outWidth;  //获取图片的原始宽度
        int height = opts.outHeight; //获取图片原始高度
        int destWidth = w;
        int destHeight = h;
        //缩放的比例
        int ratio = 1;
        // The ratio doubles while both halved sides still reach the target. For example, 4000x3000
        // against 680x480 goes 1, 2, 4, then stops because 4000/4/2 = 500 is below 680, so the
        // image decodes at about 1000x750. A file that cannot be read has size 0 and stays at
        // ratio 1.
        while(width / ratio / 2 >= destWidth && height / ratio / 2 >= destHeight ){
            ratio = ratio * 2;
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = ratio;//设置缩放比例
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, newOpts);
        // A file that does not decode gives null, which savePhotoToSDCard skips.
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap);
    }

    /**
     * Each bitmap is written as a JPEG under its map key in the image folder. Paths that were
     * written are collected and passed to savePhotoInfo.
     */
    private void savePhotoToSDCard(Map<String,Bitmap> photos){
        ArrayList<String> filePath = new ArrayList<String>();
        FileOutputStream fos;
        BufferedOutputStream bos;
        for (String img_name : photos.keySet()){
            Log.d("map","key= "+ img_name + " and value= " + photos.get(img_name));
            File photoFile = new File(localImgDirPath, img_name);
            fos = null;
            bos = null;
            try {
                fos = new FileOutputStream(photoFile);
                bos = new BufferedOutputStream(fos);
                // A null bitmap or a compress that returns false is not added to filePath, so no
                // record is stored for it.
                if (photos.get(img_name) != null) {
                    if (photos.get(img_name).compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                        bos.flush();
                        filePath.add(photoFile.getAbsolutePath());
                    }
                }
            } catch(FileNotFoundException e) {
                // On a failed open or write, the partial file is deleted so no broken copy stays
                // behind.
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                // Both streams are closed in finally; closing bos first flushes it into fos.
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
        // Only files that were written get a preferences record.
        savePhotoInfo(filePath);
    }

    /**
     * 保存图片信息到Preferences文件中
     */
    private void savePhotoInfo(ArrayList<String> filePath){
        // Each record is stored under the hash, with a JSON value of the form {hash: {local, type,
        // timestamp}}, so readers must look up the hash twice.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for(String value: filePath){
            JSONObject json = new JSONObject();
            JSONObject js = new JSONObject();
            // The hash is recovered from the path by cutting after the last slash and dropping the
            // four characters of ".jpg"; for example, /x/img/abc123.jpg gives abc123.
            String sub = value.substring(value.lastIndexOf("/") + 1, value.length()-4);
            Log.d("sub", sub);
            try {
                js.put("local", value);
                js.put("type", ".jpg");
                js.put("timestamp", System.currentTimeMillis()+"");
                json.put(sub, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A record already stored under the same hash is replaced, including its timestamp.
            editor.putString(sub, json.toString());
        }
        editor.commit();
    }

    /**
     * Reads the record stored for each key and only logs it; a missing key logs the empty default.
     */
    private void getPhotoInfo(String[] md5list){
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        for(int i=0; i<md5list.length; i++){
            String value = preferences.getString(md5list[i], "");
            Log.d("value", value);
        }
    }

    /**
     * Reads one record, sets key to value in its inner object and writes it back. A record that
     * does not parse is left unchanged, with the JSONException only printed.
     */
    private void updatePhotoInfo(String md5, String key, String value){
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String photoInfo = sp.getString(md5, "");
        try {
            JSONObject json = new JSONObject(photoInfo);
            JSONObject tmp = json.optJSONObject(md5);
            tmp.put(key, value);
            json.put(md5, tmp);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(md5, json.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空SD卡图片文件夹中的所有文件并且清空Preferences文件里的数据
     */
    private void clearCache(){
        File dir = new File(localImgDirPath);
        File[] files = dir.listFiles();
        // With an empty or missing folder it returns before the preferences are cleared, so
        // entries without files are kept. The folder itself stays for the photos and copies.
        if (files == null || files.length==0){
            return;
        }
        // Only direct entries of the folder are removed; File.delete fails on a non-empty
        // subfolder, and its result is not checked.
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();//创建编辑器对象
        editor.clear().commit();
    }

    /**
     * 查看SD卡图片文件夹中的所有文件
     */
    private void getCache(){
        // Only lists the names of files in the image folder to the log, changing nothing.
        File dir = new File(localImgDirPath);
        File[] files = dir.listFiles();
        if (files == null || files.length==0){
            return;
        }
        for (int i = 0; i < files.length; i++) {
            Log.d("cache", files[i].getName());
        }
    }

}
