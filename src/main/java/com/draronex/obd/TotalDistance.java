/*
 * Do returns the shared MainApplication.runAvgfuel reference itself, so the caller sees that
 * object's state at the moment of reading; getBase returns the model given to the constructor.
 */
package com.draronex.obd;

import com.draronex.ad10.MainApplication;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

/*
 * 累计里程与油耗: the running model RecordTimeRunAvgfuel keeps.
 */
public class TotalDistance extends BaseIOBD {
    private BaseModel<Object> mBase;

    public TotalDistance(BaseModel<Object> getBase) {
        this.mBase = getBase;
    }

    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        return MainApplication.runAvgfuel;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
