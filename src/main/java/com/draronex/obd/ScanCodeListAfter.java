/*
 * Reads fault codes again after clearing, to see what remains. For each DTC sample that
 * ScanCodeListBefore cached, it asks the OBD manager for codes and merges them without duplicates.
 * If any remain, it looks up their records in the local database for the current language. An
 * empty cache, for instance when the before-scan has not run, gives no codes, code 1 and a null
 * result.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.LanguageUtils;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.model.BaseModel;
import com.draronex.model.FaultCodeModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/***
 *  <p>
 *  清楚故障码以后再读取一次确定是否清楚干净
 */

public class ScanCodeListAfter extends BaseIOBD {
    private BaseModel<Object> mBase;
    public ScanCodeListAfter(BaseModel<Object> getBase) {
        this.mBase = getBase;
    }
    @Override
    public Object Do(TaskModel taskModel,Object caller) {
        // Mode type from the parameter's "type" key, defaulting to 0 when missing or unreadable.
        // It is used both for the read and for the database lookup.
        int type = 0;
        if (taskModel.parameter != null) {
            try {
                JSONObject jsonObject = (JSONObject) taskModel.parameter;
                type = jsonObject.getInt("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<String> mFaultCodes = new ArrayList<String>();

        // Iterates a copy, so the cache lock is not held during reads. Entries whose arrays were
        // empty come through as null values.
        Set<Map.Entry<Integer, short[]>> dtcData = ScanCodeListBefore.getAllDtcFromCache().entrySet();
        Iterator<Map.Entry<Integer, short[]>> entries = dtcData.iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, short[]> entry = entries.next();
            Pair<Integer, List<String>> result = ObdNewManager.getInstance().readTroubleCodeAmountAfter((byte) (type & 0xFF), entry.getValue(),null);
            mFaultCodes.addAll(result.second);
        }

        // 去除重复的故障码
        Set<String> set = new HashSet<>();
        for(String code:mFaultCodes){
            set.add(code);
        }
        mFaultCodes.clear();
        mFaultCodes.addAll(set);

        FaultCodeModel faultCodeModel = null;
        // No remaining codes sets code 1 and returns null.
        if (mFaultCodes.size() == 0) {
            mBase.code = 1;
        } else {
            String language = LanguageUtils.getLanguage();
            String path = DatabaseManager.installDatabase(MainApplication.getInstance());
            DatabaseMaintainer databaseMaintainer = new DatabaseMaintainer(language, path);
            String[] codeStr = new String[mFaultCodes.size()];
            for (int i = 0; i < codeStr.length; i++) {
                codeStr[i] = mFaultCodes.get(i);
            }

            // Records are matched by code strings and mode type. The maintainer is closed right
            // after this single query.
            List<OBDModel> obdModelList = databaseMaintainer.getRecordsByProtocolCodes(codeStr, type);
            databaseMaintainer.close();  // 释放
            faultCodeModel = new FaultCodeModel(mFaultCodes.size(),mFaultCodes, obdModelList);
            mBase.code = 0;
        }
        return faultCodeModel;
    }

    @Override
    public BaseModel<Object> getBase() {
        return  mBase;
    }
}
