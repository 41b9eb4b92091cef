/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: a factory of
 * subtitle parsers (whether it takes a format, how its cues replace earlier ones, a parser).
 */
package v1;

import t0.p_2;

public interface j_2 {
    boolean c(p_2 format);

    int f(p_2 format);

    l_2 d(p_2 format);
}
