/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: a seeker in a
 * media stream (its seek map, a read from the input, the start of a seek).
 */
package t1;

import Y0.C_2;
import Y0.p_2;

public interface g_2 {
    C_2 a();

    long e(p_2 input);

    void g(long position);
}
