/*
 * Sends nothing to the car: returns totalDistance from the shared MainApplication.runAvgfuel model
 * as it stands.
 */
package com.draronex.obd;

import com.draronex.ad10.MainApplication;
import com.draronex.model.TaskModel;

/*
 * 行驶里程(km), from the running fuel model.
 */
public class Distance extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return MainApplication.runAvgfuel.totalDistance;
    }
}
