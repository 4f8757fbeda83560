package com.draronex.msg;

import com.draronex.common.QueueHelper;
import com.draronex.common.TASK;
import com.draronex.model.TaskModel;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OBD commands: "func" names a TASK and "data" is its parameter. The command runs on QueueHelper,
 * which replies through the task and drops this message by the task's id when done.
 */
public class ObdMessage extends BaseMessage {

    @Override
    public void Init(CallbackContext cb) {
        callbackContext = cb;
    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject obj = args.getJSONObject(0);
            TaskModel model = new TaskModel();
            // valueOf throws for a func that names no TASK, so the queue only gets known commands.
            model.cmd = TASK.valueOf(obj.getString("func")).name();
            model.id = UUID.randomUUID().toString();
            model.parameter = obj.opt("data");
            model.callbackContext = callbackContext;
            QueueHelper.getInstance().put(model.id, this);
            QueueHelper.getInstance().put(model);
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        } catch (IllegalArgumentException e) {
            setBaseResult(1, "no cmd");
        }
    }
}
