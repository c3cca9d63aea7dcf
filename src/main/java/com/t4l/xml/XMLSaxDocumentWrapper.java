package com.t4l.xml;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes an object as a whole document: a document element holding the object's own element.
 */
public class XMLSaxDocumentWrapper implements XMLSaxSerializable {
   public final XMLSaxSerializable obj;

   public XMLSaxDocumentWrapper (XMLSaxSerializable obj) {
      this.obj = obj;
      }

   /**
    * The object's events are sent between the start and end of "document". If the object throws,
    * the end element is never sent.
    */
   public void writeXML (ContentHandler out, ZipResourceManager resources) throws IOException, SAXException {
      XMLUtils.startElement (out, XMLUtils.DOCUMENT_ELEMENT);
      obj.writeXML (out, resources);
      XMLUtils.endElement (out, XMLUtils.DOCUMENT_ELEMENT);
      }
   }
