/*
 * Builds a DOM from raw bytes once, in the constructor, and answers XPath node-set queries by
 * copying the NodeList into an array. Failures at either step are swallowed and come back as null.
 * Callers must therefore tell null, meaning no answer, from an empty array, meaning no match.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Parses an XML document and answers XPath queries on it. A document that fails to parse answers
 * every query with null.
 */
public class XMLDOMParser
{
    private final Document document;

    public XMLDOMParser(byte[] xml)
    {
        Document parsed;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and errors and rethrows fatal errors, so parse
            // problems are not printed and still end in the catch.
            builder.setErrorHandler(new DefaultHandler());
            parsed = builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            parsed = null;
        }
        document = parsed;
    }

    public Node[] nodesFromQuery(String path)
    {
        if (document == null) {
            return null;
        }
        try {
            // An expression that does not yield nodes, such as "count(//a)", cannot be returned as
            // a NODESET and gives null.
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);
            Node[] result = new Node[nodes.getLength()];
            for (int i = 0; i < result.length; i++) {
                result[i] = nodes.item(i);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
