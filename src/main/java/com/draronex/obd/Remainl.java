/*
 * Do ignores its task and caller and returns the core manager's getRemainl() value unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 剩余油量
 */
public class Remainl extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getRemainl();
    }
}
