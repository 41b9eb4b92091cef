package media;

/** Whether the ad should be playing, and the player that plays it (null until there is one). */
public final class AdPlaybackState {
    public boolean playing;
    public AdPlayer player;
}
