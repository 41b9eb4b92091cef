/*
 * Stand-in for the audio player plugin's R8-renamed release mode: what a player does when its
 * sound ends (let go of its resources, start again, or stop).
 */
package d5;

public enum h_2 {
    RELEASE,
    LOOP,
    STOP
}
