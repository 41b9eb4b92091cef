/*
 * Stand-in for the built-in printer SDK's font styles; the ordinal is Typeface's style number.
 */
package printfont;

public enum PrintFontStyle {
    NORMAL, BOLD
}
