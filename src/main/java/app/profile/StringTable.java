package app.profile;

import strings.StringDecoder;

public abstract class StringTable {
    public static final String[] entries = {StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a(""), ConstantTable.lookup(""), StringDecoder.a("")};
}
