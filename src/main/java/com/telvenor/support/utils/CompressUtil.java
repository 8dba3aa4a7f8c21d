/*
 * Rescales an image file in place to a given width, keeping its aspect ratio, and encodes bitmaps
 * back to disk as PNG or JPEG according to the path's extension. scaledBitmap decodes and scales
 * the file, then hands the result to saveBitmap, which returns the absolute path on success and
 * the given path otherwise.
 */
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
     * Overwrites the file at fullPath with a copy scaled to targetWidth. A missing file, or one
     * that does not decode, gives back the path unchanged.
     */
    public static String scaledBitmap(String fullPath, int targetWidth, int compressQuality) {
        Log.w(TAG, "scaledBitmap " + fullPath);
        File f = new File(fullPath);
        if(f.exists()){
            Bitmap bit = BitmapFactory.decodeFile(fullPath);
            if(bit == null){
                return fullPath;
            }

            // A 4000 by 3000 image with targetWidth 1000 gives 1000 * 3000 / 4000 = 750; the float
            // cast stops integer division from truncating early.
            int height = (int) ((float) targetWidth * bit.getHeight() / bit.getWidth());  //保持宽高比
            Bitmap bm = Bitmap.createScaledBitmap(bit, targetWidth, height, true);
            fullPath = saveBitmap(bm, fullPath, compressQuality);
        }

        return fullPath;
    }

    public static String saveBitmap(Bitmap bm, String fullPath, int compressQuality) {
        Log.w(TAG, "saveBitmap()");
        // 先写入临时文件，写完整后再替换原图，写失败时原图保留
        File tmp = new File(fullPath + ".tmp");
        try {
            File file=new File(fullPath);
            FileOutputStream out = new FileOutputStream(tmp);
            boolean written;
            try {
                // For example, photo.PNG gives png. With no dot the whole path is used, so any
                // such path containing png is written as PNG and everything else as JPEG.
                String imageType = fullPath.substring(fullPath.lastIndexOf(".") + 1).toLowerCase(); //全小写
                if(imageType.contains("png")){
                    written = bm.compress(Bitmap.CompressFormat.PNG, compressQuality, out);
                }else{
                    written = bm.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                }
                out.flush();
            } finally {
                out.close();
            }
            // A false compress result or a failed rename becomes an IOException, so the catch
            // deletes the temp file and the original path is returned.
            if(!written || !tmp.renameTo(file)){
                throw new IOException("not written: " + fullPath);
            }
            Log.w(TAG, "compressed image saved " + file.getAbsolutePath());
            fullPath = file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "FileNotFoundException" + e.getMessage());
        } catch (IOException e) {
            tmp.delete();
            e.printStackTrace();
            Log.e(TAG, "IOException" + e.getMessage());
        }

        return fullPath;
    }
}
