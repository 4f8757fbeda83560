/*
 * Asks ObdNewManager for the engine load and returns its answer unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 发动机负荷
 */
public class Engine_Load extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().engineLoad();
    }
}
