/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: the output of
 * a media extractor (its tracks, the end of the tracks, the seek map).
 */
package Y0;

public interface q {
    J_2 w(int id, int type);

    void j();

    void z(C_2 seekMap);
}
