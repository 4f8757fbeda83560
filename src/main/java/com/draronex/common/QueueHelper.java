/*
 * Runs one background worker that takes TaskModel requests from a blocking queue one at a time and
 * handles each by its TASK command: firmware check and download, bin-file version read, battery
 * voltage, protocol scan, or a general data read. Callers add work through put, which raises the
 * hardware-update flag for a hardware_update request so that most other commands are refused until
 * the update ends. The worker reuses the task, cmd and mBase fields across requests and shares
 * them with the timed TaskHelper callables, so each result is written into the one BaseModel
 * before task.send. mMap holds ObdMessage entries by key and Release prunes them.
 */
package com.draronex.common;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.model.BaseModel;
import com.draronex.model.FirmwareInfo;
import com.draronex.model.TaskModel;
import com.draronex.msg.BluetoothMessage;
import com.draronex.msg.ObdMessage;
import com.draronex.msg.VehicleMessage;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;
import com.ralmezo.ad10.BluetoothHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class QueueHelper {
    private static final String TAG = "QueueHelper";
    /**
     * Finds a "V" followed by digits, a dot and digits in any case; for example "v1.23" matches
     * with group "1.23". In initFirmwareUpdate it only feeds a log line.
     */
    public   Pattern verPattern = Pattern.compile("V(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);
    private static QueueHelper helper = null;
    /**
     * Static, so the entries outlive the singleton; put(String, ObdMessage) fills it and Release
     * and clearQueue empty it.
     */
    private static HashMap<String, ObdMessage> mMap = new HashMap<>();
    private LinkedBlockingQueue<TaskModel> queue = null;
    private BaseModel<Object> mBase = null;
    private TaskModel task = null;
    private TASK cmd;
    /**
     * isUpdate is true while a firmware download runs; isHashardwareupdate is raised by cancelScan
     * and cleared when the check times out, finds no update or the download finishes.
     */
    private boolean isUpdate = false;
    private boolean isHashardwareupdate = false;
    private static BlockingQueue<Runnable> bqueue = new ArrayBlockingQueue<Runnable>(1);
    /**
     * One worker thread with a one-slot queue; the constructor submits mRun, which loops forever
     * and so holds that thread, and CallerRunsPolicy runs any further task on the caller's thread
     * once the slot is also full.
     */
    protected static ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1, 1, TimeUnit.HOURS, bqueue, new ThreadPoolExecutor.CallerRunsPolicy());
    private TaskManage taskManage;

    /**
     * Called only from getInstance, so the worker loop starts when the singleton is first
     * requested.
     */
    private QueueHelper() {
        mBase = new BaseModel<>();
        queue = new LinkedBlockingQueue<>();
        executorService.execute(mRun);
    }

    /**
     * After this the worker refuses every command except initFirmwareUpdate, hardware_update and
     * battery, and scan returns without scanning.
     */
    public void cancelScan() {
        isHashardwareupdate = true;
    }

    private Runnable mRun = () -> {
        while (true) {
            try {
                // Blocks until a task arrives, so the worker thread sleeps while the queue is
                // empty.
                task = queue.take();
                if (task != null) {
                    // An unknown command name makes valueOf throw IllegalArgumentException; the
                    // catch below prints it and processing goes on to the connection check.
                    cmd = TASK.valueOf(task.cmd);
                    // While the adapter restarts (set after a successful download), every task
                    // fails with an error result and is released without being run.
                    if (BleConnector.getInstance().isIsRestartVCI()) {
                        task.setResultError(".............");
                        LogUtil.d(TAG, "固件重启中,取消" + task.cmd + "发送");
                        Release(task);
                        continue;
                    }
                    // During an update only the update commands and battery reads get through; the
                    // rest fail with "Update Hardware...".
                    if ((isUpdate || isHashardwareupdate) && !(cmd == TASK.initFirmwareUpdate ||
                            cmd == TASK.hardware_update ||
                            cmd == TASK.battery
                    )) {
                        task.setResultError("Update Hardware...");
                        LogUtil.d(TAG, "固件升级中,取消" + task.cmd + "发送");
                        Release(task);
                        continue;
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No command runs unless the Bluetooth link is up; otherwise the task fails and is
            // released.
            if (!BluetoothHelper.getInstance().isConnect()) {
                LogUtil.d(TAG, "蓝牙未连接");
                task.setResultError("Bluetooth not connected");
                Release(task);
                continue;
            } else if (cmd == TASK.hardware_update) {
                String toPath = new FileHelper(MainApplication.getInstance()).copyDataFile("ble_obd.bin");
                LogUtil.d(TAG, "初始化固件");
                // Negative means the check timed out, positive means the bin differs and needs
                // flashing, zero means no update.
                int checkResult = ObdNewManager.getInstance().isNeedUpdateFirmware(toPath);
                if (checkResult < 0) {
                     LogUtil.d(TAG, " 检查固件是否需要升级超时...");
                    mBase.code = 1;
                    mBase.data = false;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_bluetooth_ini_timeout);
                    task.send(mBase);
                    isHashardwareupdate = isUpdate = false;
                } else if (checkResult > 0) {
                    isUpdate = true;
                     LogUtil.d(TAG, "检查固件是否需要升级成功，固件需要升级，开始升级固件...");
                    // The download runs through the listener, so its callbacks write into mBase
                    // and task after the worker may have moved on.
                    ObdNewManager.getInstance().downloadFirmware(toPath, new ObdNewManager.DownloadFileProgressListener() {

                        @Override
                        public void progress(double percent) {
                            isUpdate = true;
                            mBase.code = 0;
                            // Scales the reported fraction to a percentage, e.g. 0.42 is sent as
                            // 42.0.
                            mBase.data = percent * 100;
                            mBase.msg = "";
                            // Keeps the callback open so later progress calls and the final send
                            // can still reach the caller.
                            task.setResultNoClose(mBase);
                        }

                        @Override
                        public void isSuccess(boolean success) {
                            isUpdate = false;
                            if (success) {
                                // Marks the adapter as restarting, so the check at the top of the
                                // loop fails new tasks until the flag is cleared.
                                BleConnector.getInstance().setIsRestartVCI(true);
                                mBase.code = 0;
                                mBase.data = 100;
                            } else {
                                mBase.code = 1;
                                mBase.msg = MainApplication.getInstance().getString(R.string.text_hardware_update_error);
                            }
                             LogUtil.d(TAG, "固件升级结束:" + success);
                            task.send(mBase);
                            isHashardwareupdate = false;
                        }
                    });
                } else {
                     LogUtil.d(TAG, "检查固件是否需要升级成功，固件不需要更新...");
                    mBase.code = 0;
                    mBase.data = false;
                    isUpdate = isHashardwareupdate = false;
                    task.send(mBase);
                }
            } else if (cmd == TASK.initFirmwareUpdate) {
                 LogUtil.d(TAG, "通过读版本号来检测固件是否需要升级...");
                String toPath = new FileHelper(MainApplication.getInstance()).copyDataFile("ble_obd.bin");
                File binFile = new File(toPath);
                if (!binFile.exists()) {
                    mBase.code = 1;
                    mBase.data = false;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_hardware_update_copy_error);
                    task.send(mBase);
                    // A failed copy replies with an error and skips to the next task without
                    // calling Release.
                    continue;
                }
                String appFirewareVersion = ObdNewManager.getInstance().readBinFileVersion(binFile.getAbsolutePath());

                boolean binFileFind = verPattern.matcher(appFirewareVersion).find();
                FirmwareInfo info = new FirmwareInfo();
                LogUtil.d(TAG, "app固件版本号为:" + appFirewareVersion + ",binFileFind=" + binFileFind);
                mBase.code = 0;
                mBase.data = info;
                task.send(mBase);
            } else if (cmd == TASK.battery) {
                // count only feeds the log; it grows by one per battery request and is never
                // reset.
                this.count++;
                LogUtil.d(TAG, "读取电压值： conut=" + this.count);
                // Runs the read on a new thread with a 60-second limit; taskManage is created once
                // and reused for later requests.
                TaskHelper helper = new TaskHelper(60) {
                    @Override
                    protected Object Tcall() {
                        if (taskManage == null)
                            taskManage = new TaskManage();
                        taskManage.setData(new Object());
                        taskManage.setTaskCmd(cmd);
                        taskManage.setTaskModel(task);
                        taskManage.setDataBase(mBase);
                        return taskManage.run();
                    }
                };
                mBase.msg = "";
                mBase.data = null;
                try {
                    // Only a String result counts as success; null or any other type yields code 1
                    // with data left null.
                    Object result = helper.get();
                    if (result instanceof String) {
                        mBase.code = 0;
                        mBase.data = result;
                    } else {
                        mBase.code = 1;
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "task Exception " + e.getStackTrace().toString());
                    mBase.code = 1;
                } finally {
                    // Interrupts the read thread if it is still running, e.g. after a timeout.
                    helper.cancel();
                }
                task.send(mBase);
            } else if (cmd == TASK.SCAN) {
                // The scan reports through notiViewInit and sets MainApplication.ObdType; this
                // branch sends no final result and does not call Release.
                scan();
            } else {
                mBase.msg = "";
                if (isUpdate || isHashardwareupdate) {
                    task.setResultError("Update Hardware...");
                    LogUtil.d(TAG, "固件升级中,取消" + task.cmd + "发送");
                    Release(task);
                    continue;
                }
                //初始化列表
                if (MainApplication.ObdType != 0 && (MainApplication.mBaseList.size() == 0 || MainApplication.getInstance().isLanguageChanged())) {
                    MainApplication.getInstance().setLanguageChanged(false);
                    List<ObdNewManager.ObdDataItems> sourceList = ObdNewManager.getInstance().queryFlowListItem(null);

                    MainApplication.mBaseList.clear();
                    for (ObdNewManager.ObdDataItems item : sourceList) {
                        ObdNewManager.ObdItem newitem = ObdNewManager.ObdItem.convert(item);
                        if (newitem != null) {
                            MainApplication.mBaseList.add(newitem);
                        }
                    }
                    LogUtil.d(TAG, "scan数据流支持项共: " + MainApplication.mBaseList.size() + " 条");
                    MainApplication.keyStreams = new ArrayList<String>();
                    for (ObdNewManager.ObdItem item : MainApplication.mBaseList) {
                        MainApplication.keyStreams.add(item.index.toLowerCase());
                    }
                }
                // General reads get 120 seconds; if taskManage returns its own BaseModel, that
                // object replaces mBase with code 0.
                TaskHelper helper = new TaskHelper(120) {
                    @Override
                    protected Object Tcall() {
                        if (taskManage == null)
                            taskManage = new TaskManage();
                        taskManage.setData(new Object());
                        taskManage.setTaskCmd(cmd);
                        taskManage.setTaskModel(task);
                        taskManage.setDataBase(mBase);

                        Object res = taskManage.run();
                        if (taskManage.getBase() != null) {
                            mBase = taskManage.getBase();
                            mBase.code = 0;
                        }
                        if (cmd == TASK.run_avgfuel) {
                            res.toString();
                        }
                        return res;
                    }
                };
                try {
                    Object result = helper.get();
                    if (result instanceof String) {
                        // A "NaN" string in any case is sent as "0".
                        if (result != null && "nan".equals(result.toString().toLowerCase())) {
                            result = "0";
                        }
                    }
                    mBase.code = 0;
                    mBase.data = result;
                    // A null result still goes back with code 0 and also starts an ObdRecorder
                    // with an empty argument.
                    if (result == null) {
                        new ObdRecorder().startRecord("");
                    }
                } catch (InterruptedException e) {
                    LogUtil.d(TAG, "InterruptedException " + e.getStackTrace().toString());
                    e.printStackTrace();
                    mBase.code = 1;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_interruption_error);

                } catch (ExecutionException e) {
                    LogUtil.d(TAG, "ExecutionException " + CrashUtils.stackInfo(e));
                    e.printStackTrace();
                    mBase.code = 1;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_exe_error);

                } catch (TimeoutException e) {
                    LogUtil.d(TAG, "TimeoutException " + e.getStackTrace().toString());
                    e.printStackTrace();
                    mBase.code = 1;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_timeout_error);
                } catch (Exception e) {
                    LogUtil.d(TAG, "Exception " + e.getStackTrace().toString());
                    e.printStackTrace();
                } finally {
                    helper.cancel();
                }
                task.send(mBase);
                Release(task);
            }
        }
    };
    int count = 0;

    /**
     * Returns the current protocol type, or 0 if the scan fails. From the worker cmd is SCAN here,
     * so only the hardware-update flag makes it skip the scan.
     */
    private int scan() {
        if (isHashardwareupdate || cmd == TASK.initFirmwareUpdate ||
                cmd == TASK.hardware_update || cmd == TASK.battery) {
            return ObdNewManager.getInstance().getObdTypeCurrent();
        }
        LogUtil.d(TAG, "Start scanning protocol...");
        MainApplication.getInstance().startProtocolScanTime = System.currentTimeMillis();
        // Tries the first stored user protocol with a 180-second limit; an empty list throws
        // inside Tcall and ends in the catch below with ObdType 0.
        TaskHelper<Integer> helper = new TaskHelper<Integer>(180) {
            @Override
            protected Integer Tcall() {
                int obdType = MainApplication.getInstance().userProtoList.get(0);
                LogUtil.d(TAG, "Start entering the system:iObdType=" + obdType);
                int iObdType = ObdNewManager.getInstance().enterSystem(obdType);
                // enterSystem returns 0 on failure; any other value is saved, the stored protocol
                // list is reloaded and the protocol name is logged.
                boolean result = iObdType != 0;
                if (result) {
                    SharedUtils.addUserProto(iObdType);
                    MainApplication.getInstance().userProtoList = SharedUtils.getUserProtoList();
                    printProtocol(iObdType);
                }
                // Tells the UI with type "05" whether the link succeeded; the catch below sends
                // the failure form if the call throws or times out.
                notiViewInit(0, "05", result);
                return iObdType;
            }
        };
        try {
            MainApplication.ObdType = helper.get();
        } catch (Exception e) {
            e.printStackTrace();
            MainApplication.ObdType = 0;
            notiViewInit(0, "05", false);
        } finally {
            helper.cancel();
        }

        LogUtil.d(TAG, "Scanning protocol completed：iObdType=" + ObdNewManager.getInstance().getObdTypeCurrent());
        // Updates the vehicle standard from the ObdType just stored, which is 0 after a failure.
        VehicleMessage.updateCarStandard(MainApplication.ObdType);
        return ObdNewManager.getInstance().getObdTypeCurrent();
    }

    /**
     * 通过 callbackContext04 通知OBD连接状态
     */
    private void notiViewInit(int retCode, String type, boolean isSuccessful) {
        // Redirects the current task's callback to callbackContext04 for good, so later replies on
        // this task go there too; nothing is sent when callbackContext04 is null.
        if (MainApplication.callbackContext04 != null) {
            task.callbackContext = MainApplication.callbackContext04;
            BaseModel baseModel = new BaseModel();
            baseModel.code = retCode;
            BluetoothMessage.data msg = new BluetoothMessage.data();
            msg.connect = isSuccessful;
            msg.type = type;
            baseModel.data = msg;
            LogUtil.e("HTL", "蓝牙连接成功...OBD = " + new Gson().toJson(baseModel));
            task.setResultNoClose(baseModel);
        } else {
            LogUtil.d(TAG, "notiviewInit callbackContext04 is null");
        }
    }

    private void printProtocol(int ObdType) {
        LogUtil.d(TAG, "protocol: " + ObdProtocol.getProtocolByIndex(ObdType));
    }

    /**
     * Removes the task's mMap entry only when its value is not null, then asks for a garbage
     * collection.
     */
    private void Release(TaskModel task) {
        if (mMap.containsKey(task.id) && mMap.get(task.id) != null) {
            mMap.remove(task.id);
        }
        System.gc();
    }

    /**
     * A hardware_update request raises the update flag before it is queued, so commands already
     * waiting are refused when taken.
     */
    public void put(TaskModel model) {
        try {
            if (model.cmd.equals(TASK.hardware_update.name())) {
                cancelScan();
            }
            queue.put(model);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // If the thread is interrupted while queuing, the caller gets the string "add queue
            // fail" instead of a result.
            model.send("add queue fail");
            LogUtil.d(TAG, "添加队列失败");

        }
    }

    /**
     * Keeps the first message stored under a key; a later message with the same key is ignored.
     */
    public void put(String dkey, ObdMessage msg) {
        if (!mMap.containsKey(dkey)) {
            mMap.put(dkey, msg);
        }
    }

    public int getMapSize() {
        return mMap.size();
    }

    /**
     * Creates the singleton on first call, which also starts the worker loop.
     */
    public static QueueHelper getInstance() {
        if (helper == null) {
            helper = new QueueHelper();
        }
        return helper;
    }

    /**
     * Drops waiting tasks without replying to them; a task the worker is already running is not
     * affected.
     */
    public void clearQueue() {
        mMap.clear();
        if (queue != null) {
            queue.clear();
        }
    }

    public LinkedBlockingQueue getQueue() {
        return queue;
    }

}
