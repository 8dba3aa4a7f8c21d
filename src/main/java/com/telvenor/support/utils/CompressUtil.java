package com.telvenor.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressUtil {
    public static final String TAG = "CompressUtil";
    /**
     * Overwrites the file at fullPath with a copy scaled to targetWidth. A missing file gives back
     * the path unchanged.
     */
    public static String scaledBitmap(String fullPath, int targetWidth, int compressQuality) {
        Log.w(TAG, "scaledBitmap " + fullPath);
        File f = new File(fullPath);
        if(f.exists()){
            Bitmap bit = BitmapFactory.decodeFile(fullPath);

            // Height follows the source ratio and is truncated by the cast, e.g. 1000x600 at width
            // 500 gives 300.
            int height = (int) ((float) targetWidth * bit.getHeight() / bit.getWidth());  //保持宽高比
            Bitmap bm = Bitmap.createScaledBitmap(bit, targetWidth, height, true);
            fullPath = saveBitmap(bm, fullPath, compressQuality);
        }

        return fullPath;
    }

    public static String saveBitmap(Bitmap bm, String fullPath, int compressQuality) {
        Log.w(TAG, "saveBitmap()");
        try {
            File file=new File(fullPath);
            if(!file.exists()){
                file.createNewFile();
            }else{
                file.delete();//先删除
                file.createNewFile();//重新创建个空文件
            }
            FileOutputStream out = new FileOutputStream(file);

            // The format comes from the text after the last dot. Anything not containing "png" is
            // written as JPEG, and PNG ignores compressQuality.
            String imageType = fullPath.substring(fullPath.lastIndexOf(".")).toLowerCase(); //全小写
            if(imageType.contains("png")){
                bm.compress(Bitmap.CompressFormat.PNG, compressQuality, out);
            }else{
                bm.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
            }
            out.flush();
            out.close();
            Log.w(TAG, "compressed image saved " + file.getAbsolutePath());
            // The absolute path is returned only on success. After an exception the given path
            // comes back as it was.
            fullPath = file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "FileNotFoundException" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException" + e.getMessage());
        }

        return fullPath;
    }
}
