/*
 * Reacts to a MediaPlayer finishing, either by looping a PresentationDialog's ad video or by
 * handling the end of playback for an m_2 target.
 */
package app.display;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.VideoView;

import java.util.HashMap;

import d5.h_2;
import e5.m_2;

/**
 * With kind 0 the target is a PresentationDialog. With any other kind it is an m_2.
 */
final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object target;

    public VideoCompletionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (kind) {
            case 0:
                {
                    // loop the ad video and rearm the stuck-playback timeout
                    PresentationDialog presentation = (PresentationDialog) this.target;
                    Handler videoHandler = presentation.mainHandler;
                    LayoutUpdater videoTimeout = presentation.videoTimeout;
                    // The timeout is cancelled before actionHandler runs and again just before
                    // posting, so exactly one five-minute timeout is pending after each loop.
                    videoHandler.removeCallbacks(videoTimeout);
                    ResultProducer playbackListener = presentation.actionHandler;
                    if (playbackListener != null) {
                        playbackListener.invoke();
                    }
                    VideoView videoView = presentation.adVideoView;
                    videoView.start();
                    videoHandler.removeCallbacks(videoTimeout);
                    videoHandler.postDelayed(videoTimeout, 300000L);
                    return;
                }
            default:
                {
                    m_2 player = (m_2) this.target;
                    // k is called unless the j field equals h_2.LOOP; in both cases the
                    // "audio.onComplete" event is sent through b.b with an empty map.
                    if (player.j != h_2.LOOP) {
                        player.k();
                    }
                    player.b.b("audio.onComplete", new HashMap<>());
                    return;
                }
        }
    }
}
