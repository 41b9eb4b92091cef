/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: feedback on a
 * scroll's progress and on reaching its limit.
 */
package w3;

public interface m_2 {
    void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels);

    void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart);
}
