/*
 * Plays one video from the backend's media endpoint and returns to the game screen when it ends.
 * onCreate builds the URI from the "VideoUrl" extra, hands the player a header map with the user's
 * bearer token, and registers for surface events. Playback then follows the surface:
 * surfaceCreated attaches the display and starts async preparation, and onPrepared links the media
 * controller and starts play. The activity itself implements MediaPlayerControl, so the
 * controller's buttons call straight into the shared mMediaPlayer. On completion it waits two
 * seconds and opens MainActivity on the game fragment for gameNum.
 */
package de.miralor.gamr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener {

    @Bind(R.id.surfView)
    SurfaceView surfaceview;
    /**
     * Created in onCreate, prepared once the surface exists, and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    private MediaController mc;
    /**
     * Game id from the "game_num" extra, which defaults to 0 when missing. It is sent back to
     * MainActivity when playback finishes.
     */
    private int gameNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load MyLog config
        MyLog.loadConfig(this);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        try {
            setContentView(R.layout.activity_video);
            ButterKnife.bind(this);

            // The Intent has a user_event stored?
            if (getIntent().hasExtra("user_event")) {
                MyLog.logUserEvent(getIntent().getStringExtra("user_event"), this);
            }

            // If the Intent carries no extras, b is null and the next line throws; the catch below
            // reports it.
            Bundle b=getIntent().getExtras();
            String VideoUrl = b.getString("VideoUrl");
            gameNum = b.getInt("game_num");

            //Build uri; the bearer token goes in the Authorization header below
            Uri videoUri = Uri.parse(NetworkCommunication.BASE_URL + "/api/mobile/media/video/" + VideoUrl);
            mMediaPlayer = new MediaPlayer();
            mc = new MediaController(this);
            SurfaceHolder vidHolder = surfaceview.getHolder();
            vidHolder.addCallback(this);

            // setDataSource with a header map is called through reflection; the map carries the
            // bearer token as an Authorization header.
            Method method = mMediaPlayer.getClass().getMethod("setDataSource", new Class<?>[]{Context.class, Uri.class, Map.class});
            // The method is looked up by its exact parameter types. If it cannot be found or
            // invoke fails, the exception goes to the catch below and no data source is set.
            method.invoke(mMediaPlayer, this, videoUri, getAuthHeadersMap());

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);

        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create VideoActivity: ", t, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The surface may end after this; its surfaceDestroyed must not reach the released player.
        if (mMediaPlayer != null) {
            surfaceview.getHolder().removeCallback(this);
            mMediaPlayer.release();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity shows the playback controls again.
        mc.show();
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
        try {
            // Preparation runs in the background and onPrepared fires when it completes, so start
            // is not called here. An IllegalStateException, such as when no data source was set,
            // is only logged.
            mMediaPlayer.prepareAsync();
        }catch(IllegalStateException e) {
            MyLog.error("Could not play video: ", e ,this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reattaches the player to the holder whenever the surface's format or size changes.
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After stop the player must be prepared again before it can start, which the next
        // surfaceCreated does through prepareAsync.
        mMediaPlayer.stop();
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        // The controller drives this activity, whose MediaPlayerControl methods forward to
        // mMediaPlayer. Anchoring it to surfaceview places the controls over the video.
        mc.setMediaPlayer(this);
        mc.setAnchorView(surfaceview);
        mc.setEnabled(true);
        mMediaPlayer.start();
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void seekTo(int i) {
        mMediaPlayer.seekTo(i);
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // Reports no buffering progress to the controller.
        return 0;
    }

    /**
     * Pause and seeking in both directions are always offered to the controller.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        //Do something, if the Video has been finished
        //At the moment wait 2000 ms and switch back to the GameFragment
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backToMain();
            }
        }, 2000);
    }

    private void backToMain() {
        Bundle args = new Bundle();
        // MainActivity receives the fragment name and a nested Bundle. For example, gameNum 7
        // arrives as display_fragment_args {id_of_game: 7} with display_fragment "GAME".
        args.putInt("id_of_game", gameNum);
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra("display_fragment", FragmentChooser.GAME.name());
        mainActivity.putExtra("display_fragment_args", args);
        // Close every other activity
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
        //Close this activity
        finish();
    }

    private HashMap<String, String> getAuthHeadersMap() {
        HashMap<String, String> returnmap = new HashMap<String, String>();
        // The bearer token is read from the stored Android user each time the map is built. The
        // Accept header asks for JSON.
        returnmap.put("Authorization", "Bearer " + AndroidBackend.getInstance(this).getAndroidUser().getBearerToken());
        returnmap.put("Accept", "application/json");
        return returnmap;
    }
}
