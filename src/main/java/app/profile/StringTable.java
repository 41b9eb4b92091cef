/*
 * Holds a fixed seven-entry array built once at class load, alternating StringDecoder and
 * ConstantTable lookups.
 */
package app.profile;

import app.strings.StringDecoder;

public abstract class StringTable {
    public static final String[] entries = {StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a("")};
}
