package com.t4l.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that writes itself as a DOM element; images and other binary data go to the zip
 * through the resource manager, and the element names them.
 */
public interface XMLSerializable {
   /**
    * @return a new element of the DOM document (not yet added to it) describing this object.
    */
   public Element writeXML (Document dom, ZipResourceManager resources) throws IOException;
   }
