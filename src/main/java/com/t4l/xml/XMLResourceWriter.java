package com.t4l.xml;

import com.t4l.xml.meta.MetaResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;

import org.w3c.dom.Document;

/**
 * Writes an object's XML (main.xml) into the zip through a DOM. The document lock, if given, is
 * held by the caller until the DOM is built, and released here when it is.
 */
public class XMLResourceWriter extends MetaResourceWriter {
   private final XMLSerializable obj;
   private Lock lock;

   public XMLResourceWriter (XMLSerializable obj, ZipResourceManager resources, Lock lock) {
      super (null, resources);
      this.obj = obj;
      this.lock = lock;
      }

   public void outputResource (OutputStream out) throws IOException {
      Document dom = XMLUtils.newDocument ();
      // The lock is released once the DOM is built, even if building throws, so writing to the
      // stream runs without it.
      try {
         dom.appendChild (obj.writeXML (dom, resources));
         }
      finally {
         if (lock != null)
            lock.unlock ();
         // Clearing the field keeps a second call from unlocking the lock again.
         lock = null;
         }
      XMLUtils.write (dom, out);
      }
   }
