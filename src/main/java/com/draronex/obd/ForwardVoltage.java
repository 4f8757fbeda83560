/*
 * Asks ObdNewManager for the battery voltage data stream value and returns it unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 电瓶电压(数据流)
 */
public class ForwardVoltage extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getForwardVoltage();
    }
}
