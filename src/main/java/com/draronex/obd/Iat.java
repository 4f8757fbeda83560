/*
 * Asks ObdNewManager for the intake air temperature and returns it unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 进气温度
 */
public class Iat extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getInAirTemperature();
    }
}
