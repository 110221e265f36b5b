/*
 * Turns an incoming push intent into a system notification. onHandleIntent takes the payload from
 * the extras and passes it to getNotification. For a braced JSON payload, getNotification saves or
 * updates a NotificationModel row through the Database singleton. It uses that row id as the
 * PendingIntent request code and as the "ntrID" extra. Any other text becomes the notification
 * body. It then broadcasts "notificationReceived" with a type, tries to download the Media image,
 * and posts a big-text or big-picture notification that opens AppActivity.
 */
package com.plugin.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonParser;
import com.obtavia.R;
import com.obtavia.siaudiovisual.AppActivity;
import com.renvovia.plugins.storage.Database;
import com.renvovia.plugins.storage.NotificationModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService
{

  private String TAG = "GCMNotificationIntentService";

  public GCMNotificationIntentService()
  {
    // The name labels the worker thread; IntentService runs onHandleIntent there for one queued
    // intent at a time.
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    try
    {
      // With no extras this is null, keySet throws, and the catch below ends handling with no
      // notification.
      Bundle extras = intent.getExtras();

      Set<String> keys = extras.keySet();
      Iterator<String> iterator = keys.iterator();
      // Only prints key names to standard output; nothing below depends on it.
      while (iterator.hasNext())
      {
        String key = iterator.next();

        System.out.println("Value: " + key + " ");
      }
      // A value that is not a String fails the cast and lands in the catch. The text "null" in any
      // letter case counts as missing, like an absent key.
      String msg = (String) extras.get("message");
      Log.e(TAG, "message " + msg);

      // The payload may arrive under "message", "MESSAGE" or "data"
      if (msg != null && !msg.equalsIgnoreCase("null"))
      {
        getNotification(this, msg);
      } else
      {
        msg = (String) extras.get("MESSAGE");
        if (msg != null && !msg.equalsIgnoreCase("null"))
        {
          getNotification(this, msg);
        } else
        {
          msg = (String) extras.get("data");
          if (msg != null && !msg.equalsIgnoreCase("null"))
          {
            getNotification(this, msg);
          }
        }
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    }

    // Placed after the catch so the wakeful intent is completed even when handling threw an
    // Exception.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  } 

  private void getNotification(Context context, String msg)
  {

    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // Android reads this as off 0 ms, on 100, off 200, on 300.
    long[] vibrate =
    { 0, 100, 200, 300 };

    Intent actionIntent = new Intent(context, AppActivity.class);
    Intent in = new Intent("notificationReceived");
    String msgTitle = "";
    String imagePath = "";
    Bitmap remote_picture = null;
    // Every stored row starts as unread; requestCode stays 0 unless a row id is parsed.
    String read_status = "unread";
    int requestCode = 0;

    if (isJSONValid(msg))
    {
      try
      {
        JSONObject obj = new JSONObject(msg);
        JSONArray jarr = obj.getJSONArray("notification");
        // Only the first entry of the "notification" array is read. A missing key throws
        // JSONException and sends control to the fallback catch below.
        msgTitle = jarr.getJSONObject(0).getString("Msg");
        String user_id = jarr.getJSONObject(0).getString("Userid");
        String Schemaname = jarr.getJSONObject(0).getString("Schemaname");
        imagePath = jarr.getJSONObject(0).getString("Media");
        String notification_id = jarr.getJSONObject(0).getString("notificationID");

        NotificationModel nm = new NotificationModel();
        nm.setTime(String.valueOf(System.currentTimeMillis()));
        nm.setNotificationData(msg);
        nm.setNotification_id(notification_id);
        nm.setRead_status(read_status);
        nm.setUserId(user_id);
        nm.setSchemaname(Schemaname);
        Database db = Database.getInstance(this);
        String ntrID;
        // A row matching the same user, notification id and schema name is updated rather than
        // stored twice.
        if (db.checkIfExist(user_id, notification_id, Schemaname))
        {
          ntrID = db.updateNotification(nm);
        
        }else
        {
          ntrID = db.storeNotification(nm);
          
        }
        // An empty id becomes "0" so parseInt below does not throw; a non-numeric id would throw
        // NumberFormatException into the catch.
        if(ntrID.equalsIgnoreCase("")){
           ntrID = "0";
        }
        requestCode = Integer.parseInt(ntrID);
      
        actionIntent.putExtra("navigation", true);
        actionIntent.putExtra("ntrID", ntrID);
        actionIntent.putExtra("type", obj.getJSONArray("notification").getJSONObject(0).getString("Type"));
        in.putExtra("type", obj.getJSONArray("notification").getJSONObject(0).getString("Type"));
        
				  // Failures here are caught locally so they do not send the payload to the
				  // plain-notification fallback.
				  try{
				  AppActivity app = new AppActivity();
				  app.registerReceiver();
				  }catch(Exception e)
				  {
				  e.printStackTrace();
				  }
        
      } catch (Exception e)
      {
        // This can run after the row was stored, for example when "Type" is absent. In that case
        // requestCode and the ntrID extra keep their values, and only navigation and type are
        // overwritten.
        e.printStackTrace();
        actionIntent.putExtra("navigation", false);
        actionIntent.putExtra("type", "notification");
        in.putExtra("type", "notification");
      }
    } else
    {
      // A plain-text message is shown as it came.
      msgTitle = msg;
      actionIntent.putExtra("navigation", false);
      actionIntent.putExtra("type", "notification");
      in.putExtra("type", "notification");
    }
   

    // Sent for every payload that reaches here, before the notification is posted.
    sendBroadcast(in);

    // The request code is the stored row's id, so each stored notification keeps its own
    // PendingIntent and tapping an older one opens with its own extras. Those without a row share 0.
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    try
    {
      // Any IOException, including MalformedURLException from an empty or bad path, leaves
      // remote_picture null.
      try (InputStream stream = (InputStream) new URL(imagePath).getContent())
      {
        remote_picture = BitmapFactory.decodeStream(stream);
      }
    } catch (IOException e)
    {
      e.printStackTrace();
    }

    // The branch depends on whether a path was given, not on whether a bitmap was downloaded.
    if (imagePath.equalsIgnoreCase(""))
    {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notiicon).setContentTitle(context.getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msgTitle)).setAutoCancel(true).setTicker(msgTitle).setContentText(msgTitle).setSound(notification).setVibrate(vibrate).setLights(Color.WHITE, 500, 500);

      mBuilder.setContentIntent(contentIntent);
      // The id is the current time in milliseconds, so each notification keeps its own place.
      mNotificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), mBuilder.build());
    } else
    {

      NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
      notiStyle.setSummaryText(msgTitle);
      notiStyle.bigPicture(remote_picture);
      // The last setStyle call wins, so the BigPictureStyle replaces the BigTextStyle set earlier
      // in the chain.
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notiicon).setContentTitle(context.getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msgTitle)).setAutoCancel(true).setTicker(msgTitle).setContentText(msgTitle).setSound(notification).setVibrate(vibrate).setLights(Color.WHITE, 500, 500).setStyle(notiStyle);

      mBuilder.setContentIntent(contentIntent);

      mNotificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), mBuilder.build());
    }
  }

  // Valid only if it parses as JSON and is wrapped in braces
  public boolean isJSONValid(String test)
  {
    try
    {
      // Text Gson cannot parse throws and returns false. The brace test then rejects valid
      // non-objects, so "[1]", or an object with leading whitespace, returns false.
      JsonParser jsonParser = new JsonParser();
      jsonParser.parse(test);
      String firstChar = test.charAt(0) + "";
      String lastChar = test.charAt(test.length() - 1) + "";

      if (firstChar.equals("{") && lastChar.equals("}"))
      {
        return true;
      } else
      {
        return false;
      }
    } catch (Exception e)
    {
      return false;
    }
  }

}
