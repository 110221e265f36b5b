/*
 * Exposes local storage and phone calling to Cordova JavaScript through one execute method. The
 * action string is compared case-insensitively with the ACTION_ constants. User id, schema name,
 * notification data, read-status counts and read status go through the Database singleton. The app
 * token, sender key, API modify number and IMEI go through a Storage object built per call.
 * Arguments are read from args by position, and results go back as strings through
 * callbackContext. The call action checks the number's length and, from API 23, the CALL_PHONE
 * permission before handing args to SosPlugin.
 */
package com.renvovia.plugins.storage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.renvovia.plugins.call.SosPlugin;
import com.utils.Storage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StoragePlugin extends CordovaPlugin
{

     /**
      * Matched case-insensitively in execute, so "SAVEUSERID" selects the same branch as
      * "saveUserId".
      */
     public final String ACTION_SAVE_USERID = "saveUserId";
     public final String ACTION_SAVE_SCHEMANAME = "saveSchemaname";
     public final String ACTION_GET_SCHEMANAME = "getSchemaname";
     public final String ACTION_GET_COUNT = "getcount";
     public final String ACTION_CHANGE_STATUS = "changeStatus";
     public final String ACTION_GETSENDERID_APIKEY = "getSenderIDkey";
     public final String ACTION_GET_IMEI = "getImei";
     public final String ACTION_GET_USERID = "getUserId";
     public final String ACTION_SAVE_APPTOKEN = "saveApptoken";
     public final String ACTION_GET_APPTOKEN = "getApptoken";
     public final String ACTION_GET_NOTIFICATION_DATA = "getNotificationData";
     public final String ACTION_GET_APIMODIFYNUMBER = "getApiModifyNumber";
     public final String ACTION_CALL_NUMBER = "callnumber";

     @Override
     public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
     {

             // Branches are tried top to bottom and the first match runs; the action names are
             // distinct, so order does not change which one runs.
             if(action.equalsIgnoreCase(ACTION_SAVE_USERID))
             {
                     String result = "userid saved";
                     // args[0] is stored as the user id.
                     Database.getInstance(cordova.getActivity()).storeUserId(args.getString(0));
                     // The reply is a fixed confirmation text, not a value read back from
                     // Database.
                     callbackContext.success(result);
             }
             else if(action.equalsIgnoreCase(ACTION_GET_USERID))
             {
                     String userid = Database.getInstance(cordova.getActivity()).getUserId();
                     callbackContext.success(userid);
             }
             else if(action.equalsIgnoreCase(ACTION_GET_SCHEMANAME))
             {
                     String schemaname = Database.getInstance(cordova.getActivity()).getschemaname();
                     callbackContext.success(schemaname);
             }
             else if(action.equalsIgnoreCase(ACTION_SAVE_SCHEMANAME))
             {
                     String result = "schemaname saved";
                     // Passes args 0 and 1 to storeSchemaname in that order.
                     Database.getInstance(cordova.getActivity()).storeSchemaname(args.getString(0),
                                     args.getString(1));
                     callbackContext.success(result);
             }
             else if(action.equalsIgnoreCase(ACTION_SAVE_APPTOKEN))
             {

                     Storage str = new Storage(cordova.getActivity());
                     // Writes through the same Storage.setAppToken call that GetDevicetokenAsync
                     // uses after GCM registration.
                     str.setAppToken(args.getString(0));

                     String result = "apptoken saved";
                     callbackContext.success(result);
             }
             else if(action.equalsIgnoreCase(ACTION_GET_APPTOKEN))
             {
                     Storage str = new Storage(cordova.getActivity());

                     String result = str.getAppToken();
                     callbackContext.success(result);
             }
             else if(action.equalsIgnoreCase(ACTION_GET_NOTIFICATION_DATA))
             {
                     // ntrID is the row id string that GCMNotificationIntentService puts in the
                     // "ntrID" extra of the notification's tap intent.
                     String ntrID = args.getString(0);
                     Database db = Database.getInstance(cordova.getActivity());
                     callbackContext.success(db.getNotificationData(ntrID));
             }
             else if(action.equalsIgnoreCase(ACTION_GET_COUNT))
             {
                     // Passes args 0 and 1 through and returns the count string as given.
                     String count = Database.getInstance(cordova.getActivity())
                                     .getcount_readstatus(args.getString(0),
                                     args.getString(1));
                     callbackContext.success(count);
             }
             else if(action.equalsIgnoreCase(ACTION_CHANGE_STATUS))
             {
                     // Passes args 0, 1 and 2 in order and returns whatever string
                     // changeReadStatus gives.
                     String result = Database
                                     .getInstance(cordova.getActivity())
                                     .changeReadStatus(args.getString(0),
                                                     args.getString(1), args.getString(2));
                     callbackContext.success(result);
             }
             else if(action.equalsIgnoreCase(ACTION_GETSENDERID_APIKEY))
             {
                     // Like the other Storage branches, a new Storage is built for this call and
                     // its value is returned unchanged.
                     Storage str = new Storage(cordova.getActivity());
                     callbackContext.success(str.getFixedSenderIDkey());
             }
             else if(action.equalsIgnoreCase(ACTION_GET_APIMODIFYNUMBER))
             {
                     Storage str = new Storage(cordova.getActivity());
                     callbackContext.success(str.getApiModifyNumber());
             }
             else if(action.equalsIgnoreCase(ACTION_GET_IMEI))
             {
                     Storage str = new Storage(cordova.getActivity());
                     String imiString = str.getImei();
                     callbackContext.success(imiString);
             }
             else if(action.equalsIgnoreCase(ACTION_CALL_NUMBER))
             {
                     // Only the trimmed length is tested, not whether the characters are digits.
                     // For example, " 123456789 " trims to 9 and fails, while "0123456789" passes.
                     if(args.getString(0).trim().length() >= 10)
                     {
                             String number = args.getString(0);
                             if(number.trim().length() >= 10)
                             {
                                     // From Android 6 on, CALL_PHONE must be granted at runtime
                                     if(Build.VERSION.SDK_INT >= 23)
                                     {
                                             // On grant, the whole args array goes to
                                             // SosPlugin.initiateCall, and success is sent once
                                             // that call returns.
                                             if(ContextCompat.checkSelfPermission(cordova.getActivity(),
                                                             Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                                             {

                                                     SosPlugin sp = new SosPlugin(cordova.getActivity());
                                                     sp.initiateCall(args);
                                                     callbackContext.success();
                                             }
                                             else
                                             {
                                                     // Request code 1. No call is placed in this branch,
                                                     // so the caller gets an error and the user must invoke
                                                     // the action again after granting the permission.
                                                     ActivityCompat
                                                                     .requestPermissions(cordova.getActivity(),
                                                                                     new String[] { Manifest.permission.CALL_PHONE },
                                                                                     1);
                                                     callbackContext.error("call permission required");
                                             }
                                     }
                                     else
                                     {
                                             // Below API 23 CALL_PHONE is granted at install time,
                                             // so the call proceeds without a runtime check.
                                             SosPlugin sp = new SosPlugin(cordova.getActivity());
                                             sp.initiateCall(args);
                                             callbackContext.success();
                                     }
                             }
                     }
                     else
                     {

                             // Reached for any number whose trimmed length is under 10.
                             callbackContext.error("number format exception");
                     }

             }

             // True for every action, including unrecognised ones, which get no callback. Argument
             // errors leave through the declared JSONException instead.
             return true;
     }

}
