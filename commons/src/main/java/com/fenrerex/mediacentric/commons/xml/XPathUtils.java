package com.fenrerex.mediacentric.commons.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.fenrerex.mediacentric.commons.report.XmlReporterManager;

/**
 * XPath queries on XML documents.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    /** The nodes of the document the expression selects. */
    public static NodeList retrieve(Document document, String expression) throws XPathExpressionException {
        return retrieve(document, expression, (NamespaceContext) null);
    }

    /** The nodes of the XML file at the path that the expression selects (namespaces resolved by the context, if any). */
    public static NodeList retrieve(String xmlPath, String expression, NamespaceContext namespaces)
            throws XPathExpressionException, IOException {
        return retrieve(new XmlReporterManager().loadXmlReport(new File(xmlPath)), expression, namespaces);
    }

    private static NodeList retrieve(Document document, String expression, NamespaceContext namespaces)
            throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (namespaces != null) {
            xpath.setNamespaceContext(namespaces);
        }
        return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
    }
}
