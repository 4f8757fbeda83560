/*
 * Do ignores its task and caller and returns the core manager's getRpm() value unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 转速
 */
public class getEngineSpeed extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getRpm();
    }
}
