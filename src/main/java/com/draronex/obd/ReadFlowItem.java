/*
 * Parses the task parameter's text into item id bytes and asks the core manager for that one data
 * stream item's value.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 读一个数据流项: the parameter is its index, e.g. "0xF4,0x0C,0x00,0x00".
 */
public class ReadFlowItem extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        // String.valueOf turns a null parameter into the text "null" before it is parsed.
        byte[] iids = ObdNewManager.ObdItem.convertString2Iids(String.valueOf(taskModel.parameter));
        return ObdNewManager.getInstance().queryFlowItem(iids, null);
    }
}
