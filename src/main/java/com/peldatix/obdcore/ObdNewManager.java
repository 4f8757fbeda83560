/*
 * Runs an OBD diagnostic adapter through one lazily created singleton that owns a single
 * ObdImplment and drives it through three nested stages. initObd creates the OBD object,
 * enterDevice creates the device, and enterSystem enters the vehicle system and selects an ECU.
 * Teardown runs in reverse, because destroyObd calls exitDevice, which calls exitSystem, and each
 * stage is guarded by its own success flag so repeated calls do nothing. connect loads the
 * language data and opens the Bluetooth link, recording link state for the optional diagnostic log
 * that enterSystem writes. Most other methods forward a mode and a PID or IID to ObdImplment and
 * unpack the first returned string, a parsed int, or a list of data items.
 */
package com.peldatix.obdcore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdbluetooth.LogSpecial;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ObdNewManager {


    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ObdNewManager mObdManager = null;
    public static final String TAG = "ObdManager";
    private String mStrMacAddr = "";
    /**
     * Two fixed decimals; for example 12.3456 formats as "12.35".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    /**
     * Stage flags: each is set by its create or enter call and cleared by the matching destroy or
     * exit call, so a stage is created at most once and is torn down only if it was created.
     */
    private boolean mIsInitObdSuccess = false;
    private boolean mIsInitDeviceSuccess = false;
    private boolean mIsEnterSystemSuccess = false;
    /**
     * Last language applied successfully; a request for the same language returns early without
     * reloading data.
     */
    private String mCurrentLanguage = "";
    /**
     * Static, but assigned only in the private constructor, which only getInstance calls, so there
     * is one implementation object.
     */
    private static ObdImplment mObdImplment = null;
    /**
     * Protocol type from the last entry attempt in enterSystem; it stays OBD_TYPE_UNKNOW until
     * then.
     */
    private int mObdTypeCurrent = ObdImplment.OBD_TYPE_UNKNOW;
    /**
     * Link state written by the callbacks in connect: 0 before any event, 1 connected, 2
     * disconnected, 3 timeout, 4 error. It is read by BleState2String for the log, and is atomic
     * because callbacks write it while enterSystem reads it.
     */
    private AtomicInteger mBleState  = new AtomicInteger(0);


    /**
     * Used by downloadFirmware: progress receives the downloaded fraction of the file size, and
     * isSuccess is called once after the download returns.
     */
    public interface DownloadFileProgressListener {
        void isSuccess(boolean isSuccess);

        void progress(double progress);
    }

    /**
     * Display record built from an ObdDataItems; index holds the four IID bytes as text so they
     * can be stored and parsed back with convertString2Iids.
     */
    public static class ObdItem {
        public byte kind;
        public boolean selected;
        public String title;
        public String content;
        public String symbol;
        public String index;
        public List<Byte> obd;

        /**
         * Returns null unless iids has exactly four bytes. kind keeps only the low byte of pid, so
         * pid 0x0105 gives kind 0x05; content and the obd list start empty.
         */
        public static ObdItem convert(final ObdNewManager.ObdDataItems data) {
            if (data.iids == null || data.iids.length != 4) {
                return null;
            }

            ObdItem item = new ObdItem();

            item.kind = (byte) (data.pid & 0xFF);
            item.selected = false;
            item.title = data.text;
            item.content = "";
            item.symbol = data.unit;
            item.index = convertIids2String(data.iids);
            item.obd = new ArrayList();
            return item;
        }

        /**
         * Returns "" for a null or wrong-length array; otherwise, for example, {0xF4, 0x05, 0x00,
         * 0x00} gives "0xF4,0x05,0x00,0x00".
         */
        public static String convertIids2String(byte[] iids) {
            if (iids == null || iids.length != 4) {
                return "";
            }

            return String.format("0x%02X,0x%02X,0x%02X,0x%02X", iids[0], iids[1], iids[2], iids[3]);
        }

        /**
         * Reverses convertIids2String: the text must split into exactly four comma-separated
         * tokens of exactly four characters each, or null is returned, so a space after a comma
         * makes a token too long.
         */
        public static byte[] convertString2Iids(String strIids) {
            if (null == strIids) {
                return null;
            }

            String[] items = strIids.split(",");
            if (items == null || (items != null && items.length != 4)) {
                return null;
            }

            for (int i = 0; i < items.length; i++) {
                if (items[i].length() != 4) {
                    return null;
                } else {
                    // Drops the first two characters of each token without checking what they are,
                    // keeping the two hex digits.
                    items[i] = items[i].substring(2, 4);
                }
            }
            byte[] iids = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Parsed as a Short because values above 7F, such as F4 = 244, do not fit a signed
                // byte parse; byteValue then wraps 244 to the byte 0xF4. Non-hex digits throw
                // NumberFormatException, which is not caught here.
                iids[i] = Short.valueOf(items[i], 16).byteValue();
            }
            return iids;
        }
    }

    /**
     * Raw item as produced from the maps returned by ObdImplment; value is filled only by
     * queryReadinessListItem.
     */
    public static class ObdDataItems {
        public String value;
        public String text;
        public String unit;
        public short pid;
        public byte[] iids;
    }

    public String getMacAddr() {
        return mStrMacAddr;
    }

    public void setMacAddr(String strMacAddr) {
        mStrMacAddr = strMacAddr;
    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     */
    public static ObdNewManager getInstance() {
        if (mObdManager == null) {
            synchronized (ObdNewManager.class) {
                if (mObdManager == null) {
                    mObdManager = new ObdNewManager();
                }
            }
        }
        return mObdManager;
    }

    private ObdNewManager() {
        mObdImplment = new ObdImplment();
    }

    public void close() {

    }

    /**
     * Releases every stage through destroyObd when the instance is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        destroyObd();
        super.finalize();
    }

    /**
     * The context is set only if none is held yet. createObd is retried on each call until it
     * succeeds, after which the cached true is returned without calling it again.
     */
    private synchronized boolean initObd(Context context) {
        if (null == mObdImplment.getContext()) {
            mObdImplment.setContext(context);
        }
        if (!mIsInitObdSuccess) {
            mIsInitObdSuccess = mObdImplment.createObd();
            LogUtil.d(TAG, "initObd....." + mIsInitObdSuccess);
        }
        return mIsInitObdSuccess;
    }

    /**
     * exitDevice runs first, and it exits the system, so the inner stages are gone before the OBD
     * object is destroyed; exitDevice takes the lock itself.
     */
    private void destroyObd() {
        exitDevice();

        synchronized (this) {
            if (mIsInitObdSuccess) {
                LogUtil.d(TAG, "destroyObd.....");
                mObdImplment.destroyObd();
                mIsInitObdSuccess = false;
            }
        }
    }

    /**
     * Normalizes the language, unsupported codes falling back to "EN", and the unit. It returns
     * true at once when the language equals the current one, whatever the unit. Otherwise it picks
     * the data directory, copying the bundled assets only when their version is newer than the
     * installed copy, and asks ObdImplment to load it.
     */
    public boolean changeLanguage(Context context, String strLang, String strUnit) {
        if (null == context) {
            return false;
        }
        String strFlang = checkLangAvailable(strLang);
        String strFUnit = checkUnitAvailable(strUnit);

        if (TextUtils.equals(strFlang, mCurrentLanguage)) {
            return true;
        }
        //readversion
        String assetVersion = AssetsFileHelper.readStringFromAssetsFile(context, "obddata/version.txt");
        String currentVersion = "";
        // The installed version stays "" if the file is missing, empty or unreadable, so any
        // non-empty bundled version counts as newer.
        File destFile = new File(context.getFilesDir() + "/obddata/version.txt");
        if (destFile.exists() && destFile.isFile()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(destFile)));
                currentVersion = br.readLine();
                if (currentVersion == null) {
                    currentVersion = "";
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        String data_path = "";
        // Plain String comparison, not numeric: bundled "2" against installed "1" gives a positive
        // result and copies, while equal strings reuse the installed directory.
        if (assetVersion.compareTo(currentVersion) > 0) {
            // The copy helper returns the directory the data was copied to, which is then passed
            // to ObdImplment.
            data_path = AssetsFileHelper.copyDirFromAssets(context, "obddata");
        } else {
            data_path = context.getFilesDir() + "/obddata/";
        }
        // Only a successful switch updates mCurrentLanguage, so a failed switch is attempted again
        // on the next call.
        if (mObdImplment.changeLanguage(strFlang, strFUnit, data_path)) {
            mCurrentLanguage = strFlang;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts exactly fifteen codes and returns them unchanged; anything else, including null,
     * since TextUtils.equals treats null as unequal to each code, becomes "EN".
     */
    private String checkLangAvailable(String strLang) {
        if (TextUtils.equals(strLang, "AR")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "CN")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "DE")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "EN")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "ES")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "FI")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "FR")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "IT")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "JA")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "KR")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "PL")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "PT")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "RU")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "TW")) {
            return strLang;
        } else if (TextUtils.equals(strLang, "VN")) {
            return strLang;
        } else {
            return "EN";
        }
    }

    /**
     * Returns "ME" for every input, so the unit passed to changeLanguage has no effect on the
     * result.
     */
    private String checkUnitAvailable(String strUnit) {
        return "ME";
    }

    /**
     * Same retry pattern as initObd: createDevice is called on each entry until it once succeeds.
     */
    private synchronized void enterDevice() {
        if (!mIsInitDeviceSuccess) {
            mIsInitDeviceSuccess = mObdImplment.createDevice();
            LogUtil.d(TAG, "enterDevice....." + mIsInitDeviceSuccess);
        }
        return;
    }

    /**
     * The system is exited before the device is destroyed, keeping teardown in inner-to-outer
     * order.
     */
    private void exitDevice() {
        exitSystem();
        synchronized (this) {
            if (mIsInitDeviceSuccess) {
                LogUtil.d(TAG, "destroyDevice.....");
                mObdImplment.destroyDevice();
                mIsInitDeviceSuccess = false;
            }
        }
    }
    /**
     * Enters the vehicle system once, selects the lowest ECU id, refreshes the application's box
     * info, and, when a new log recording starts, writes link state, protocol and line data, then
     * queues a background task that logs the VIN, trouble codes and data stream. If the system is
     * already entered, entry is skipped and the given type is returned unchanged.
     */
    public synchronized int enterSystem(int iObdType) {
        int iRet = iObdType;
        // A recording starts only when LogSpecial reports the previous one has ended; this flag
        // then decides, for every call below, whether the log callback or null is passed.
        boolean isRecordLog = LogSpecial.getInstance().isEndRecording();
        if(isRecordLog) {
            LogSpecial.getInstance().beginRecordLogCmd();
        }

        if(!mIsEnterSystemSuccess) {
            iRet = mObdImplment.enterSystem(iObdType, isRecordLog ? LogSpecial.getInstance().getICallback():null);
            mIsEnterSystemSuccess = iRet != ObdImplment.OBD_TYPE_UNKNOW;
            if (!mIsEnterSystemSuccess) {
                // Second attempt after a failed first one; at this point iRet holds
                // OBD_TYPE_UNKNOW, so the type is passed as unknown.
                iRet = mObdImplment.enterSystem(iRet, isRecordLog ? LogSpecial.getInstance().getICallback():null);
                mIsEnterSystemSuccess = iRet != ObdImplment.OBD_TYPE_UNKNOW;
            }
            LogUtil.d(TAG, "enterSystem.....iObdType=" + iRet + "," + mIsEnterSystemSuccess);
            // Stored even after failure, so getObdTypeCurrent then reports OBD_TYPE_UNKNOW.
            mObdTypeCurrent = iRet;
        }

        if(isRecordLog) {
            LogSpecial.getInstance().setBtState(BleState2String(mBleState.get()));
            LogSpecial.getInstance().setProtocol(ObdImplment.obdTypeName(mObdTypeCurrent));
            LogSpecial.getInstance().writeLog("【BTState】", BleState2String(mBleState.get()));
            LogSpecial.getInstance().writeLog("【Protocol】", ObdImplment.obdTypeName(mObdTypeCurrent));
        }

        if(mIsEnterSystemSuccess) {
            enterEcu(isRecordLog ? LogSpecial.getInstance().getICallback():null);
        }

        // Runs on every call, including when entry failed, querying serial number, software
        // version, voltage and status again.
        MainApplication.getInstance().boxInfo = ObdNewManager.getInstance().getBoxInfo();

        if (isRecordLog) {
            byte[] kwData = mObdImplment.getKwData(LogSpecial.getInstance().getICallback());
            if (null == kwData) {
                LogSpecial.getInstance().writeLog("【KwData】", "");
            } else if (7 == kwData.length) {
                String strKwDataArbitrationID = String.format("%02X ", kwData[0]);
                String strKwDataZiif = String.format("%02X ", kwData[1]);
                String strKwDataTarget = String.format("%02X ", kwData[2]);
                int iBps = 0x0;

                // The & 0xFF mask stops sign extension; without it, (byte) 0x80 would widen to
                // 0xFFFFFF80 and set high bits after the shift.
                iBps = iBps | ((kwData[3] & 0xFF) << 24);
                iBps = iBps | ((kwData[4] & 0xFF) << 16);
                iBps = iBps | ((kwData[5] & 0xFF) << 8);
                iBps = iBps | (kwData[6] & 0xFF);

                String strKwDataBps = "bps=" + iBps;
                LogSpecial.getInstance().writeLog("【KwData】", strKwDataArbitrationID + strKwDataZiif + strKwDataTarget + strKwDataBps);
            } else {
                // Replies of any other length are logged as raw bytes.
                LogSpecial.getInstance().writeLog("【KwData】", kwData);
            }

            // The task runs through LogSpecial after enterSystem returns; it ends with
            // endRecordLogCmd, so the next enterSystem can start a new recording only after this
            // task finishes.
            LogSpecial.getInstance().submitLog(()->{
                String strVin = readVin(LogSpecial.getInstance().getICallback());
                LogSpecial.getInstance().writeLog("【VIN】", strVin);
                LogSpecial.getInstance().setVin(strVin);
                // Codes from three read modes are merged into one list before lookup.
                Pair<Integer, List<String>> pair01 = readTroubleCodeAmount((byte)0x03, LogSpecial.getInstance().getICallback());
                Pair<Integer, List<String>> pair02 = readTroubleCodeAmount((byte)0x07, LogSpecial.getInstance().getICallback());
                Pair<Integer, List<String>> pair03 = readTroubleCodeAmount((byte)0x0A, LogSpecial.getInstance().getICallback());
                List<String> codeList = new ArrayList<>();
                codeList.addAll(pair01.second);
                codeList.addAll(pair02.second);
                codeList.addAll(pair03.second);
                // The HashSet removes codes reported by more than one mode, at the cost of their
                // order.
                Set<String> set = new HashSet<>();
                for(String item : codeList) {
                    set.add(item);
                }
                codeList.clear();
                codeList.addAll(set);
                String db = DatabaseManager.installDatabase(MainApplication.getInstance());
                // The lookup uses the fixed locale "zh-CN", and the maintainer is closed once the
                // records are fetched.
                DatabaseMaintainer maintainer = new DatabaseMaintainer("zh-CN", db);
                String[] troubleCodes = new String[codeList.size()];
                codeList.toArray(troubleCodes);
                List<OBDModel> modelList = maintainer.getRecordsByProtocolCodes(troubleCodes, 0);
                maintainer.close();
                StringBuilder stringBuilder = new StringBuilder(512);
                stringBuilder.append("count=").append(modelList.size()).append("\r\n");
                int i = 0;
                for(OBDModel model : modelList) {
                    // Entries are numbered from 1 in the log text.
                    int id = ++i;
                    stringBuilder.append("第" + id + "条: ").append(model.getCode() + "\t")
                            .append(model.getSystem() + "\t")
                            .append(model.getSubSystem() + "\r\n");
                }
                LogSpecial.getInstance().writeLog("【TroubbleCode】", stringBuilder.toString());
                // Counter reset so the data stream list is also numbered from 1.
                i = 0;
                List<ObdDataItems> itemses = queryFlowListItem(LogSpecial.getInstance().getICallback());
                StringBuilder stringBuilder2 = new StringBuilder(512);
                stringBuilder2.append("count=").append(itemses.size()).append("\r\n");
                for(ObdDataItems dataItems : itemses) {
                    int id = ++i;
                    stringBuilder2.append("第" + id + "条: ").append(dataItems.text + "\r\n");
                }
                LogSpecial.getInstance().writeLog("【DataStream】", stringBuilder2.toString());
                LogSpecial.getInstance().endRecordLogCmd();
            });

        }

        // Returns the type resolved by this call, or the argument when the system was already
        // entered.
        return iRet;
    }
    /**
     * Synchronized with enterSystem, so an exit cannot interleave with an entry in progress.
     */
    public synchronized void exitSystem() {
        if(mIsEnterSystemSuccess) {
            LogUtil.d(TAG, "exitSystem.....");
            mObdImplment.exitSystem(null);
            mIsEnterSystemSuccess = false;
        }
    }

    /**
     * Selects the numerically smallest ECU id, treating ids as unsigned. Each int is masked into a
     * long, so 0x80000000 compares above 0x7E8 instead of below it as a negative int. An empty
     * list leaves 0xFFFFFFFF, which is still passed on. A null list returns false without setting
     * an ECU.
     */
    private boolean enterEcu(ObdImplment.ICallback callback) {
        int[] ecuIds = mObdImplment.getEcuList(callback);
        if (ecuIds == null) {
            LogUtil.i(TAG, "get ecu list is false");
            return false;
        }
        long[] ecuLongIds = new long[ecuIds.length];
        for (int i = 0; i < ecuIds.length; i++) {
            ecuLongIds[i] = ecuIds[i] & 0XFFFFFFFFL;
        }
        long minEcuID = 0XFFFFFFFFL;
        for (int i = 0; i < ecuLongIds.length; i++) {
            if (ecuLongIds[i] < minEcuID) {
                minEcuID = ecuLongIds[i];
            }
        }
        // Casting back to int keeps the same 32 bits that the masking preserved.
        return mObdImplment.setCurEcuId((int) minEcuID, callback);
    }

    public int getObdTypeCurrent() {
        return mObdTypeCurrent;
    }

    /**
     * Fails through cb when no MAC address is set. Initialization, language loading and device
     * creation run only if initObd succeeds, and a language failure stops before any Bluetooth
     * work. When initObd fails, the Bluetooth connection still starts.
     */
    public void connect(final Context context, final BleConnector.BleCallback cb) {
        if(TextUtils.isEmpty(getMacAddr())) {
            cb.onBleError("蓝牙地址为空,无法连接");
            return;
        }
        if (initObd(context)) {
            if (!changeLanguage(context, ACache.get(context).getAsString("key_save_Locale"), ACache.get(context).getAsString("key_setting_unit"))) {
                cb.onBleError("语言或单位设置有问题，无法进入ECU");
                return;
            }
            enterDevice();
        }

        BleConnector.getInstance().initConstructor(context, getMacAddr());
        // Wraps the caller's callback, recording each state in mBleState before forwarding.
        BleConnector.getInstance().setBleCallback(new BleConnector.BleCallback() {
            @Override
            public void onConnected() {
                mBleState.set(1);
                cb.onConnected();
            }

            @Override
            public void onDisconnected() {
                // The device and system are torn down before the caller hears of the disconnect,
                // so it sees a state with no system entered.
                exitDevice();
                mBleState.set(2);
                cb.onDisconnected();
            }

            @Override
            public void onConnectTimeout() {
                mBleState.set(3);
                cb.onConnectTimeout();
            }

            @Override
            public void onFoundUuid(int code) {
                cb.onFoundUuid(code);
            }

            @Override
            public void onNotFoundUuid() {
                cb.onNotFoundUuid();
            }

            @Override
            public void onBleError(String strErrMsg) {
                mBleState.set(4);
                cb.onBleError(strErrMsg);
            }
        });

        BleConnector.getInstance().start();
    }

    /**
     * Stages are released before the Bluetooth link stops.
     */
    public void disconnect() {
        exitDevice();
        BleConnector.getInstance().stop();
    }

    /**
     * Same pattern as the other single-value getters: mode 0x02, one PID, and the first returned
     * string, or "" when the reply is null or empty.
     */
    public String getCoolantTemperature()//冷系温度
    {
        String strRet = "";
        String[] values = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF405}, null);
        if (values != null && values.length > 0) {
            strRet = values[0];
        }
        return strRet;
    }

    public String getCoolantTemperature2() {
        String strRet = "";
        String[] values = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF467}, null);
        if (values != null && values.length > 0) {
            strRet = values[0];
        }
        return strRet;

    }

    /**
     * The float from getVoltage is rendered through decimalFormat, for example 12.0 as "12.00".
     */
    public String readVoltage() {
        float voltage = mObdImplment.getVoltage(null);
        return decimalFormat.format(voltage);
    }

    public static class BoxInfo {
        public String strVoltage = "";
        public String strVersion = "";
        public String strSn = "";
        public String strStatus = "";
    }

    /**
     * Four separate adapter queries. The status is masked to its low 8 bits so that a byte 0xFF
     * reads "255" and not "-1".
     */
    public BoxInfo getBoxInfo() {
        BoxInfo boxInfo = new BoxInfo();
        boxInfo.strSn = mObdImplment.getSerialNo(null);
        boxInfo.strVersion = mObdImplment.getSoftVer(null);
        boxInfo.strVoltage = readVoltage();
        boxInfo.strStatus = String.valueOf(mObdImplment.getStatus(null) & 0xFF);
        return boxInfo;
    }

    /**
     * Streams the file in 1 KB chunks into an MD5 digest and returns the 16-byte hash. Returns
     * null for a null argument, a path that is not a regular file, or any exception while reading.
     */
    public static byte[] getFileMD5(File file) {
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return digest.digest();
    }

    /**
     * Returns -1 when the path is null or hashing fails; otherwise it passes the digest and file
     * length to checkUpdateBinFile and returns its code.
     */
    public int isNeedUpdateFirmware(String strFilePath) {
        if (null == strFilePath) {
            return -1;
        }
        File binFile = new File(strFilePath);
        byte[] digest = getFileMD5(binFile);
        if (null == digest) {
            return -1;
        }

        return mObdImplment.checkUpdateBinFile(digest, null, (int) binFile.length(), null);
    }

    /**
     * Blocks until downloadFirmware returns. Progress is reported as downloaded bytes over the
     * file size, for example 512 of 2048 gives 0.25.
     */
    public void downloadFirmware(String strFilePath, final DownloadFileProgressListener dflistener) {
        final int iTotalSize = (int) new File(strFilePath).length();
        mObdImplment.setDownloadCallback(new ObdImplment.DownloadCallback() {
            @Override
            public void onProgress(boolean isSuccess, int downloadSize) {
                dflistener.progress(1.0 * downloadSize / iTotalSize);
            }
        });

        boolean isSuccess = mObdImplment.downloadFirmware(strFilePath, null);
        dflistener.isSuccess(isSuccess);
    }

    /**
     * Reads 19 bytes at offset 348 and decodes them with the platform default charset. Returns ""
     * on any exception; if the file ends early, the unread bytes stay zero.
     */
    public String readBinFileVersion(String strFilePath) {
        String strRet = "";
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(strFilePath, "r");
            raf.seek(348);
            byte[] firmwareVer = new byte[19];
            raf.read(firmwareVer);
            raf.close();
            return new String(firmwareVer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public String getRpm() {
        //转速
        String strRet = "";
        String[] values = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF40C}, null);
        if (values != null && values.length > 0) {
            strRet = values[0];
        }
        return strRet;

    }

    public String getInAirTemperature()// 进气温度
    {
        String strRet = "";

        String[] values = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF40F}, null);
        if (values != null && values.length > 0) {
            strRet = values[0];
        }
        return strRet;

    }

    /**
     * Reads the protocol after clearing. On a CAN protocol a null reply means failure; on other
     * protocols a null reply means success. In both cases a reply whose first byte is 67 succeeds
     * and any other first byte fails.
     */
    public boolean clearTroubleCode()//故障码清除
    {

        byte[] ret = mObdImplment.clearTroubleCode(null);
        if ( mObdImplment.isCanProt(null) ) {
            if (ret == null) {
                return false;
            }
            if (67 == ret[0]) {
                return true;
            } else {
                return false;
            }
        } else {
            if (ret == null) {
                return true;
            }
            if (67 == ret[0]) {
                return true;
            } else {
                return false;
            }

        }
    }

    //get code clear time
    public int clearCodeTime() {
        // Returns 0 when there is no reply or the value is not a plain integer, for example
        // "12.5".
        int clearCodeTime = 0;
        String[] clearCodeTimes = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF44E}, null);
        if (clearCodeTimes != null && clearCodeTimes.length > 0) {
            try {

                clearCodeTime = Integer.parseInt(clearCodeTimes[0]);

            } catch (Exception e) {
                return 0;
            }

        } else {
            return clearCodeTime;
        }

        return clearCodeTime;
    }

    /**
     * The pair is (false, 0) when the reply is missing or not an integer, and (true, value)
     * otherwise.
     */
    public Pair<Boolean, Integer> cleardMileage() {
        boolean bRet = false;
        int iMileage = 0;
        String[] values = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF431}, null);
        if (values != null && values.length > 0) {
            try {
                iMileage = Integer.parseInt(values[0]);
                bRet = true;
            } catch (Exception e) {
                bRet = false;
            }
        }

        return new Pair<Boolean, Integer>(bRet, iMileage);
    }

    //get engine load
    public String engineLoad() {
        String engineLoad = "";
        String[] engineLoads = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF404}, null);
        if (engineLoads != null && engineLoads.length > 0) {
            engineLoad = engineLoads[0];
        }
        return engineLoad;
    }

    //get engine runtime
    public int engineRuntime() {
        int engineRuntime = 0;
        String[] engineRuntimes = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF41F}, null);
        if (engineRuntimes != null && engineRuntimes.length > 0) {
            try {
                engineRuntime = Integer.parseInt(engineRuntimes[0]);
            } catch (Exception e) {
                return 0;
            }

        } else {
            return engineRuntime;
        }
        return engineRuntime;
    }

    /**
     * Copies the codes read in the given mode into a list; the count always equals the list size,
     * and a null reply gives (0, empty list).
     */
    public Pair<Integer, List<String>> readTroubleCodeAmount(final byte mode, ObdImplment.ICallback callback) {
        List<String> codes = new ArrayList<>();
        String arrcodes[] = mObdImplment.readTroubleCode(mode, callback);
        if (arrcodes != null) {
            for (int i = 0; i < arrcodes.length; i++) {
                codes.add(arrcodes[i]);
            }
        }

        return new Pair<Integer, List<String>>(codes.size(), codes);
    }

    /**
     * Two-step read: mode goes to the first step and kind to the second. The callback argument is
     * not forwarded; both steps receive null.
     */
    public Pair<Integer, List<String>> readTroubleCodeAmount(final byte mode, final byte kind, ObdImplment.ICallback callback) {
        LogUtil.e("ReadCodeAmount", ">>>>" + String.valueOf(mode));
        LogUtil.e("ReadCodeAmount", ">>>>" + String.valueOf(kind));
        Pair<Boolean, short[]> pair = readTroubleCodeAmountBefore(mode, null);
        return  readTroubleCodeAmountAfter(kind, pair.second, null);
    }


    /**
     * The flag is computed by isCustomDtc from the raw codes before they are turned into text.
     */
    public Pair<Boolean, short[]> readTroubleCodeAmountBefore(final byte mode, ObdImplment.ICallback callback) {
        short[] codes = mObdImplment.readTroubleCodeBefore(mode, callback);
        return new Pair<>(mObdImplment.isCustomDtc(codes), codes);
    }

    public Pair<Integer, List<String>> readTroubleCodeAmountAfter(final byte kind, final short[] dtcCode, ObdImplment.ICallback callback) {
        List<String> codes = new ArrayList<>();
        String[] code = mObdImplment.readTroubleCodeAfter(kind, dtcCode, callback);
        if (code != null) {
            for (int i = 0; i < code.length; i++) {
                codes.add(code[i]);
            }
        }

        return new Pair<Integer, List<String>>(codes.size(), codes);
    }

    public String airFlow() {
        String airFlow = "";
        String[] airFlows = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF410}, null);
        if (airFlows != null && airFlows.length > 0) {
            airFlow = airFlows[0];
        }
        return airFlow;
    }

    public String intakeMap() {//进气歧管压力

        String intakeMap = "";
        String[] intakeMaps = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF40b}, null);
        if (intakeMaps != null && intakeMaps.length > 0) {
            intakeMap = intakeMaps[0];
        }
        return intakeMap;
    }

    public int getMilOnMileage() {
        int iMilOnMileage = 0;
        String[] milOnMileages = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF421}, null);
        if (milOnMileages != null && milOnMileages.length > 0) {
            try {
                iMilOnMileage = Integer.parseInt(milOnMileages[0]);
            } catch (Exception e) {
                return 0;
            }

        } else {
            return iMilOnMileage;
        }
        return iMilOnMileage;
    }


    public int getMilOnTime() {
        int iMilOnTime = 0;
        String[] milOnTimes = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF44D}, null);
        if (milOnTimes != null && milOnTimes.length > 0) {
            try {
                iMilOnTime = Integer.parseInt(milOnTimes[0]);
            } catch (Exception e) {
                return 0;
            }

        } else {
            return iMilOnTime;
        }
        return iMilOnTime;
    }

    /**
     * Uses mode 0x01, unlike the other value getters, and forwards the callback so the read can
     * appear in the diagnostic log.
     */
    public String readVin(ObdImplment.ICallback callback) {
        String vin = "";
        String[] vins = mObdImplment.getValueByPid((byte) 0x01, new short[]{(short) 0xF802}, callback);
        if (vins != null && vins.length > 0) {
            vin = vins[0];
        }
        return vin;
    }

    public String getRemainl() {
        String remain = "";
        String[] remains = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF42F}, null);
        if (remains != null && remains.length > 0) {
            remain = remains[0];
        }
        return remain;
    }

    public String getVSS() {
        String vss = "";
        String[] vsses = mObdImplment.getValueByPid((byte) 0x02, new short[]{(short) 0xF40D}, null);
        if (vsses != null && vsses.length > 0) {
            vss = vsses[0];
        }
        return vss;
    }


    /**
     * True only when the first record has at least three bytes and its third byte has bit 0x80
     * set; a missing or shorter record gives false.
     */
    public boolean getTroubleLightState() {

        boolean light = false;

        byte[][] data = mObdImplment.readValue((byte) 0x02, (short) 0xF401, (byte) 0x00, null);

        if (data == null || data.length <= 0) {
            light = false;
        } else if (data[0].length <= 2) {
            light = false;
        } else {
            byte[] array = data[0];
            byte val = array[2];
            if ((val & 0x80) != 0) {
                light = true;
            } else {
                light = false;
            }
        }
        return light;
    }

    /**
     * Returns the first record as read, or an empty array, so callers never receive null.
     */
    public byte[] getReadystate() {
        byte[][] data = mObdImplment.readValue((byte) 0x02, (short) 0xF401, (byte) 0x00, null);
        if (data == null || data.length <= 0) {
            return new byte[0];
        } else if (data[0].length <= 0) {
            return new byte[0];
        } else {

            return data[0];
        }
    }


    /**
     * Each map must hold non-null "value", "text" and "unit" entries, a Short under "pid" and a
     * byte array under "iids"; otherwise the conversion throws. A null reply gives an empty list.
     */
    public List<ObdDataItems> queryReadinessListItem() {
        List<ObdDataItems> items = new ArrayList<ObdDataItems>();

        List<HashMap<String, Object>> map = mObdImplment.queryReadinessListItem(null);

        if (null == map) {
            return items;
        }

        for (int i = 0; i < map.size(); i++) {
            HashMap<String, Object> temp = map.get(i);

            ObdDataItems item = new ObdDataItems();
            item.value = temp.get("value").toString();
            item.text = temp.get("text").toString();
            item.unit = temp.get("unit").toString();
            item.pid = (short) temp.get("pid");
            item.iids = (byte[]) temp.get("iids");

            items.add(item);
        }
        return items;
    }

    public String getForwardVoltage() {
        String BatteryVol = "";
        // One four-byte IID for a single value read by IID instead of PID.
        byte[][] iids = {{(byte) 0xF4, (byte) 0x34, 0x00, 0x00}};

        String[] BatteryVols = mObdImplment.getValueByIid((byte) 0x02, iids, null);
        if (BatteryVols != null && BatteryVols.length > 0) {
            BatteryVol = BatteryVols[0];
        }
        return BatteryVol;
    }



    /**
     * value is left empty; each item's value is read later with queryFlowItem using its iids.
     */
    public List<ObdDataItems> queryFlowListItem(ObdImplment.ICallback callback) {
        List<ObdDataItems> items = new ArrayList<ObdDataItems>();

        List<HashMap<String, Object>> map = mObdImplment.queryFlowListItem(callback);

        if (null == map) {
            return items;
        }

        for (int i = 0; i < map.size(); i++) {
            HashMap<String, Object> temp = map.get(i);
            ObdDataItems item = new ObdDataItems();
            item.value = "";
            item.text = temp.get("text").toString();
            item.unit = temp.get("unit").toString();
            item.pid = (short) temp.get("pid");
            item.iids = (byte[]) temp.get("iids");
            items.add(item);
        }

        return items;
    }


    /**
     * Returns "" unless exactly four IID bytes are given; the single IID is wrapped into the
     * two-dimensional array getValueByIid takes.
     */
    public String queryFlowItem(byte[] iids, ObdImplment.ICallback callback) {
        String strRet = "";

        if (null == iids || 4 != iids.length) {
            return strRet;
        }

        byte[][] iidsTemp = {iids};

        String[] strsValue = mObdImplment.getValueByIid((byte) 0x02, iidsTemp, callback);

        if (strsValue == null || strsValue.length <= 0) {
            strRet = "";
        } else {
            strRet = strsValue[0];
        }

        return strRet;
    }


    /**
     * Returns the freeze item list only when the status reply has at least five bytes, starts with
     * 0x42, and bytes 3 and 4 are not both zero. Otherwise it returns an empty list without
     * querying the items.
     */
    public List<ObdDataItems> queryFreezeListItem() {
        List<ObdDataItems> items = new ArrayList<ObdDataItems>();

        byte[] sub = mObdImplment.readStatus((byte) 0x03, (byte) 0x00, null);
        if (sub == null || sub.length == 0) {
            return items;
        }
        if (sub[0] != 0x42) {
            return items;
        }

        if (sub.length < 5) {
            return items;
        }
        if (sub[3] == 0 && sub[4] == 0) {
            return items;
        } else {
            List<HashMap<String, Object>> map = mObdImplment.queryFreezeListItem(null);
            if (null == map) {
                return items;
            }
            for (int i = 0; i < map.size(); i++) {
                HashMap<String, Object> temp = map.get(i);
                ObdDataItems item = new ObdDataItems();
                item.value = "";
                item.text = temp.get("text").toString();
                item.unit = temp.get("unit").toString();
                item.pid = (short) temp.get("pid");
                item.iids = (byte[]) temp.get("iids");
                items.add(item);
            }

            return items;
        }
    }


    /**
     * Same as queryFlowItem but with no callback; "" for invalid IIDs or an empty reply.
     */
    public String queryFreezeItem(byte[] iids) {
        String strRet = "";
        if (null == iids || 4 != iids.length) {
            return strRet;
        }
        byte[][] iidsTemp = {iids};
        String[] strsValue = mObdImplment.getValueByIid((byte) 0x02, iidsTemp, null);
        if (strsValue == null || strsValue.length <= 0) {
            strRet = "";
        } else {
            strRet = strsValue[0];
        }
        return strRet;
    }

    /**
     * Maps the codes stored in mBleState to log text; 0 and any other value give "unknow".
     */
    private String BleState2String(int state){
        String strState = "unknow";
        switch (state){
            case 1:
                strState = "connected";
                break;
            case 2:
                strState = "disconnected";
                break;
            case 3:
                strState = "conntect timeout";
                break;
            case 4:
                strState = "connect error";
                break;
            default:
                break;
        }
        return strState;
    }
}
