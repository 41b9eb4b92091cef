/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: the profile
 * installer's diagnostics callback (a result code with its data, and a diagnostic).
 */
package C2;

public interface a_2 {
    void s(int code, Object data);

    void m();
}
