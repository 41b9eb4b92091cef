package options;

/** How often a scanner reports: every frame, or only when the scanned values change. */
public enum ScanMode {
    NORMAL,
    NO_DUPLICATES,
    UNRESTRICTED
}
