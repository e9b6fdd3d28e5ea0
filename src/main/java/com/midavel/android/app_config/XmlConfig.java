package com.midavel.android.app_config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the XML form of the config: a {@code <config>} root whose nested elements
 * follow the dot-joined binding ids, e.g. "config.ui.color" is {@code <config><ui><color>}.
 */
public final class XmlConfig {

    private XmlConfig() {
    }

    /**
     * Parses the whole stream and closes it. A stream that is not XML throws IllegalStateException.
     */
    public static Document read(InputStream inputStream) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read XML config", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the binding's current value, as text, to its element. A null value gives empty text.
     */
    public static Element createElement(Document document, Binding binding) {
        final Object value = binding.reference.read();
        return createElement(document, binding, value != null ? String.valueOf(value) : "");
    }

    /**
     * Finds or creates the element path of binding.id under the document's root element (created
     * when the document has none) and sets the leaf's text. Returns the leaf.
     */
    public static Element createElement(Document document, Binding binding, String value) {
        final String[] names = binding.id.split(Pattern.quote(AppConfigIo.ID_OBJECT_NAME_DELIMITER));
        Element root = document.getDocumentElement();
        if (root == null) {
            root = document.createElement(names[0]);
            document.appendChild(root);
        }
        // The first id segment names the root itself ("config").
        int first = names[0].equals(root.getTagName()) ? 1 : 0;
        Element element = root;
        for (int i = first; i < names.length; ++i) {
            Element child = findChildElement(element, names[i]);
            if (child == null) {
                child = document.createElement(names[i]);
                element.appendChild(child);
            }
            element = child;
        }
        element.setTextContent(value);
        return element;
    }

    private static Element findChildElement(Element parent, String tagName) {
        final NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) child).getTagName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
