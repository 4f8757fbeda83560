package com.draronex.obd;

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
import java.util.List;

/**
 * 功能号执行基类: TaskManage builds one subclass per TASK and calls Do; what Do returns becomes
 * the reply's data.
 */
public abstract class BaseIOBD {

    public abstract Object Do(TaskModel taskModel, Object caller);

    /**
     * Only the classes built with a BaseModel hand it back; the others give null.
     */
    public BaseModel<Object> getBase() {
        return null;
    }

    /**
     * The data stream index of a mode 01 PID, as ObdItem.index holds it: 0x0C gives
     * "0xF4,0x0C,0x00,0x00".
     */
    public static String toIids(byte pid) {
        return ObdNewManager.ObdItem.convertIids2String(new byte[]{(byte) 0xF4, pid, 0x00, 0x00});
    }

    /**
     * Items the core lists, with each value carried in content.
     */
    protected static List<ObdNewManager.ObdItem> toItems(List<ObdNewManager.ObdDataItems> list) {
        List<ObdNewManager.ObdItem> items = new ArrayList<>();
        for (ObdNewManager.ObdDataItems data : list) {
            ObdNewManager.ObdItem item = ObdNewManager.ObdItem.convert(data);
            if (item != null) {
                item.content = data.value;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The codes with their DTC database records; type picks the maker's own codes, 0 the generic
     * ones only.
     */
    protected static FaultCodeModel toFaultCodeModel(List<String> codes, int type) {
        List<OBDModel> records = new ArrayList<>();
        if (codes.size() > 0) {
            String path = DatabaseManager.installDatabase(MainApplication.getInstance());
            DatabaseMaintainer maintainer = new DatabaseMaintainer(LanguageUtils.getLanguage(), path);
            records = maintainer.getRecordsByProtocolCodes(codes.toArray(new String[0]), type);
            maintainer.close();
        }
        return new FaultCodeModel(codes.size(), codes, records);
    }
}
