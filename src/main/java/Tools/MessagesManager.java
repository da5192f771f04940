/*
 * Fetches new chat messages from the server and sends each one to local storage, a broadcast, a
 * sound and, when allowed, a notification. doUpdate reads the last-seen server timestamp, requests
 * newer messages on a background thread and passes the JSON to handleMessagesResponse. That method
 * stores the response's timestamp for the next request before it walks the message list.
 */
package Tools;

import Db.DbAdapterMessage;
import Db.DbAdapterSetting;

import android.content.Context;
import android.content.Intent;

import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesManager {
  private static final String PREF_LAST_MESSAGE_TIME_MS = "PREF_LAST_MESSAGE_TIME_MS";
  /**
   * Added to the sender's user id to form the notification id, so each sender has one notification
   * that later messages replace; user 42 uses id 1042.
   */
  public static final int MESSAGE_NOTIFICATION_INDEX = 1000;

  /**
   * Expects an object d holding a date value and a message array m. A missing field or an empty
   * array returns without touching the stored timestamp.
   */
  private static void handleMessagesResponse(final Context ctx, JSONObject response) {
    long lastMsgUnix;
    JSONArray messages;
    try {
      JSONObject data = response.getJSONObject("d");
      lastMsgUnix = data.getLong("date");
      messages    = data.getJSONArray("m");
      if(messages.length() < 1) return;
    } catch (Exception e) {
      return;
    }
    // Saved before any message is processed, so a message that fails to parse below is skipped and
    // not fetched again.
    DbAdapterSetting.getInstance(ctx)._put(PREF_LAST_MESSAGE_TIME_MS, String.valueOf(lastMsgUnix));
    for(int i=0; i<messages.length(); i++) {
      try {
        JSONObject from = messages.getJSONObject(i).getJSONObject("From");
        int user_id = Integer.valueOf(from.getString("id"));
        String user_n = from.getString("name").trim()+" "+from.getString("surname").trim();
        String user_g = from.getString("g").trim();
        String username = from.getString("username").trim();
        String date = messages.getJSONObject(i).getString("date").trim();
        String body = messages.getJSONObject(i).getString("text").trim();
        String type = messages.getJSONObject(i).getString("type").trim();
        String object = messages.getJSONObject(i).getString("object").trim();


        // Alarm messages show a fixed localized text in place of their own text.
        if(type.equals("alarm"))
          body = ctx.getString(R.string.message_body_alarm);

        // add user name
        user_n = user_n.trim();
        // An empty name-plus-surname falls back to the username.
        if(user_n.equals("") && !username.equals(""))
          user_n = username;

        // add to db message and user
        DbAdapterMessage tableMessage = DbAdapterMessage.getInstance(ctx);
        tableMessage.addUser(user_id, user_n, user_g);
        tableMessage.addMessage(user_id, 1, date, type, body, object);
        int cnt_not_read = tableMessage.countMessagesNotReading(user_id);
        // With more than one unread message from this sender, the text becomes the localized
        // unread label followed by the count, so three unread messages end in 3.
        if(cnt_not_read>1)
          body = ctx.getString(R.string.message_cnt_notread)+" "+String.valueOf(cnt_not_read);

        // Sent for every message, whether or not a notification is shown later.
        Intent brIntent = new Intent("ru.renrarex.renrarexTaxi.ActivityMessage");
        brIntent.putExtra("user_id", user_id);
        brIntent.putExtra("user_n", user_n);
        brIntent.putExtra("message", body);
        ctx.sendBroadcast(brIntent);

        int notif_id = user_id+MESSAGE_NOTIFICATION_INDEX;
        Intent intentMessage;
        String notif_text;
        if(type.equals("alarm")) {
          intentMessage = ActivityMessage.getIntent(ctx.getApplicationContext(), user_id, user_n);
          notif_text = ctx.getString(R.string.alarm_from);
        } else {
          intentMessage = ActivityMessage.getIntent(ctx.getApplicationContext(), user_id, user_n);
          notif_text = ctx.getString(R.string.message_from);
        }

        // Each message gets its own player object rather than the shared instance.
        MediaRenrarex mediaPlayer = new MediaRenrarex(ctx);
        if(type.equals("alarm")) {
          mediaPlayer.play(MediaRenrarex.RINGTONE_SOS);
        } else {
          mediaPlayer.play(MediaRenrarex.RINGTONE_MESSAGE);
        }

        ApiRenrarex renrarex = new ApiRenrarex();
        renrarex.init(ctx);
        // No notification is shown while either the parking screen or the order screen is in the
        // foreground.
        if(!renrarex.isActivityForeground(ActivityParking.class.getName()) &&
           !renrarex.isActivityForeground(ActivityOrder.class.getName())) {
          NotificationRenrarex notification_renrarex = NotificationRenrarex.getInstance(ctx);
          notification_renrarex.show(
                  notif_id,
                  notification_renrarex.getNotification(
                          intentMessage,
                          R.drawable.ic_mail,
                          ctx.getString(R.string.message),
                          notif_text + " " + user_n,
                          true)
          );
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Each call starts a fresh thread, so all of handleMessagesResponse, database writes included,
   * runs off the caller's thread. On the first run no timestamp is stored yet, and "0" is sent
   * instead.
   */
  public static void doUpdate(final Context ctx) {
    final ApiRenrarex renrarex = new ApiRenrarex().init(ctx);
    final String finalLastMsgTimestamp = DbAdapterSetting.getInstance(ctx)._getString(PREF_LAST_MESSAGE_TIME_MS, "0");

    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
        JSONObject response = renrarex.getNewMessages(finalLastMsgTimestamp);
        // A null response from the API is ignored, and the stored timestamp stays as it was.
        if(response != null) {
          handleMessagesResponse(ctx, response);
        }
    }});
    thread.start();
  }
}
