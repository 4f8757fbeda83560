package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/*
 * 读取全部故障码(mode 03, 07, 0A), the maker's own codes decoded by "type", with their records.
 */
public class ScanCodeList extends BaseIOBD {
    private BaseModel<Object> mBase;

    public ScanCodeList(BaseModel<Object> getBase) {
        this.mBase = getBase;
    }

    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        // type stays 0 (generic codes only) without a JSONObject parameter holding "type".
        int type = 0;
        if (taskModel.parameter instanceof JSONObject) {
            type = ((JSONObject) taskModel.parameter).optInt("type");
        }
        // Codes reported by several modes are kept once.
        Set<String> codes = new LinkedHashSet<>();
        for (byte mode : new byte[]{0x03, 0x07, 0x0a}) {
            codes.addAll(ObdNewManager.getInstance().readTroubleCodeAmount(mode, (byte) (type & 0xFF), null).second);
        }
        return toFaultCodeModel(new ArrayList<>(codes), type);
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
