// Stand-in for the dating server, which cannot be had: part of the small in-memory server in
// stubs/ that answers the app's ApiClient calls on this machine. Not the real service.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for the seed file and the JSON bodies the app posts (login, registration,
 * password restore), so the server runs on a plain JVM without org.json. Objects become Maps,
 * arrays Lists, numbers Long or Double.
 */
final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        final Json json = new Json(text);
        final Object value = json.value();
        json.space();
        if (json.i != text.length()) {
            throw new IllegalArgumentException("Trailing text at " + json.i);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String key) {
        final Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key, long def) {
        final Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }

    private Object value() {
        space();
        if (i >= s.length()) {
            throw new IllegalArgumentException("Unexpected end");
        }
        final char c = s.charAt(i);
        if (c == '{') {
            i++;
            final Map<String, Object> map = new LinkedHashMap<>();
            space();
            if (s.charAt(i) == '}') {
                i++;
                return map;
            }
            while (true) {
                space();
                final String key = string();
                space();
                expect(':');
                map.put(key, value());
                space();
                // Whatever character follows a member is consumed as the separator, and only '}'
                // ends the object, so unlike strict JSON a missing or different comma between
                // members is not rejected.
                if (s.charAt(i++) == '}') {
                    return map;
                }
            }
        }
        if (c == '[') {
            i++;
            final List<Object> list = new ArrayList<>();
            space();
            if (s.charAt(i) == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                space();
                // As with objects, any character after an item counts as the separator, and only
                // ']' ends the array, where the JSON grammar requires a comma.
                if (s.charAt(i++) == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            return string();
        }
        if (s.startsWith("true", i)) {
            i += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", i)) {
            i += 4;
            return null;
        }
        final int start = i;
        // A number is any run of these characters, so a leading '+' such as "+5" reads as 5
        // although the JSON grammar forbids it. Text without '.', 'e' or 'E' becomes a Long, and
        // anything else becomes a Double.
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        final String number = s.substring(start, i);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
        }
        if (number.contains(".") || number.contains("e") || number.contains("E")) {
            return Double.parseDouble(number);
        }
        return Long.parseLong(number);
    }

    private void expect(char c) {
        if (s.charAt(i++) != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at " + (i - 1));
        }
    }

    private String string() {
        expect('"');
        final StringBuilder out = new StringBuilder();
        while (true) {
            final char c = s.charAt(i++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            final char e = s.charAt(i++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                // An escape that is not defined keeps its character and drops the backslash, where
                // standard JSON rejects it. The escapes '\/', '\"' and '\\' also land here and
                // give '/', '"' and '\' as JSON defines.
                default: out.append(e);
            }
        }
    }
}
