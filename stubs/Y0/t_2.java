/*
 * Stand-in for an R8-renamed outside class: the seek map of a stream that cannot be sought, with
 * its duration in microseconds.
 */
package Y0;

public class t_2 implements C_2 {
    public final long durationUs;

    public t_2(long durationUs) {
        this.durationUs = durationUs;
    }
}
