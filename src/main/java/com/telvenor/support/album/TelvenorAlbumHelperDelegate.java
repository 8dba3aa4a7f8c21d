/*
 * Turns each request into a TelvenorAlbumActivity launch whose "Action" extra names the task, and
 * passes the activity's results from the ActionListener methods to the stored Function callbacks.
 * The request methods store their callbacks before startAct, so results go to the most recent
 * request. The other public methods read and edit the "album" preferences and the img directory
 * directly, where each value wraps a photo's info object under its MD5 key.
 */
package com.telvenor.support.album;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.mewmew.support.runtime.android.libmewchan.core.Function;
import cn.mewmew.support.runtime.android.libmewchan.telvenor.Helper;
import cn.mewmew.support.runtime.android.libmewutil.CollectionSolution;
import cn.mewmew.support.runtime.android.libmewutil.ContextSolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge that starts TelvenorAlbumActivity for each action and holds the callbacks that
 * activity results invoke. Only one request's callbacks are kept, and each call overwrites the
 * previous ones.
 */
public class TelvenorAlbumHelperDelegate implements Helper.Delegate, TelvenorAlbumActivity.ActionListener {

    public static final String ACTION_TAKE_PHOTO = "takePhoto";                 //拍照
    public static final String ACTION_TAKE_VIDEO = "takeVideo";                 //录像
    public static final String ACTION_SELECT_SINGLE_PIC = "getSinglePicUrl";    //选择图片
    public static final String ACTION_SELECT_MULTIPLE_PIC = "getMultiplePicUrl";//选择多张图片
    public static final String ACTION_GET_NEWEST_PIC = "getNewestPicturesUrl";  //获取最新图片
    private Function mCallback;                                                 //结果回调
    /**
     * Invoked by onCancel with an empty list.
     */
    private Function mGoBackwardCallback;                                       //goBackward回调
    private static TelvenorAlbumHelperDelegate instance = null;                  //单例模式

    private TelvenorAlbumHelperDelegate() {

    }

    /**
     * Double-checked creation: the unlocked check skips locking once the instance exists, and the
     * check inside the lock stops two threads from each creating one.
     */
    public static TelvenorAlbumHelperDelegate getInstance() {
        if (instance == null)
            synchronized (TelvenorAlbumHelperDelegate.class) {
                if (instance == null)
                    instance = new TelvenorAlbumHelperDelegate();
            }
        return instance;
    }

    /**
     * 拍照
     */
    public void takePhoto(Function callback, Function goBackwardCallback) {
        mCallback = callback;
        mGoBackwardCallback = goBackwardCallback;
        startAct(ACTION_TAKE_PHOTO, null);

    }

    /**
     * 录像
     */
    public void takeVideo(Function callback, Function goBackwardCallback) {
        mCallback = callback;
        mGoBackwardCallback = goBackwardCallback;
        startAct(ACTION_TAKE_VIDEO, null);
    }

    /**
     * 选择单张图片
     */
    public void getSinglePicUrl(Function callback, Function goBackwardCallback) {
        mCallback = callback;
        mGoBackwardCallback = goBackwardCallback;
        startAct(ACTION_SELECT_SINGLE_PIC, null);
    }

    public void getMultiplePicUrl(String selectNum, Function callback, Function goBackwardCallback) {
        mCallback = callback;
        mGoBackwardCallback = goBackwardCallback;
        startAct(ACTION_SELECT_MULTIPLE_PIC, selectNum);
    }

    /**
     * Sets only mCallback; mGoBackwardCallback keeps whatever an earlier request stored.
     */
    public void getNewestPicUrl(String chooseNum, Function callback) {
        mCallback = callback;
        startAct(ACTION_GET_NEWEST_PIC, chooseNum);
    }

    @Override
    public Object onTelvenorActionExecuted(Map<String, Object> action, Object callback) {

        // Returns null for any action map and callback.
        return null;
    }

    /**
     * 更新图片的基本信息
     *
     * @param callback 回调函数
     */
    public void updatePhotoInfo(String md5, String key, String value, Function callback) {
        // Reads the wrapper stored for md5, sets key to value in its inner object and writes the
        // wrapper back; key "local" with a new path, for example, replaces the stored path.
        SharedPreferences sp = ContextSolution.getApplicationContext().getSharedPreferences(TelvenorAlbumActivity.PREFS_NAME, Context.MODE_PRIVATE);
        String val = sp.getString(md5, "");
        try {
            JSONObject json = new JSONObject(val);
            JSONObject jsonObject = json.optJSONObject(md5);
            jsonObject.put(key, value);
            json.put(md5, jsonObject);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(md5, json.toString());
            // apply() writes to disk asynchronously, while the in-memory preferences show the
            // change at once.
            editor.apply();
            // The callback receives the updated inner object.
            callback.invoke(CollectionSolution.generateList(jsonObject), null);
        } catch (JSONException e) {
            e.printStackTrace();
            // No entry under that MD5: the callback gets no entry.
            callback.invoke(CollectionSolution.generateList(), null);
        }
    }

    /**
     * 清除掉所有的照片的JSON信息和照片文件
     *
     * @param callback 回调函数
     */
    public void clearCache(Function callback) {
        // Deletes every file directly in the img directory with a media-scan broadcast for each,
        // then empties the whole album preferences file.
        File sdFile = Environment.getExternalStorageDirectory();
        String sdPath = sdFile.getAbsolutePath();
        String localImgDirPath = sdPath + TelvenorAlbumActivity.LOCAL_DIR_IMAGE;
        File file = new File(localImgDirPath);
        File[] childFiles = file.listFiles();
        // An empty or missing directory is removed; the preferences are cleared either way.
        if (childFiles == null || childFiles.length == 0) {
            file.delete();
        } else {
            for (int i = 0; i < childFiles.length; i++) {
                childFiles[i].delete();
                ContextSolution.getApplicationContext().sendBroadcast(new Intent
                        (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(childFiles[i])));
            }
        }
        SharedPreferences sp = ContextSolution.getApplicationContext().getSharedPreferences(TelvenorAlbumActivity
                .PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
        callback.invoke(CollectionSolution.generateList(), null);
    }

    /**
     * 获取本地目录中所有照片的JSON信息
     *
     * @param callback 回调函数
     */
    public void getAllPhotoInfo(Function callback) {
        File sdFile = Environment.getExternalStorageDirectory();
        String sdPath = sdFile.getAbsolutePath();
        String localImgDirPath = sdPath + TelvenorAlbumActivity.LOCAL_DIR_IMAGE;
        File file = new File(localImgDirPath);
        File[] childFiles = file.listFiles();
        // A missing directory holds no photos.
        if (childFiles == null) {
            childFiles = new File[0];
        }
        // Each slot holds the raw stored string for that file's key (its name minus the last four
        // characters). The list follows directory order, gives "" for a file with no entry, and
        // keeps the MD5 wrapper in each value.
        String[] result = new String[childFiles.length];
        SharedPreferences sp = ContextSolution.getApplicationContext().getSharedPreferences(TelvenorAlbumActivity.PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < childFiles.length; i++) {
            String name = childFiles[i].getName();
            result[i] = sp.getString(name.substring(0, name.length() - 4), "");
        }
        callback.invoke(CollectionSolution.generateList(result), null);
    }

    /**
     * 查找同md5下的本地地址
     *
     * @param md5      图片的Md5
     * @param callback 回调函数
     */
    public void getUrlByMd5(String md5, Function callback) {
        SharedPreferences sp = ContextSolution.getApplicationContext().getSharedPreferences(TelvenorAlbumActivity.PREFS_NAME, Context.MODE_PRIVATE);
        String json = sp.getString(md5, "");
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString gives "" when the inner object has no "local" value.
            String localPath = jsonObject.optJSONObject(md5).optString("local");
            callback.invoke(CollectionSolution.generateList(localPath), null);
            Log.d("getUrlByMd5", localPath);
        } catch (JSONException e) {
            e.printStackTrace();
            // No entry under that MD5: the callback gets no path.
            callback.invoke(CollectionSolution.generateList(), null);
        }


    }

    /**
     * 启动activity
     *
     * @param action 动作类别
     * @param num    选择图片数量，默认只有选择一张图片功能时，num为null
     */
    private void startAct(String action, String num) {
        Intent i = new Intent(ContextSolution.getApplicationContext(), TelvenorAlbumActivity.class);
        i.putExtra("Action", action);
        // num is passed only for the multiple and newest actions, as a string the activity checks
        // with isNumeric.
        if (num != null) {
            i.putExtra("num", num);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextSolution.getApplicationContext().startActivity(i);

    }

    @Override
    public void onComplete(String[] paths) {
        // paths holds the single video path sent by TelvenorAlbumActivity.
        mCallback.invoke(CollectionSolution.generateList(paths), null);

    }

    @Override
    public void onJSONComplete(ArrayList<JSONObject> json) {
        Log.d("JSONList", json.size() + "");
        // With no callback set, the list size is only logged.
        if (mCallback != null) {
            mCallback.invoke(CollectionSolution.generateList(json), null);
        }
    }

    @Override
    public void onCancel() {
        // A cancel passes an empty list to the goBackward callback.
        ArrayList<Object> list = new ArrayList<Object>();
        mGoBackwardCallback.invoke(CollectionSolution.generateList(list),null);
    }
}
