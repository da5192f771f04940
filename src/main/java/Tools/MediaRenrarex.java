/*
 * Plays alert sounds through two paths that share one current-player field. play streams a
 * ringtone chosen under a preference key and prepares it asynchronously, while playRawInOrder
 * queues bundled raw resources and plays them one after another. Each player is released when it
 * completes or fails, and stop halts whichever player is current and empties the queue. A shared,
 * lazily created instance comes from getInstance, but the public constructor allows separate ones
 * too.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;
import com.renrarex.renrarexTaxi.R;

import java.io.IOException;
import java.util.ArrayList;

public class MediaRenrarex implements MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener {

  private MediaPlayer mMediaPlayer;
  public static final String RINGTONE_ACCEPT_ORDER              = "rington_accept_order";
  public static final String RINGTONE_NEW_ORDER                 = "rington_new_order";
  public static final String RINGTONE_NOTIFICATON               = "rington_notification";
  public static final String RINGTONE_MESSAGE                   = "rington_message";
  public static final String RINGTONE_ALARM_ORDER_RESERVED      = "rington_alarm_order_reserved";
  /**
   * Shares its preference key with RINGTONE_NOTIFICATON, so both play the same chosen sound.
   */
  public static final String RINGTONE_ERROR                     = "rington_notification";
  public static final String RINGTONE_SOS                       = "rington_sos";

  public static final int RES_ID_GPS_LOST = R.raw.gps_problem;
  public static final int RES_ID_GPS_RESTORED = R.raw.gps_recovered;
  public static final float VOLUME_LEVEL_GPS_NOTIFICATION = 0.1f;
  public static final int RES_ID_INTERNET_LOST = R.raw.internet_connection_problem;
  public static final int RES_ID_INTERNET_RESTORED = R.raw.internet_connection_recovered;
  public static final float VOLUME_LEVEL_INTERNET_NOTIFICATION = 0.1f;
  public static final float VOLUME_LEVEL_RAW_DEFAULT = 0.5f;

  private Context ctx;
  private SharedPreferences pref;
  private static MediaRenrarex mInstance;

  /**
   * The context passed by the first caller stays in the instance for its whole lifetime; later
   * contexts are ignored.
   */
  public static MediaRenrarex getInstance(Context ctx) {
    if (mInstance == null)
      mInstance = new MediaRenrarex(ctx);
    return mInstance;
  }

  public MediaRenrarex(Context c) {
    this.ctx = c;
    pref = PreferenceManager.getDefaultSharedPreferences(ctx);
  }

  /**
   * Uses the URI stored under the key in default preferences. Without one, the accept-order key
   * falls back to the system default ringtone and every other key to the default notification
   * sound.
   */
  public void play(String key) {
    String pref_ringtone  = pref.getString(key, null);
    Uri ringtone;
    if(pref_ringtone == null)
      ringtone = key.equals(RINGTONE_ACCEPT_ORDER) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                                                   : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    else
      ringtone = GetUri(pref_ringtone);
    // Each call creates a new player and replaces the field. A player still running from an
    // earlier call keeps playing and releases itself when it completes.
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setOnErrorListener(this);
    mMediaPlayer.setLooping(false);
    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        releasePlayer(mp);
      }
    });
    try {
      mMediaPlayer.setDataSource(ctx, ringtone);
      mMediaPlayer.setOnPreparedListener(this);
      AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // prepareAsync returns at once; playback begins in onPrepared.
      mMediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      releasePlayer(mMediaPlayer);
    } catch (Exception e) {
      e.printStackTrace();
      releasePlayer(mMediaPlayer);
    }
  }

  public void playRawInOrder(int res_id){
    playRawInOrder(res_id, VOLUME_LEVEL_RAW_DEFAULT);
  }
  /**
   * The head of the queue is always the item playing now. An empty queue means idle, so the new
   * item starts at once; otherwise it is only appended and starts when the item before it
   * completes.
   */
  public void playRawInOrder(int res_id, float volume_level){
    Logs.d(ApplicationRenrarex.TAG_DBG, "Add to player " + res_id);
    if(playlist == null) playlist = new ArrayList<>();
    RawPlayItem playItem = new RawPlayItem(res_id, volume_level);
    if(playlist.size() > 0) {
      playlist.add(playItem);
    } else {
      playlist.add(playItem);
      playRaw(playItem);
    }
  }

  private ArrayList<RawPlayItem> playlist = new ArrayList<>();


  public class RawPlayItem {
    public RawPlayItem(int res_id, float volume_level) {
      this.resId = res_id;
      this.volumeLevel = volume_level;
    }
    public int resId;
    public float volumeLevel;
  }

  private void playRaw(final RawPlayItem playItem) {
    try {
      // MediaPlayer.create prepares synchronously and returns null on failure. The resulting
      // exception reaches the catch below, which drops the item and moves on to the next.
      mMediaPlayer = MediaPlayer.create(ctx, playItem.resId);
      mMediaPlayer.setLooping(false);
      // Volumes outside 0 to 1 fall back to the default, so 1.5 plays at 0.5.
      if(playItem.volumeLevel >= 0f & playItem.volumeLevel <= 1f)
        mMediaPlayer.setVolume(playItem.volumeLevel, playItem.volumeLevel);
      else
        mMediaPlayer.setVolume(VOLUME_LEVEL_RAW_DEFAULT, VOLUME_LEVEL_RAW_DEFAULT);

      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          releasePlayer(mp);
          if(playlist != null) {
            // The finished item is removed and the new head, if any, is started, which chains
            // through the whole queue.
            if(playlist.remove(playItem) && playlist.size() > 0) {
              playRaw(playlist.get(0));
            }
            Logs.d(ApplicationRenrarex.TAG_DBG, "Playlist: " + playlist.size());
          }
        }
      });
      Logs.d(ApplicationRenrarex.TAG_DBG, "Play " + playItem.resId);
      mMediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
      playlist.remove(playItem);
      if(playlist.size() > 0) {
        playRaw(playlist.get(0));
      }
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Logs.e("MP", String.format("Error(%s %s)", what, extra));
    return false;
  }

  /**
   * Clearing the queue means the next playRawInOrder call starts playing at once.
   */
  public void stop() {
    if(mMediaPlayer != null) {
      mMediaPlayer.stop();
      releasePlayer(mMediaPlayer);
    }
    playlist.clear();
  }

  /**
   * Clears the field only when mp is the current player, so releasing an older player keeps a
   * newer one reachable.
   */
  private void releasePlayer(MediaPlayer mp) {
    if (mp == mMediaPlayer)
      mMediaPlayer = null;
    mp.release();
  }

  public Uri GetUri(String str) {
    return Uri.parse(str);
  }

}
