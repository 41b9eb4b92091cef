/*
 * Device stand-in for the built-in printer SDK (R8-renamed e4.a_2): its driver entry. a() opens the
 * SDK's one driver, kept in the static field a, which the scanner manager (c_2) and the printer
 * manager (b_2) are handed.
 */
package e4;

public class a_2 {
    public static a_2 a;

    public static synchronized a_2 a() {
        if (a == null) a = new a_2();
        return a;
    }
}
