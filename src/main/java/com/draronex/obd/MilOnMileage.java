/*
 * Do ignores its task and caller and returns the core manager's getMilOnMileage() value unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 故障灯亮后行驶里程
 */
public class MilOnMileage extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getMilOnMileage();
    }
}
