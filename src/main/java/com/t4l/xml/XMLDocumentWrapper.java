package com.t4l.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an object as a whole document: a document element holding the object's own element.
 */
public class XMLDocumentWrapper implements XMLSerializable {
   public final XMLSerializable obj;

   public XMLDocumentWrapper (XMLSerializable obj) {
      this.obj = obj;
      }

   /**
    * The object's element becomes the only child of a new "document" element. Neither element is
    * added to the DOM here.
    */
   public Element writeXML (Document dom, ZipResourceManager resources) throws IOException {
      Element e = dom.createElement (XMLUtils.DOCUMENT_ELEMENT);
      e.appendChild (obj.writeXML (dom, resources));
      return e;
      }
   }
