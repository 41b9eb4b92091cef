package dev.steenbakker.mobile_scanner;

/** A scanner failure that ErrorReport kind 1 reports with its own fixed message. */
public final class AlreadyStarted extends Exception {
}
