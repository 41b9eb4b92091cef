/*
 * Stand-in for an R8-renamed outside interface: a media stream's seek map.
 */
package Y0;

public interface C_2 {
}
