/*
 * Copies the core manager's readiness bytes into an int array of the same length so each value
 * reads as unsigned.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 就绪状态: the mode 01 PID 01 reply, each byte as 0..255.
 */
public class Readystate extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        byte[] data = ObdNewManager.getInstance().getReadystate();
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF undoes sign extension, e.g. byte 0x81 (-127) becomes 129.
            values[i] = data[i] & 0xFF;
        }
        return values;
    }
}
