/*
 * Stand-in for the built-in printer SDK's font families: each has the name it is looked up by.
 */
package printfont;

public enum PrintFontFamily {
    DEFAULT("default"), DEFAULT_BOLD("default-bold"), MONOSPACE("monospace"), SANS_SERIF("sans-serif"), SERIF("serif");

    public final String value;

    PrintFontFamily(String value) {
        this.value = value;
    }
}
