package app.xml;

import org.w3c.dom.Element;

/**
 * A model read from an XML element.
 */
public interface XmlParsable {

    /**
     * Returns a new blank instance of the same type. readChildList calls it on a prototype once
     * per element.
     */
    XmlParsable createEmpty();

    void readXml(Element element);
}
