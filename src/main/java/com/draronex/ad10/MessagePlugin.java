package com.draronex.ad10;

import com.draronex.msg.BaseMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

/**
 * The page's one way into native code: the action names a message class of com.draronex.msg and
 * the one argument is its JSON object ({"func": ..., "data": ...}).
 */
public class MessagePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        BaseMessage message;
        try {
            message = (BaseMessage) Class.forName("com.draronex.msg." + action).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
        message.activity = cordova.getActivity();
        message.callbackContext = callbackContext;
        message.Init(callbackContext);
        message.execute(args);
        return true;
    }
}
