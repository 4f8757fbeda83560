package com.draronex.msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONObject;

/**
 * Base of the messages whose "func" is the name of one of their public methods: execute calls it,
 * with the argument object when the method takes one. An unknown func gets setResultError.
 */
public abstract class BaseMapMessage extends BaseMessage {

    @Override
    public void Init(CallbackContext cb) {
        callbackContext = cb;
    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject arg = args.getJSONObject(0);
            String func = arg.getString("func");
            for (Method m : getClass().getDeclaredMethods()) {
                if (!m.getName().equals(func) || !Modifier.isPublic(m.getModifiers())
                        || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 0) {
                    m.invoke(this);
                    return;
                } else if (params.length == 1 && params[0] == JSONObject.class) {
                    m.invoke(this, arg);
                    return;
                }
            }
            setResultError();
        } catch (Exception e) {
            e.printStackTrace();
            setResultError();
        }
    }
}
