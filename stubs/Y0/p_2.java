/*
 * Stand-in for an R8-renamed outside interface: the input a media extractor reads.
 */
package Y0;

public interface p_2 {
}
