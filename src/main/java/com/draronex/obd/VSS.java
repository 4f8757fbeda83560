/*
 * Do ignores its task and caller and returns the core manager's getVSS() value unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 车速
 */
public class VSS extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().getVSS();
    }
}
