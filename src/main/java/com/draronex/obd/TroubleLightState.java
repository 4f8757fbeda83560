/*
 * Do ignores its task and caller and returns the core manager's getTroubleLightState() value
 * unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 故障灯状态
 */
public class TroubleLightState extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getTroubleLightState();
    }
}
