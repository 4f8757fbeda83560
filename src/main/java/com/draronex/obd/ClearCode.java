/*
 * Runs ObdNewManager's clear-trouble-code command and returns its result unchanged as the reply
 * data.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 清除故障码
 */
public class ClearCode extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().clearTroubleCode();
    }
}
