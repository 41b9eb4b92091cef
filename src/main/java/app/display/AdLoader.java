/*
 * Runs one of two jobs on a PresentationDialog, chosen by which constructor built it: the (value,
 * presentation) form sets mode 0 and shows the ad file at path value, while the (presentation,
 * value) form sets mode 1 and puts value into the shop name view. Mode 0 switches between the
 * image and video views by file extension. For a video it arms the dialog's shared videoTimeout on
 * mainHandler, so LayoutUpdater can restart a stalled video after five minutes.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

public final class AdLoader implements Runnable {
    public final int mode;
    public final PresentationDialog presentation;
    public final String value;

    public AdLoader(PresentationDialog presentation, String value) {
        mode = 1;
        this.presentation = presentation;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    LayoutUpdater videoTimeout = presentation.videoTimeout;
                    Handler videoHandler = presentation.mainHandler;
                    String path = value;
                    // A path that does not exist leaves the current ad on screen unchanged.
                    if (new File(path).exists()) {
                        int dot = path.lastIndexOf(".");
                        String extension;
                        if (dot == -1) {
                            extension = "";
                        } else {
                            // The extension is whatever follows the last dot, so "ad.MP4" gives
                            // "MP4", which lowers to "mp4" and takes the video branch; a path with
                            // no dot gives "" and is shown as an image.
                            extension = path.substring(dot + 1);
                        }
                        String lower = extension.toLowerCase(Locale.ROOT);
                        if (!lower.equals("mp4") && !lower.equals("mkv") && !lower.equals("webm")) {
                            // image ad
                            videoHandler.removeCallbacks(videoTimeout);
                            // Cancelling the pending video timeout just above keeps the
                            // stalled-video restart from firing for the video that is hidden here.
                            VideoView videoView = presentation.adVideoView;
                            videoView.stopPlayback();
                            videoView.setVisibility(View.GONE);
                            ImageView imageView = presentation.adImageView;
                            imageView.setVisibility(View.VISIBLE);
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            // decodeFile returns null for a file it cannot decode; the image view
                            // then stays visible with its previous bitmap.
                            if (bitmap != null) {
                                presentation.adImageView.setImageBitmap(bitmap);
                            }
                        } else {
                            // video ad, restarted by a timeout in case playback gets stuck
                            presentation.adImageView.setVisibility(View.GONE);
                            VideoView videoView = presentation.adVideoView;
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setVideoPath(path);
                            videoView.start();
                            // Removing before posting leaves a single pending timeout; 300000 ms
                            // is five minutes.
                            videoHandler.removeCallbacks(videoTimeout);
                            videoHandler.postDelayed(videoTimeout, 300000L);
                        }
                    }
                    return;
                }
            default:
                {
                    presentation.shopNameView.setText(value);
                    return;
                }
        }
    }

    public AdLoader(String value, PresentationDialog presentation) {
        mode = 0;
        this.value = value;
        this.presentation = presentation;
    }
}
