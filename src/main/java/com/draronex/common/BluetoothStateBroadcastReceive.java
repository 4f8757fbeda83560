/*
 * Watches Bluetooth adapter and device-link broadcasts to decide when a trip ends and when a short
 * dropout should be bridged. A device disconnect records the time and schedules a handler message
 * TIME milliseconds later, while turning the adapter off sends that message at once. The handler
 * ends the trip on a worker thread only if isEndTravel is still set. A reconnect within the window
 * clears that flag, so the pending message then does nothing. On such a reconnect the receiver
 * estimates fuel and distance for the gap from MainApplication's averaged samples and reloads the
 * cached trip in the background.
 */
package com.draronex.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.peldatix.memcache.MyTripCache;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draronex.ad10.MainApplication;
import com.draronex.manager.TravelEntity;
import com.draronex.manager.TravelMgr;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.utils.LogUtil;
import com.ralmezo.ad10.BluetoothHelper;

public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_ON:
                        LogUtil.d("--blue--", "监听到蓝牙已开启");
                        onBluetoothStateOn();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        LogUtil.d("--blue--", "监听到蓝牙已关闭");
                        isEndTravel = true;
                        // Removing before sending replaces any pending delayed disconnect message
                        // with an immediate one, so the trip ends only once.
                        handler.removeMessages(WHAT);
                        handler.sendEmptyMessage(WHAT);
                        onBluetoothStateOff();
                        break;
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                LogUtil.d("--blue--", "蓝牙设备:"
                        + (device != null ? device.getName() : "") + ": ->"
                        + (device != null ? device.getAddress() : "") + "已断开");
                // Arms the delayed save; a connect broadcast within TIME clears this flag, so the
                // handler ignores the message when it fires.
                isEndTravel = true;
                isStopFill = true;
                // The paused-trip entity is cleared here and is reloaded from the trip cache only
                // on a quick reconnect.
                mTravelEntity = null;
                mTravelEndTime = System.currentTimeMillis();
                handler.removeMessages(WHAT);
                handler.sendEmptyMessageDelayed(WHAT, TIME);
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                isEndTravel = false;
                isStopFill = false;
                long mTravelStartTime = System.currentTimeMillis();
                //补充数据
                long delta = mTravelStartTime - mTravelEndTime;

                //如果上次行程时间存在，并且本次行程时间在20秒之内启动，则补充数据
                if (mTravelEndTime != 0 && delta <= TIME) {
                    // Zeroing the end time means a second connect broadcast without a new
                    // disconnect cannot bridge the same gap again.
                    mTravelEndTime = 0;
                    // Samples to fill in are the gap in seconds, halved, divided by avgCount and
                    // truncated. For example, a 12,000 ms gap with avgCount 2 gives 12 / 2 / 2 =
                    // 3.
                    int appendDataLength = (int) ((delta / 1000f) / 2 / MainApplication.runAvgfuel.avgCount);
                    //获取最近200个数据的最后一个和前一个数据
                    int currSize = MainApplication.runAvgfuel.count;
                    // Nothing is filled when there are no samples or the gap is too short. For
                    // example, 3,000 ms with avgCount 2 gives 0.75, which truncates to 0.
                    if (currSize > 0 && appendDataLength > 0) {
                        RunAvgfuelModel lastV = null;
                        RunAvgfuelModel secLastV = null;
                        // Once 200 samples exist, the newest is at index 199. The increment is the
                        // newest sample minus the one appendDataLength places back.
                        if (currSize >= 200) {//数组有值，并做大值
                            lastV = MainApplication.mAvgDatas[199];
                            // Since appendDataLength is at least 1, the index is at most 199. For
                            // 3 it pairs index 199 with 197, and a value above 200 skips the fill.
                            int fsIndex = 200 - appendDataLength;
                            if (fsIndex >= 0) {
                                secLastV = MainApplication.mAvgDatas[200 - appendDataLength];
                                if (lastV != null && secLastV != null) {
                                    incretotalfuelCons = lastV.totalfuelCons - secLastV.totalfuelCons;
                                    incretotalDistance = lastV.totalDistance - secLastV.totalDistance;
                                    runNumCount = appendDataLength;
                                }
                            }
                        } else if (currSize >= appendDataLength) {
                            // This branch has fewer than 200 samples but enough to look back. With
                            // currSize 50 and appendDataLength 3, it pairs indices 49 and 47.
                            lastV = MainApplication.mAvgDatas[currSize - 1];
                            secLastV = MainApplication.mAvgDatas[currSize - appendDataLength];
                            if (lastV != null && secLastV != null) {
                                //计算增加的数据
                                incretotalfuelCons = lastV.totalfuelCons - secLastV.totalfuelCons;
                                incretotalDistance = lastV.totalDistance - secLastV.totalDistance;
                                runNumCount = appendDataLength;
                            }
                        } else {
                            // Too few samples: the whole stored span from index 0 to currSize - 1
                            // is used, and runNumCount becomes 2 × appendDataLength − currSize.
                            // For example, appendDataLength 5 and currSize 2 give 8.
                            lastV = MainApplication.mAvgDatas[currSize - 1];
                            secLastV = MainApplication.mAvgDatas[0];
                            if (lastV != null && secLastV != null) {
                                //计算增加的数据
                                incretotalfuelCons = lastV.totalfuelCons - secLastV.totalfuelCons;
                                incretotalDistance = lastV.totalDistance - secLastV.totalDistance;
                                runNumCount = appendDataLength - currSize + appendDataLength;
                            }
                        }
                        LogUtil.d("HH", "补充的数据个数：" + appendDataLength + ",当前数据的长度：" + currSize + ",增量油耗：" + incretotalfuelCons + ",增量里程：" + incretotalDistance);

                        // The increments are fields, so a branch that skips assignment leaves the
                        // values from an earlier reconnect (zero before any). Math.abs makes the
                        // totals only grow.
                        MainApplication.runAvgfuel.totalfuelCons = MainApplication.runAvgfuel.totalfuelCons + Math.abs(incretotalfuelCons);
                        MainApplication.runAvgfuel.totalDistance = MainApplication.runAvgfuel.totalDistance + Math.abs(incretotalDistance);
                        // runTime grows by the whole gap in milliseconds, however many samples
                        // were filled.
                        MainApplication.runAvgfuel.runTime = MainApplication.runAvgfuel.runTime + (delta);

                        MainApplication.runAvgfuel.startTime = 0;
                    }
                    // The cache read and JSON parsing run off the broadcast thread, and the result
                    // is published through the static mTravelEntity.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            //恢复行程
                            String tripedata = MyTripCache.getInstance().readData();
                            if (tripedata != null && !TextUtils.isEmpty(tripedata.trim())) {
                                try {
                                    Gson gson = new Gson();
                                    mTravelEntity = gson.fromJson(tripedata, TravelEntity.class);
                                    // Chart data is replaced only when TravelMgr already holds
                                    // some. A parse failure is logged and leaves mTravelEntity
                                    // unchanged.
                                    if (TravelMgr.Companion.getChartInfos() != null) {
                                        TravelMgr.Companion.setChartInfos(mTravelEntity.getChartInfos());
                                    }
                                } catch (JsonParseException e) {
                                    LogUtil.d("HH", "行程数据解析有问题");
                                } catch (Exception e2) {
                                    LogUtil.d("HH", "行程数据其它异常:" + e2.getMessage());
                                }
                            }
                        }
                    }.start();

                }

                break;
        }
    }


    /**
     * Serves as both the reconnect window and the delay before saving, in milliseconds.
     */
    private static final int TIME = 20000;
    private static final int WHAT = 1024;
    private static final int WHAT_FILL = 1025;
    /**
     * Zero means no recorded disconnect is waiting to be bridged.
     */
    private long mTravelEndTime = 0;
    private float incretotalfuelCons, incretotalDistance;
    public static TravelEntity mTravelEntity;//暂停行程保存的类
    private boolean isStopFill = false;
    public static int runNumCount = 0;
    public static boolean isEndTravel = false;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this
     * receiver, and the WHAT messages are delivered there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT:
                    LogUtil.d("--blue--", "蓝牙设备断开去保存:" + isEndTravel);
                    if (isEndTravel) {
                        // Clearing the flag before starting the thread keeps a later WHAT message
                        // from ending the same trip again.
                        isEndTravel = false;
                        new SynDataToDB().start();
                    }
                    break;
            }
        }
    };

    private class SynDataToDB extends Thread {
        @Override
        public void run() {
            super.run();
            // Replaces the running-average model so the next trip starts from a fresh one. Ending
            // the trip runs on this worker thread, not the handler's.
            MainApplication.runAvgfuel = new RunAvgfuelModel();
            //开启新的行程
            TravelMgr.Companion.setRecording(true);
            TravelMgr.Companion.getIns().endTravel(true);
        }
    }

    public void onBluetoothStateOn() {
        BluetoothHelper.getInstance().beginStartScan();
    }

    public void onBluetoothStateOff() {
        BluetoothHelper.getInstance().disConnect();
    }
}
