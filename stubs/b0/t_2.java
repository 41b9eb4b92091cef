/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: a clock whose
 * b() is the time since boot in milliseconds.
 */
package b0;

public interface t_2 {
    long b();
}
