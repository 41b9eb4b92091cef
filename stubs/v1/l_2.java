/*
 * Stand-in for an R8-renamed outside interface: a subtitle parser, as a factory makes one.
 */
package v1;

public interface l_2 {
}
