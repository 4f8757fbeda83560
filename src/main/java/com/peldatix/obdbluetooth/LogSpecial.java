/*
 * Records one session of core calls into its own special_<yyyyMMdd_HHmmss>.log in the Bluetooth
 * log folder. beginRecordLogCmd opens a recording and clears the Bluetooth state, protocol and
 * VIN; the setters fill them in, and endRecordLogCmd writes them in a closing line and ends the
 * recording. The callback from getICallback writes Begin and End marks with the elapsed time,
 * writeLog drops anything written while no recording is open, and submitLog runs work on a single
 * background thread in submission order.
 */
package com.peldatix.obdbluetooth;

import com.peldatix.obdcore.ObdImplment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One recording of the core calls made while entering the system: a file of its own in the
 * BleCmdLogger folder, from beginRecordLogCmd to endRecordLogCmd.
 */
public class LogSpecial {

    private static LogSpecial mLogSpecial = null;
    /**
     * One thread, so submitted work runs one task at a time in the order given.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private File mLogFile = null;
    /**
     * Starts true so isEndRecording reports no recording before the first begin.
     */
    private boolean mIsEndRecording = true;
    private String mBtState = "";
    private String mProtocol = "";
    private String mVin = "";
    /**
     * End measures from the latest begin, e.g. begin at 1000 and end at 1250 gives 250ms.
     */
    private long mBeginTime = 0;

    /**
     * Marks the begin and the end of each core call in the recording.
     */
    private final ObdImplment.ICallback mICallback = new ObdImplment.ICallback() {
        @Override
        public void begin() {
            mBeginTime = System.currentTimeMillis();
            writeLog("【Begin】", "");
        }

        @Override
        public void end() {
            writeLog("【End】", (System.currentTimeMillis() - mBeginTime) + "ms");
        }
    };

    public static LogSpecial getInstance() {
        if (mLogSpecial == null) {
            synchronized (LogSpecial.class) {
                if (mLogSpecial == null) {
                    mLogSpecial = new LogSpecial();
                }
            }
        }
        return mLogSpecial;
    }

    public synchronized boolean isEndRecording() {
        return mIsEndRecording;
    }

    public synchronized void beginRecordLogCmd() {
        mIsEndRecording = false;
        mBtState = "";
        mProtocol = "";
        mVin = "";
        // Named to the second, so two recordings started in the same second share one file and
        // append to it.
        String name = "special_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
        mLogFile = new File(BleCmdLogger.getInstance().getLogFileDir(), name);
        writeLog("【Record】", "begin");
    }

    public synchronized void endRecordLogCmd() {
        // Written before mLogFile is cleared, because writeLog drops lines once it is null.
        writeLog("【Record】", "end, BTState=" + mBtState + ", Protocol=" + mProtocol + ", VIN=" + mVin);
        mLogFile = null;
        mIsEndRecording = true;
    }

    public ObdImplment.ICallback getICallback() {
        return mICallback;
    }

    public synchronized void setBtState(String btState) {
        mBtState = btState;
    }

    public synchronized void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public synchronized void setVin(String vin) {
        mVin = vin;
    }

    /**
     * Nothing is written outside a recording.
     */
    public synchronized void writeLog(String tag, String text) {
        if (mLogFile == null) {
            return;
        }
        BleCmdLogger.getInstance().append(mLogFile, BleCmdLogger.getInstance().now() + " " + tag + " " + text);
    }

    public void writeLog(String tag, byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                // Each byte becomes two upper-case hex digits and a space, e.g. {0x01, 0xAB} gives
                // "01 AB" after trim; null data writes empty text.
                builder.append(String.format("%02X ", b));
            }
        }
        writeLog(tag, builder.toString().trim());
    }

    /**
     * Runs the work on the recording's own thread, so the caller does not wait for it.
     */
    public void submitLog(Runnable runnable) {
        // The work itself decides what to write; it runs after this call returns, possibly after
        // the recording has ended.
        mExecutor.execute(runnable);
    }
}
