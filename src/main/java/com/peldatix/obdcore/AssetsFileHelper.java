/*
 * Reads bundled asset files as text and copies single asset files or whole asset directory trees
 * into the app's internal files directory. Each public method rejects a null context or empty
 * path, strips one trailing slash and returns "" for bad input. Private overloads then do the work
 * against a destination prefix. Directory copies recurse, keeping each asset's relative path under
 * the files directory. IO errors are printed and swallowed, so callers get empty or partial
 * results instead of exceptions.
 */
package com.peldatix.obdcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

final class AssetsFileHelper {

    public static String readStringFromAssetsFile(Context context, String assetsFilePath) {
        if (null == context || TextUtils.isEmpty(assetsFilePath)) {
            return "";
        }

        // Only one slash is removed, so "a//" becomes "a/". A lone "/" becomes empty and is caught
        // by the next check.
        if (assetsFilePath.charAt(assetsFilePath.length() - 1) == '/') {
            assetsFilePath = assetsFilePath.substring(0, assetsFilePath.length() - 1);
        }

        if (TextUtils.isEmpty(assetsFilePath)) {
            return "";
        }

        InputStream is = null;

        StringBuilder stringBuilder = new StringBuilder();

        AssetManager assetManager = context.getAssets();

        try {
            is = assetManager.open(assetsFilePath);
            // Decodes with the platform default charset. If reading fails partway, whatever text
            // was read so far is returned.
            Reader reader = new InputStreamReader(is);
            char[] buffer = new char[1024 * 4];
            int len = 0;
            // read returns -1 at end of stream, so the loop stops there.
            while ((len = reader.read(buffer)) > 0) {
                stringBuilder.append(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return stringBuilder.toString();
    }

    public static String copyFileFromAssets(Context context, String assetsFilePath) {
        if (null == context || TextUtils.isEmpty(assetsFilePath)) {
            return "";
        }

        if (assetsFilePath.charAt(assetsFilePath.length() - 1) == '/') {
            assetsFilePath = assetsFilePath.substring(0, assetsFilePath.length() - 1);
        }

        if (TextUtils.isEmpty(assetsFilePath)) {
            return "";
        }

        // Example: "fw/a.bin" is written to <filesDir>/fw/a.bin and that full path is returned.
        return copyFileFromAssets(context, assetsFilePath, context.getFilesDir().getPath() + "/");
    }


    private static String copyFileFromAssets(Context context, String assetsFilePath, String saveFilePath) {
        String newFileName = "";
        InputStream is = null;
        OutputStream os = null;
        AssetManager assetManager = context.getAssets();
        try {
            is = assetManager.open(assetsFilePath);
            // The destination mirrors the asset's relative path, so its parent directories must
            // exist before the stream is opened.
            File newFile = new File(saveFilePath + assetsFilePath);
            File parentFile = new File(newFile.getParent());
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            os = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024 * 4];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            // Set only after the whole copy succeeds, so any IO failure leaves the method
            // returning "".
            newFileName = newFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return newFileName;
    }

    public static String copyDirFromAssets(Context context, String assetsDirFilePath) {
        if (null == context || TextUtils.isEmpty(assetsDirFilePath)) {
            return "";
        }

        if (assetsDirFilePath.charAt(assetsDirFilePath.length() - 1) == '/') {
            assetsDirFilePath = assetsDirFilePath.substring(0, assetsDirFilePath.length() - 1);
        }

        if (TextUtils.isEmpty(assetsDirFilePath)) {
            return "";
        }

        return copyDirFromAssets(context, assetsDirFilePath, context.getFilesDir().getPath() + "/");
    }


    private static String copyDirFromAssets(Context context, String assetsDirFilePath, String saveDirPath) {
        try {
            // An empty listing means the path is treated as a file. That covers real files, but
            // also empty or missing directories, for which the file copy fails and only prints the
            // error.
            String[] subFileList = context.getResources().getAssets().list(assetsDirFilePath);
            if (null == subFileList) {
                return "";
            }
            if (subFileList.length > 0) {
                for (String subFileName : subFileList) {
                    // Each child is joined onto the asset path, so the recursion rebuilds the same
                    // tree under saveDirPath.
                    copyDirFromAssets(context, assetsDirFilePath + File.separator + subFileName, saveDirPath);
                }
            } else {
                copyFileFromAssets(context, assetsDirFilePath, saveDirPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Built from the inputs regardless of outcome. For example, "maps" returns
        // <filesDir>/maps/ even if nothing was copied or "maps" was a single file.
        return saveDirPath + assetsDirFilePath + "/";
    }
}
