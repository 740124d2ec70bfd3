package com.bc.dom;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the maker's class com.bc.dom.DOM, which can't be had.
 * Loads and keeps one XML document, read from a file or from any URI that
 * java.net.URL can open (file: and jar: alike). A document that can't be
 * read fails with an IllegalArgumentException.
 */
public class DOM {

    private Document document;

    public void setFile(File file) {
        this.load(file.toURI());
    }

    public void setURI(URI uri) {
        this.load(uri);
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * @return The elements of the document with this tag name; empty when there are none
     */
    public NodeList get(String tagName) {
        return document.getElementsByTagName(tagName);
    }

    private void load(URI uri) {
        try {
            this.document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(uri.toString());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Cannot read XML from " + uri, e);
        }
    }
}
