package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 数据流支持项: title, unit and index of each item; values are read by ReadFlowItem.
 */
public class QueryFlowListItem extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return toItems(ObdNewManager.getInstance().queryFlowListItem(null));
    }
}
