/*
 * Stand-in for the qdxml XML event parser, which no package registry serves. Only the members
 * RENDER_PARAMS uses; see README.md, "Stand-ins".
 */
package qdxml;

import java.util.Hashtable;

/**
 * Receives the events of QDParser.parse.
 */
public interface DocHandler {
	public void startDocument() throws Exception;

	public void endDocument() throws Exception;

	public void startElement(String el, Hashtable<String,String> at) throws Exception;

	public void endElement(String el) throws Exception;

	public void text(String str) throws Exception;
}
