/*
 * Reads DTC samples for modes 0x03, 0x07 and 0x0A before clearing, and reports under "protocol"
 * whether any read's flag was true. The raw arrays go into a static cache keyed by mode, which
 * ScanCodeListAfter later reads back. Every cache access synchronises on the map. The getters
 * return copies, so callers cannot change the cached arrays, and they report empty arrays as null.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 清除故障码以前读故障样本/
 *
 */
public class ScanCodeListBefore extends BaseIOBD{

    private BaseModel<Object> mBase;
    public ScanCodeListBefore(BaseModel<Object> getBase) {
        this.mBase = getBase;
    }

    /**
     * A null array gives an empty list rather than null.
     */
    private List<Short> shortArr2List(short[] arr){
        List<Short> list = new ArrayList<Short>();
        if(arr != null){
            for(int i=0; i<arr.length; i++) {
                list.add(arr[i]);
            }
        }
        return list;
    }

    /**
     * Builds a JSON object holding the read's flag under "private" and the codes as a list under
     * "dtcCode".
     */
    private JSONObject toJsonObject(Pair<Boolean, short[]> p){
        List<Short> dtcList = shortArr2List(p.second);
        JSONObject mode = new JSONObject();
        try {
            mode.put("private", p.first.booleanValue());
            mode.put("dtcCode", dtcList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mode;
    }

    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        Pair<Boolean, short[]> dtc03_p = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 0x03,null);

        Pair<Boolean, short[]> dtc07_p = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 0x07,null);

        Pair<Boolean, short[]> dtc0A_p = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 0x0a,null);

        // True if at least one of the three reads returned a true flag.
        boolean connectFull = dtc03_p.first||dtc07_p.first||dtc0A_p.first;

        // The cache is cleared first, so it holds only this scan's three modes, keyed 0x03, 0x07
        // and 0x0a.
        clearDtcCache();
        putDtcCache(0x03,dtc03_p.second);
        putDtcCache(0x07,dtc07_p.second);
        putDtcCache(0x0a,dtc0A_p.second);

        Map<String,Object> result = new HashMap<String,Object>();
        result.put("protocol",connectFull);
        return result;
    }


    /**
     * Shared by all instances. It maps a mode id to that mode's raw code array, which may be null.
     */
    private static HashMap<Integer,short[]> mDtcCacheData = new HashMap<Integer,short[]>();

    private static void clearDtcCache(){
        synchronized (mDtcCacheData) {
            mDtcCacheData.clear();
        }
    }

    private static void putDtcCache(int cmdId,short[] dtcArray){
            synchronized (mDtcCacheData) {
                mDtcCacheData.put(cmdId,dtcArray);
            }
    }
    /**
     * Returns null when the mode is absent or its array is null or empty. Otherwise it returns a
     * copy, so the caller can modify it freely.
     */
    public static short[] getDtcFromCache(int cmdId){
        synchronized (mDtcCacheData) {

            if(!mDtcCacheData.containsKey(cmdId))
                return null ;

            short[] dtcArr = mDtcCacheData.get(cmdId);

            if(dtcArr == null || dtcArr.length<=0)
                return null;

            short[] data = new short[dtcArr.length];
            System.arraycopy(dtcArr,0,data,0,dtcArr.length);

            return data;
        }
    }
    /**
     * The map is copied key by key under the lock. Non-empty arrays are copied, and null or empty
     * ones are stored as null.
     */
    public static HashMap<Integer,short[]> getAllDtcFromCache(){
        HashMap<Integer,short[]> copy = new HashMap<Integer,short[]>();
        synchronized (mDtcCacheData) {

            Set<Map.Entry<Integer, short[]>> dtcData = mDtcCacheData.entrySet();
            Iterator<Map.Entry<Integer, short[]>> entries = dtcData.iterator();
            while (entries.hasNext()) {
                Map.Entry<Integer, short[]> entry = entries.next();
                short[] arrs = entry.getValue();
                short[] arrs2 = null;
                if(arrs!=null && arrs.length>0){
                    arrs2 = new short[arrs.length];
                    System.arraycopy(arrs,0,arrs2,0,arrs.length);
                }

                copy.put(entry.getKey(),arrs2);
            }

        }
        return copy;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
