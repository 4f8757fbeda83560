package com.draronex.common;

import java.io.File;

/**
 * Download callbacks of HttpUtils.downloadFile; progress is text such as "25%".
 */
public interface IDownloadResult {

    void onSucceed(File file);

    void onError(Exception ex);

    void onProgress(String progress);
}
