/*
 * Lists the freeze frame items, reads each item's value in turn, and returns them as ObdItems.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

import java.util.List;

/*
 * 冻结帧: every freeze frame item with its value.
 */
public class Fframe extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        List<ObdNewManager.ObdDataItems> list = ObdNewManager.getInstance().queryFreezeListItem();
        for (ObdNewManager.ObdDataItems item : list) {
            // Writing the value back into the listed item lets toItems copy it into content.
            item.value = ObdNewManager.getInstance().queryFreezeItem(item.iids);
        }
        return toItems(list);
    }
}
