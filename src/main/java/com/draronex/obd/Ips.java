/*
 * Do ignores the task and caller and returns whatever the core manager's intakeMap() gives;
 * getBase returns the model handed to the constructor.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

/*
 * 进气歧管压力
 */
public class Ips extends BaseIOBD {
    /**
     * Only stored and returned by getBase; the constructor keeps whatever it is given.
     */
    private BaseModel<Object> mBase;

    public Ips(BaseModel<Object> getBase) {
        this.mBase = getBase;
    }

    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return ObdNewManager.getInstance().intakeMap();
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
