package media;

/** Plays the ad. */
public interface AdPlayer {
    void start();
}
