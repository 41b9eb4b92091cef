/*
 * Host stand-in (the Dart side's codec): reads the JSON arguments of a typed line into the values
 * Flutter's standard codec delivers (whole numbers as Integer, or Long when larger, decimals as
 * Double, lists as ArrayList, maps as HashMap, and a list under the key "bytes" as byte[]), and
 * writes the values the app answers or sends back as JSON (a byte[] as a list of 0-255).
 */
package start;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    public static Object read(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (json.at < text.length()) throw json.fail("text after the value");
        return value;
    }

    private IllegalArgumentException fail(String what) {
        return new IllegalArgumentException(what + " at " + at + " of " + text);
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private boolean take(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private Object value() {
        space();
        if (at >= text.length()) throw fail("no value");
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            Map<String, Object> map = new HashMap<>();
            if (take('}')) return map;
            do {
                space();
                String key = string();
                if (!take(':')) throw fail("':' expected");
                Object item = value();
                // Only a list under the key "bytes" becomes byte[] here, whatever it holds;
                // Flutter's standard codec gives byte[] for a typed byte list under any key and an
                // ArrayList for a plain list.
                map.put(key, key.equals("bytes") && item instanceof List ? bytes((List<?>) item) : item);
            } while (take(','));
            if (!take('}')) throw fail("'}' expected");
            return map;
        }
        if (c == '[') {
            at++;
            List<Object> list = new ArrayList<>();
            if (take(']')) return list;
            do list.add(value()); while (take(','));
            if (!take(']')) throw fail("']' expected");
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (number.isEmpty()) throw fail("unexpected '" + c + "'");
        if (number.matches("-?\\d+")) {
            long whole = Long.parseLong(number);
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
        return Double.parseDouble(number);
    }

    private String string() {
        if (at >= text.length() || text.charAt(at) != '"') throw fail("string expected");
        StringBuilder sb = new StringBuilder();
        for (at++; at < text.length(); at++) {
            char c = text.charAt(at);
            if (c == '"') {
                at++;
                return sb.toString();
            }
            if (c == '\\' && ++at < text.length()) {
                c = text.charAt(at);
                int i = "bfnrt".indexOf(c);
                if (i >= 0) c = "\b\f\n\r\t".charAt(i);
                else if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                    at += 4;
                }
            }
            sb.append(c);
        }
        throw fail("unterminated string");
    }

    /** A list of numbers as bytes (0-255 or -128-127 each). */
    public static byte[] bytes(List<?> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) list.get(i)).byteValue();
        return bytes;
    }

    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            sb.append(value);
        } else if (value instanceof byte[]) {
            sb.append('[');
            byte[] bytes = (byte[]) value;
            for (int i = 0; i < bytes.length; i++) sb.append(i > 0 ? "," : "").append(bytes[i] & 0xff);
            sb.append(']');
        } else if (value instanceof Map) {
            sb.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(comma);
                write(String.valueOf(entry.getKey()), sb);
                sb.append(':');
                write(entry.getValue(), sb);
                comma = ",";
            }
            sb.append('}');
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) ((Iterable<?>) value).forEach(items::add);
            else for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) sb.append(',');
                write(items.get(i), sb);
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
