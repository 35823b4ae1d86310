// Stand-in for the dating server, which cannot be had: part of the small in-memory server in
// stubs/ that answers the app's ApiClient calls on this machine. Not the real service.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One element of a reply: attributes, plain values and child elements, written either as JSON
 * (attributes under "@name" keys, children under their plain names, lists as arrays) or as XML
 * (attributes as attributes, children and plain values as elements). Null values are left out.
 */
final class Node {

    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final Map<String, Object> attrs = new LinkedHashMap<>();
    /** Each entry: name, then a Node, a List or a plain value. */
    private final List<Object[]> kids = new ArrayList<>();

    static Node of() {
        return new Node();
    }

    /** An error reply: {"error": {"@code": N, "@message": "..."}}. */
    static Node error(int code, String message) {
        return new Node().child("error", new Node().attr("code", code).attr("message", message));
    }

    Node attr(String name, Object value) {
        if (value != null) {
            attrs.put(name, value);
        }
        return this;
    }

    Node child(String name, Node node) {
        if (node != null) {
            kids.add(new Object[] {name, node});
        }
        return this;
    }

    /** A plain value: "name": value in JSON, {@code <name>value</name>} in XML. */
    Node value(String name, Object value) {
        if (value != null) {
            kids.add(new Object[] {name, value});
        }
        return this;
    }

    /**
     * Always an array in JSON, even of one or none; repeated elements in XML. The items are Nodes
     * or plain values.
     */
    Node list(String name, List<?> nodes) {
        kids.add(new Object[] {name, nodes});
        return this;
    }

    static String date(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    static String day(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    String toJson() {
        final StringBuilder out = new StringBuilder();
        writeJson(out);
        return out.toString();
    }

    private void writeJson(StringBuilder out) {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> a : attrs.entrySet()) {
            first = key(out, "@" + a.getKey(), first);
            jsonValue(out, a.getValue());
        }
        for (Object[] kid : kids) {
            first = key(out, (String) kid[0], first);
            if (kid[1] instanceof List) {
                out.append('[');
                boolean firstItem = true;
                for (Object item : (List<?>) kid[1]) {
                    if (!firstItem) {
                        out.append(',');
                    }
                    firstItem = false;
                    if (item instanceof Node) {
                        ((Node) item).writeJson(out);
                    } else {
                        jsonValue(out, item);
                    }
                }
                out.append(']');
            } else if (kid[1] instanceof Node) {
                ((Node) kid[1]).writeJson(out);
            } else {
                jsonValue(out, kid[1]);
            }
        }
        out.append('}');
    }

    private static boolean key(StringBuilder out, String key, boolean first) {
        if (!first) {
            out.append(',');
        }
        quote(out, key);
        out.append(':');
        return false;
    }

    private static void jsonValue(StringBuilder out, Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Date) {
            quote(out, date((Date) value));
        } else {
            quote(out, String.valueOf(value));
        }
    }

    static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    String toXml(String rootName) {
        final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writeXml(out, rootName);
        return out.toString();
    }

    private void writeXml(StringBuilder out, String name) {
        out.append('<').append(name);
        for (Map.Entry<String, Object> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"");
            escape(out, text(a.getValue()));
            out.append('"');
        }
        out.append('>');
        for (Object[] kid : kids) {
            final String kidName = (String) kid[0];
            if (kid[1] instanceof List) {
                for (Object item : (List<?>) kid[1]) {
                    if (item instanceof Node) {
                        ((Node) item).writeXml(out, kidName);
                    } else {
                        out.append('<').append(kidName).append('>');
                        escape(out, text(item));
                        out.append("</").append(kidName).append('>');
                    }
                }
            } else if (kid[1] instanceof Node) {
                ((Node) kid[1]).writeXml(out, kidName);
            } else {
                out.append('<').append(kidName).append('>');
                escape(out, text(kid[1]));
                out.append("</").append(kidName).append('>');
            }
        }
        out.append("</").append(name).append('>');
    }

    private static String text(Object value) {
        return value instanceof Date ? date((Date) value) : String.valueOf(value);
    }

    private static void escape(StringBuilder out, String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }
}
