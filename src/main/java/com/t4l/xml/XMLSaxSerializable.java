package com.t4l.xml;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An object that writes itself as SAX events, so large documents stream out without a DOM;
 * images and other binary data go to the zip through the resource manager.
 */
public interface XMLSaxSerializable {
   public void writeXML (ContentHandler out, ZipResourceManager resources) throws IOException, SAXException;
   }
