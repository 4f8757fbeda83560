/*
 * Asks ObdNewManager for the air flow reading and returns it unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 进气流量
 */
public class InletFlow extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().airFlow();
    }
}
