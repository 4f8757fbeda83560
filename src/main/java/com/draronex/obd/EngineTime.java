/*
 * Asks ObdNewManager for the engine run time and returns its answer unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 发动机运行时间
 */
public class EngineTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().engineRuntime();
    }
}
