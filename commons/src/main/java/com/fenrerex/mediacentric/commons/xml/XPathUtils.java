package com.fenrerex.mediacentric.commons.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.fenrerex.mediacentric.commons.report.XmlReporterManager;

/**
 * XPath queries on XML documents.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    /** The nodes of the document the expression selects; a malformed expression is an IllegalArgumentException. */
    public static NodeList retrieve(Document document, String expression) {
        try {
            return evaluate(document, expression, null);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath expression " + expression, e);
        }
    }

    /** The nodes of the XML file at the path that the expression selects (namespaces resolved by the context, if any). */
    public static NodeList retrieve(String xmlPath, String expression, NamespaceContext namespaces)
            throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        return evaluate(new XmlReporterManager().loadXmlReport(new File(xmlPath)), expression, namespaces);
    }

    private static NodeList evaluate(Document document, String expression, NamespaceContext namespaces)
            throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (namespaces != null) {
            xpath.setNamespaceContext(namespaces);
        }
        return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
    }
}
