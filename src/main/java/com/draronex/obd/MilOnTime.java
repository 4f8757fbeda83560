/*
 * Do ignores its task and caller and returns the core manager's getMilOnTime() value unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 故障灯亮后运行时间
 */
public class MilOnTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getMilOnTime();
    }
}
