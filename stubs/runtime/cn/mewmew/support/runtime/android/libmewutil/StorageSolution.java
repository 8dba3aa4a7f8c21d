// Stand-in for the hybrid app runtime's storage helper.
package cn.mewmew.support.runtime.android.libmewutil;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StorageSolution {

    /**
     * The text of a resource file of the app's package, named by its path there, such as
     * "res/raw/name.json".
     */
    public static String getPackageResource(String path) throws IOException {
        Context context = ContextSolution.getApplicationContext();
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, parts[parts.length - 2], context.getPackageName());
        if (id == 0) {
            throw new IOException("No package resource " + path);
        }
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
