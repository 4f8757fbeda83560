/*
 * Reads the mode 07 result from the core manager and passes its code list, with type 0, to
 * toFaultCodeModel.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 待定故障码(mode 07, pending) with their database records.
 */
public class WarnCode extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return toFaultCodeModel(ObdNewManager.getInstance().readTroubleCodeAmount((byte) 0x07, null).second, 0);
    }
}
