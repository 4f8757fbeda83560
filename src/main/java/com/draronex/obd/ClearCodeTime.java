/*
 * Asks ObdNewManager for the run time since codes were cleared and returns it unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 清码后运行时间
 */
public class ClearCodeTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().clearCodeTime();
    }
}
