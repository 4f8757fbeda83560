/*
 * Copies bundled assets out to writable storage. An instance reads through the context's
 * AssetManager, writes single files into the app's external cache directory and returns the
 * resulting path. The static copyAssetsFiles walks an asset folder recursively and mirrors it
 * under any target path. getbin opens an asset stream, and the caller must close it.
 */
package com.draronex.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    AssetManager mAssetManager;
    Context context = null;


    public FileHelper(Context context) {
        this.context = context;
        // 初始化资产管理器
        mAssetManager = this.context.getAssets();
        // 得到可写资源的存储路径
        this.mWritablePath = this.context.getExternalCacheDir().getAbsolutePath();
    }

    public InputStream getbin(String filename) throws IOException {
        return mAssetManager.open(filename);
    }

    /**
     * Field initializers run before the constructor body whatever their position, so the
     * constructor overwrites this empty default.
     */
    public String mWritablePath = "";

    /**
     * 拷贝文件资源到可读写的存储路径中
     *
     * @param filename 文件名
     * @return 文件的完整路径
     */
    public String copyDataFile(final String filename) {
        // Returns an empty string for a null or empty name and on any I/O failure, so callers must
        // check the result before using it as a path.
        String data_file = "";
        if (filename == null || filename.isEmpty()) {
            return data_file;
        }
        // 拿到资源文件的输入流
        try (InputStream is = mAssetManager.open(filename)) {
            // An existing file with this name is truncated and overwritten.
            File file = new File(mWritablePath, filename);
            // 创建文件输出流
            try (OutputStream os = new FileOutputStream(file)) {
                byte[] buff = new byte[4086];
                int count = 0;
                while ((count = is.read(buff)) != -1) {

                    os.write(buff, 0, count);
                }
                os.flush();
            }
            // The path is built only after the copy and flush completed, so a non-empty result
            // means every byte was written.
            data_file = mWritablePath + "/" + filename;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return data_file;
    }

    /**
     * 拷贝 Assets 下任意资源文件（包括文件夹）到 sd 卡
     *
     * @param context     上下文
     * @param mAssetsPath 资源文件路径
     * @param mSavePath   存储到 sd 卡的路径
     */
    public static void copyAssetsFiles(Context context, String mAssetsPath, String mSavePath) {
        String[] fileNameList;
        try {

            // 获取 assets 的文件名/文件夹名
            fileNameList = context.getResources().getAssets().list(mAssetsPath);

            // 代表为文件
            if (fileNameList.length <= 0) {
                // Creates the target's parent folders first, so targets nested at any depth can be
                // written.
                new File(mSavePath).getParentFile().mkdirs();
                // 通过 AssetManager 获得所给资源的 InputStream
                try (InputStream inputStream = context.getResources().getAssets().open(mAssetsPath);
                     // 通过 FileOutputStream 对象将 inputStream 输出到文件
                     FileOutputStream fileOutputStream = new FileOutputStream(new File(mSavePath))) {
                    // 拷贝文件
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    // 调用 flush() 方法，将流中的任何缓冲字节强制写出到该流
                    fileOutputStream.flush();
                }

            } else { // 代表是文件夹名
                for (String s : fileNameList) {
                    String childAssetsPath;
                    // Joins paths without doubling or missing a slash. 'fonts' + 'a.ttf' and
                    // 'fonts/' + 'a.ttf' both give 'fonts/a.ttf', while the root ('' or '/') gives
                    // just 'a.ttf'.
                    if (mAssetsPath != null && !"".equals(mAssetsPath) && !"/".equals(mAssetsPath)) { // 判断不为资源文件路径的根目录

                        if (mAssetsPath.endsWith("/")) { // 判断资源文件路径后是否有"/"
                            childAssetsPath = mAssetsPath + s;
                        } else {
                            childAssetsPath = mAssetsPath + "/" + s;
                        }
                    } else {
                        childAssetsPath = s;
                    }
                    // 回调本方法，继续拷贝
                    copyAssetsFiles(context, childAssetsPath, mSavePath + "/" + s);
                }
            }

        } catch (Exception e) {
            // A failure is caught inside the recursive call that raised it, so sibling entries at
            // the caller's level are still copied.
            e.printStackTrace();
        }
    }
}
