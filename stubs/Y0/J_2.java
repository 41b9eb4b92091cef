/*
 * Stand-in for an R8-renamed outside interface: one track of a media extractor's output.
 */
package Y0;

public interface J_2 {
}
