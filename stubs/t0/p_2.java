/*
 * Stand-in for an R8-renamed outside type that SharedProfileHelper's methods take: a media format.
 */
package t0;

public class p_2 {
}
