/*
 * Dispatches one OBD request per call. The caller sets a TASK command, a TaskModel, an input
 * object and, for some commands, a BaseModel, then calls run(). run() builds the BaseIOBD handler
 * for that command and returns what its Do produces. Afterwards getBase() returns the model held
 * by handlers that were built with the BaseModel, choosing the cast from the same command. All
 * state lives in fields, so the setters must come before run().
 */
package com.draronex.common;

import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;
import com.draronex.obd.BaseIOBD;
import com.draronex.obd.ClearCode;
import com.draronex.obd.ClearCodeTime;
import com.draronex.obd.CleardMileage;
import com.draronex.obd.Coolant;
import com.draronex.obd.Distance;
import com.draronex.obd.EngineTime;
import com.draronex.obd.Engine_Load;
import com.draronex.obd.FaultCode;
import com.draronex.obd.Fframe;
import com.draronex.obd.FframeItem;
import com.draronex.obd.ForwardVoltage;
import com.draronex.obd.Iat;
import com.draronex.obd.InletFlow;
import com.draronex.obd.Ips;
import com.draronex.obd.MilOnMileage;
import com.draronex.obd.MilOnTime;
import com.draronex.obd.QueryFlowListItem;
import com.draronex.obd.ReadDv;
import com.draronex.obd.ReadFlowItem;
import com.draronex.obd.ReadVin;
import com.draronex.obd.Readystate;
import com.draronex.obd.RecordTimeRunAvgfuel;
import com.draronex.obd.Remainl;
import com.draronex.obd.ScanCodeList;
import com.draronex.obd.ScanCodeListAfter;
import com.draronex.obd.ScanCodeListBefore;
import com.draronex.obd.Smoketest;
import com.draronex.obd.TotalDistance;
import com.draronex.obd.TroubleLightState;
import com.draronex.obd.VSS;
import com.draronex.obd.WarnCode;
import com.draronex.obd.getEngineSpeed;

public class TaskManage {
    /**
     * Handler built by the latest run(). getBase() reads it, so it must stay paired with cmd until
     * getBase() has been called.
     */
    private BaseIOBD baseIOBD;
    private TASK cmd;
    /**
     * Only handlers that take a model in their constructor receive this value: TotalDistance, Ips,
     * the three scan-code lists and RecordTimeRunAvgfuel. They capture it at construction, so
     * setDataBase must be called before run() for those commands.
     */
    private BaseModel<Object> mBase;
    /**
     * Passed unchanged as the second argument of the handler's Do.
     */
    private Object obj;
    /**
     * Passed to Do, and also the place where run() records the "no cmd" error.
     */
    private TaskModel task;

    public TaskManage() {
    }

    public void setTaskCmd(TASK cmd) {
        this.cmd = cmd;
    }

    public void setTaskModel(TaskModel bm) {
        this.task = bm;
    }

    public void setData(Object obj) {
        this.obj = obj;
    }

    public void setDataBase(BaseModel<Object> base) {
        this.mBase = base;
    }

    /**
     * A new handler is built on every call, so nothing carries over between commands except
     * through mBase. The result is the handler's Do return value.
     */
    public Object run() {
        switch (this.cmd) {
            case get_totalDistance:
                this.baseIOBD = new TotalDistance(this.mBase);
                break;
            case coolant:
                this.baseIOBD = new Coolant();
                break;
            case engine_load:
                this.baseIOBD = new Engine_Load();
                break;
            case warncode:
                this.baseIOBD = new WarnCode();
                break;
            case faultcode:
                this.baseIOBD = new FaultCode();
                break;
            case ips:
                this.baseIOBD = new Ips(this.mBase);
                break;
            case remainl:
                this.baseIOBD = new Remainl();
                break;
            case forward_V:
                this.baseIOBD = new ForwardVoltage();
                break;
            case clearCode:
                this.baseIOBD = new ClearCode();
                break;
            case smoketest:
                this.baseIOBD = new Smoketest();
                break;
            case speed:
                this.baseIOBD = new VSS();
                break;
            case getScanCodeList:
                this.baseIOBD = new ScanCodeList(this.mBase);
                break;
            case getScanCodeListBefore:
                this.baseIOBD = new ScanCodeListBefore(this.mBase);
                break;
            case getScanCodeListAfter:
                this.baseIOBD = new ScanCodeListAfter(this.mBase);
                break;
            case vin:
                this.baseIOBD = new ReadVin();break;
            case battery:
                this.baseIOBD = new ReadDv();break;
            case mil_status:
                this.baseIOBD = new TroubleLightState();break;
            case mil_MilOnMileage:
                this.baseIOBD = new MilOnMileage();break;
            case mil_milOnDuration:
                this.baseIOBD = new MilOnTime();break;
            case mil_clearedDuration:
                this.baseIOBD = new ClearCodeTime();break;
            case mil_getengineDuration:
                this.baseIOBD = new EngineTime();break;
            case mil_cleardMileage:
                this.baseIOBD = new CleardMileage();break;
            case run_distance:
                this.baseIOBD = new Distance();break;
            case rev:
                this.baseIOBD = new getEngineSpeed();break;
            case itemp:
                this.baseIOBD = new Iat();break;
            case iflow:
                this.baseIOBD = new InletFlow();break;
            case queryFlowListItem:
                this.baseIOBD = new QueryFlowListItem();break;
            case readFlowItem:
                this.baseIOBD = new ReadFlowItem();break;
            case fframe:
                this.baseIOBD = new Fframe();break;
            // get_run_avgfuel builds the same TotalDistance handler as get_totalDistance, so
            // getBase() reads both back the same way.
            case get_run_avgfuel:
                this.baseIOBD = new TotalDistance(this.mBase);break;
            case fframe_item:
                this.baseIOBD = new FframeItem();break;
            // RecordTime falls through to run_avgfuel, so both commands share one handler built
            // with mBase.
            case RecordTime:
            case run_avgfuel:
                this.baseIOBD = new RecordTimeRunAvgfuel(this.mBase);break;
            case readystate:
                this.baseIOBD = new Readystate();break;
            // avgfuel clears the handler, so run() skips Do and returns null, and a following
            // getBase() also returns null.
            case avgfuel:
                this.baseIOBD = null;
                break;
            default:
                // Commands not listed above only get this error text written to the task. No
                // handler is constructed for them.
                this.task.setResultError("no cmd");
                break;
        }
        if (this.baseIOBD != null) {
            return this.baseIOBD.Do(this.task, this.obj);
        }
        return null;
    }

    /**
     * Only the handler types built with mBase yield a model here; every other command gives null.
     * The cast is chosen from cmd, so changing cmd with setTaskCmd between run() and getBase() can
     * make the cast throw ClassCastException.
     */
    public BaseModel<Object> getBase() {
        if (this.baseIOBD == null) {
            return null;
        }
        switch (this.cmd) {
            case get_totalDistance:
                return ((TotalDistance) this.baseIOBD).getBase();
            case ips:
                return ((Ips) this.baseIOBD).getBase();

            case getScanCodeList:
                return ((ScanCodeList) this.baseIOBD).getBase();
            case getScanCodeListBefore:
                return ((ScanCodeListBefore) this.baseIOBD).getBase();
            case getScanCodeListAfter:
                return ((ScanCodeListAfter) this.baseIOBD).getBase();
            case RecordTime:
            case run_avgfuel:
                return ((RecordTimeRunAvgfuel) this.baseIOBD).getBase();
            case get_run_avgfuel:
                return ((TotalDistance) this.baseIOBD).getBase();

            default:
                return null;
        }
    }
}
