/*
 * Keeps the server-ad JSON in a single file, ad_data.json, in a folder named after the package at
 * the root of external storage, and loads ad images. writeDataFile reports success, so the fetch
 * notifies only after a good write. readDataFile returns "" on any failure, so callers treat a
 * failure as no cache.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The server ads are cached as JSON in shared storage, which the storage permission opens.
 */
public class FileUtils {

    private static File getDataFile(Context context) {
        return new File(new File(Environment.getExternalStorageDirectory(), context.getPackageName()), "ad_data.json");
    }

    /**
     * The cached JSON, or "" when there is none or it cannot be read.
     */
    public static String readDataFile(Context context) {
        File file = getDataFile(context);
        // The buffer is sized from the file length. A missing file gives 0 here, then fails to
        // open, and the method returns "".
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            int count;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends.
            while (read < data.length && (count = in.read(data, read, data.length - read)) > 0) {
                read += count;
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean writeDataFile(Context context, String data) {
        File file = getDataFile(context);
        // Creates the package folder on the first write. Its result is not checked, because
        // opening the file fails anyway if the folder is absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void setTextAndLoadImage(ImageView imageView, String imageUrl, String text, TextView textView,
                                           Context context) {
        textView.setText(text);
        Glide.with(context).load(imageUrl).into(imageView);
    }
}
