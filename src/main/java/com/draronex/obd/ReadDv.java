/*
 * Do ignores its task and caller and returns the core manager's readVoltage() result as it comes.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 电压, 两位小数的字符串
 */
public class ReadDv extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().readVoltage();
    }
}
