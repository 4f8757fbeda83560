/*
 * Logs a message when the garbage collector finalizes an instance, to observe that such objects
 * are really released.
 */
package com.draronex.common;

import com.draronex.utils.LogUtil;

/**
 * 重写finalize()方法，用于监测内存释放情况
 */
public class FinalizeModel {

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        LogUtil.d("finalize", "对象释放...");
    }
}
