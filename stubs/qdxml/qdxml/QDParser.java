/*
 * Stand-in for the qdxml XML event parser, which no package registry serves. It hands the parsing
 * to the JDK's SAX parser; see README.md, "Stand-ins".
 */
package qdxml;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document and reports it to a DocHandler: each element's whole text comes in one
 * text() call just before its endElement().
 */
public class QDParser {
	public static void parse(final DocHandler doc, Reader r) throws Exception {
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		DefaultHandler handler = new DefaultHandler() {
			public void startDocument() throws SAXException {
				try {
					doc.startDocument();
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}

			public void endDocument() throws SAXException {
				try {
					doc.endDocument();
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}

			public void startElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {
				Hashtable<String,String> at = new Hashtable<String,String>();
				for (int i = 0; i < atts.getLength(); i++)
					at.put(atts.getQName(i), atts.getValue(i));
				texts.push(new StringBuilder());
				try {
					doc.startElement(qName, at);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}

			public void characters(char[] ch, int start, int length) {
				if (!texts.isEmpty())
					texts.peek().append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) throws SAXException {
				try {
					doc.text(texts.pop().toString());
					doc.endElement(qName);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(r), handler);
		} catch (SAXException e) {
			throw e.getException() != null ? e.getException() : e;
		}
	}
}
