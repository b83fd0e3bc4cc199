/*
 * Wraps XPath evaluation so that a bad expression or a failed evaluation surfaces as an unchecked
 * IllegalArgumentException instead of the checked XPathExpressionException.
 */
package com.calravia.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath helpers that throw no checked exceptions.
 */

public final class XPaths {

    private XPaths () {
    }

    public static XPath create (XPathFactory factory) {
        return factory.newXPath();
    }

    public static String evaluate (String expression, Object item, XPath xpath) {
        try {
            // Gives the string value of the result. item is the context, usually a DOM node.
            return xpath.evaluate(expression, item);
        } catch (XPathExpressionException exc) {
            throw new IllegalArgumentException(exc);
        }
    }

    public static Object evaluate (String expression, Object item, QName returnType, XPath xpath) {
        try {
            // returnType is one of the XPathConstants QNames, and the caller casts the result to
            // match it, for example to NodeList for NODESET.
            return xpath.evaluate(expression, item, returnType);
        } catch (XPathExpressionException exc) {
            throw new IllegalArgumentException(exc);
        }
    }
}
