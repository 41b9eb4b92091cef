/*
 * Device stand-in for the built-in printer SDK (R8-renamed e4.c_2): the scanner manager. c is the
 * shared instance, d the driver it was handed.
 */
package e4;

public class c_2 {
    public static c_2 c;
    public static a_2 d;
}
