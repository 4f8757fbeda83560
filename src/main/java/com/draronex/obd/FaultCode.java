/*
 * Reads the stored codes with mode 0x03 and pairs them with generic DTC records only, since type 0
 * excludes maker codes.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 故障码(mode 03, stored) with their database records.
 */
public class FaultCode extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return toFaultCodeModel(ObdNewManager.getInstance().readTroubleCodeAmount((byte) 0x03, null).second, 0);
    }
}
