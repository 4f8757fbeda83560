package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/*
 * 尾气检测: the readiness monitors with their states.
 */
public class Smoketest extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return toItems(ObdNewManager.getInstance().queryReadinessListItem());
    }
}
