/*
 * Exposes the log collector to Cordova JavaScript. The constructor starts one ExceptionListener
 * thread for each plugin instance. execute maps four action names, case-insensitively, onto
 * helpers that query or act on that listener. Each helper answers through the callback with a JSON
 * object whose "type" echoes the action and whose "message" carries the result as text. An unknown
 * action makes execute return false, so Cordova treats it as not handled.
 */
package com.melvomex.kmapp;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionHandler extends CordovaPlugin {
    /**
     * The one listener thread shared by every action; its error flag, zip builder and cleanup
     * method are what the helpers read or call.
     */
    private ExceptionListener expListener;

    /**
     * Starting the thread here means log capture begins as soon as the plugin object exists,
     * before any action is called.
     */
    public ExceptionHandler() {
        expListener = new ExceptionListener();
        expListener.start();
    }

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Lower-casing first lets "Pack", "PACK" and "pack" reach the same branch, so every branch
        // literal below must be lower case.
        String operation = action.toLowerCase();
        boolean hasPluginAction = true;

        if (operation.equals("pack")) {
            getLogFilePath(callbackContext, cordova.getActivity());
        } else if (operation.equals("checkerror")) {
            checkError(callbackContext);
        } else if (operation.equals("reset")) {
            resetErrorFlag(callbackContext);
        } else if (operation.equals("clean")) {
            removeLog(callbackContext);
        } else {
            hasPluginAction = false;
        }

        return hasPluginAction;
    }

    /**
     * Returns null for every message, so this plugin does not respond to messages.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    private void checkError(CallbackContext callback) {
        boolean hasError = expListener.hasErrorLog();
        JSONObject returnObj;

        try {
            returnObj = new JSONObject();
            returnObj.put("type", "checkerror");
            // The message is "true" or "false" from the listener's flag, which stays true until a
            // reset action clears it.
            returnObj.put("message", String.valueOf(hasError));

            callback.success(returnObj);
        } catch (JSONException ignore) {
        }
    }

    private void getLogFilePath(CallbackContext callback, Activity activity) {
        JSONObject returnObj;

        try {
            returnObj = new JSONObject();
            returnObj.put("type", "pack");
            // The message is the zip path, or "" when the listener could not build the zip.
            returnObj.put("message", String.valueOf(expListener.getErrorFilePath(activity)));

            callback.success(returnObj);
        } catch (JSONException ignore) {
        }
    }

    private void removeLog(CallbackContext callback) {
        JSONObject returnObj;

        try {
            returnObj = new JSONObject();
            returnObj.put("type", "clean");
            // Log month folders older than six months before now are deleted; the message is the
            // "true" or "false" text the listener returns.
            returnObj.put("message", String.valueOf(expListener.removeLog(6)));

            callback.success(returnObj);
        } catch (JSONException ignore) {
        }
    }

    private void resetErrorFlag(CallbackContext callback) {
        JSONObject returnObj;

        try {
            returnObj = new JSONObject();
            returnObj.put("type", "reset");
            returnObj.put("message", "");

            // The flag is cleared before success is sent. A later checkerror therefore reports
            // false until the thread writes a new matching line.
            expListener.resetErrorFlag();
            callback.success(returnObj);
        } catch (JSONException ignore) {
        }
    }
}
