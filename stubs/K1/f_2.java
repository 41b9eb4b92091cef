/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: a supplier
 * that makes a new object each time.
 */
package K1;

public interface f_2 {
    Object r();
}
