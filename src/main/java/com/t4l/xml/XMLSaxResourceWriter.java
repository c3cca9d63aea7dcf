package com.t4l.xml;

import com.t4l.xml.meta.MetaResourceWriter;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes an object's XML (document.xml) as SAX events into the zip. The document lock, if given,
 * is held by the caller until this entry is written, and released here when it is.
 */
public class XMLSaxResourceWriter extends MetaResourceWriter {
   private final XMLSaxSerializable obj;
   private Lock lock;

   public XMLSaxResourceWriter (XMLSaxSerializable obj, ZipResourceManager resources, Lock lock) {
      super (null, resources);
      this.obj = obj;
      this.lock = lock;
      }

   /**
    * The lock is released once the object's events are sent, even on failure. Clearing the field
    * keeps a second call from unlocking again.
    */
   protected void writeXML (ContentHandler out) throws IOException, SAXException {
      try {
         obj.writeXML (out, resources);
         }
      finally {
         if (lock != null)
            lock.unlock ();
         lock = null;
         }
      }
   }
