/*
 * Do ignores its task and caller and returns the core manager's readVin result, passing null as
 * its argument.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * VIN
 */
public class ReadVin extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().readVin(null);
    }
}
