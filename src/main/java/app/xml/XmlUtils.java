package app.xml;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.api.DateFormatter;

/**
 * Reading helpers for XML replies: values stand as attributes, texts and models as child
 * elements.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The first child element of that name, or null.
     */
    public static Element getChild(Element element, String name) {
        // Looks at direct children only, not deeper descendants.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The text of the first child element of that name, or null without one.
     */
    public static String getChildText(Element element, String name) {
        final Element child = getChild(element, name);
        // getTextContent includes the text of nested elements too.
        return child == null ? null : child.getTextContent();
    }

    public static long getChildLong(Element element, String name) {
        // A missing child or text that is not a number gives 0. Surrounding whitespace is trimmed.
        return parseLong(getChildText(element, name), 0);
    }

    /**
     * The attribute, or null when the element lacks it.
     */
    public static String getString(Element element, String name) {
        // getAttribute alone gives an empty string for a missing attribute. hasAttribute keeps
        // missing apart from present but empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public static int getIntOrDefault(Element element, String name, int defaultValue) {
        final String value = getString(element, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // " 42 " reads as 42. "4.5", or a value outside the int range, gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntAttribute(Element element, String name) {
        // A missing or unreadable attribute reads as 0, like a real 0.
        return getIntOrDefault(element, name, 0);
    }

    public static long getLongAttribute(Element element, String name) {
        return parseLong(getString(element, name), 0);
    }

    public static Date getDateAttribute(Element element, String name, DateFormatter format) {
        return format.parse(getString(element, name));
    }

    /**
     * Reads the first child element of that name into the target; without one it stays as it is.
     */
    public static void readChild(Element element, String name, XmlParsable target) {
        final Element child = getChild(element, name);
        if (child != null) {
            target.readXml(child);
        }
    }

    /**
     * Adds one new item, made by the prototype, for each child element of that name.
     */
    @SuppressWarnings("unchecked")
    public static <T extends XmlParsable> void readChildList(Element element, String name,
                                                             List<T> list, T prototype) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                // Each item is a new instance; the prototype itself is never added. The cast
                // relies on createEmpty returning the prototype's type.
                final T item = (T) prototype.createEmpty();
                item.readXml((Element) node);
                // Items are appended in document order. The list is not cleared first.
                list.add(item);
            }
        }
    }

    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
