package com.bc.dom;

import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's class com.bc.dom.XMLUtils, which can't be had.
 * Reads attribute values of a node; a node that lacks the attribute, or has
 * no attributes at all (a text node), gives null, or -1 for a number.
 */
public class XMLUtils {

    public static String getAttributeValue(Node node, String name) {
        final NamedNodeMap attributes = node.getAttributes();
        final Node attribute = attributes == null ? null : attributes.getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * @return The value split at the separator, each part trimmed
     */
    public static String[] getAttributeValues(Node node, String name, String separator) {
        final String value = getAttributeValue(node, name);
        if (value == null) {
            return null;
        }
        final String[] values = value.split(Pattern.quote(separator));
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    public static long getAttributeNumber(Node node, String name) {
        final String value = getAttributeValue(node, name);
        return value == null ? -1 : Long.parseLong(value.trim());
    }
}
