package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 水温
 */
public class Coolant extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getCoolantTemperature();
    }

    /**
     * The coolant temperature read now; 0 when the car gives no number.
     */
    public static float getValueFloat() {
        try {
            return Float.parseFloat(ObdNewManager.getInstance().getCoolantTemperature());
        } catch (Exception e) {
            return 0f;
        }
    }
}
