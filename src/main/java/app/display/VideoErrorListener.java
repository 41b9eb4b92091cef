package app.display;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

/**
 * With kind 0 the target is a PresentationDialog whose ad video failed. The video is stopped and
 * hidden, its stuck-playback timeout removed, and the image view shown again, as an image ad would
 * leave it. Returning true marks the error handled, so no error dialog covers the customer display.
 */
final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public VideoErrorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PresentationDialog presentation = (PresentationDialog) this.target;
        Log.e("CustomerPresentation", "Video ad error what=" + what + " extra=" + extra);
        presentation.mainHandler.removeCallbacks(presentation.videoTimeout);
        presentation.adVideoView.stopPlayback();
        presentation.adVideoView.setVisibility(View.GONE);
        presentation.adImageView.setVisibility(View.VISIBLE);
        return true;
    }
}
