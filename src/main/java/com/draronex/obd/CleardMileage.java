/*
 * Reads the mileage since codes were cleared; the Pair's first flag says whether second holds a
 * number.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 清码后行驶里程; null when the car gave no number.
 */
public class CleardMileage extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        Pair<Boolean, Integer> pair = ObdNewManager.getInstance().cleardMileage();
        // A false flag gives null, so second is not reported.
        return pair.first ? pair.second : null;
    }
}
