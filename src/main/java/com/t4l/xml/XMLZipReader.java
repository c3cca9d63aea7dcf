package com.t4l.xml;

import com.t4l.tree.DocumentNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

/**
 * Opens a document zip written by XMLZipWriter (main.xml) or XMLZipSaxWriter (document.xml) and
 * rebuilds its tree, with the images, data and objects its values name.
 */
public class XMLZipReader {
   private final File file;
   /**
    * Open only while read runs; getResource reads from it during DocumentNode.fromXML and throws
    * once it is null again.
    */
   private ZipFile zip;

   public XMLZipReader (File file) {
      this.file = file;
      }

   /**
    * @return the root node of the document.
    */
   public DocumentNode read () throws IOException {
      zip = new ZipFile (file);
      try {
         // main.xml is looked for first, so a zip holding both entries is read from main.xml.
         ZipEntry entry = zip.getEntry ("main.xml");
         if (entry == null)
            entry = zip.getEntry ("document.xml");
         if (entry == null)
            throw new IOException ("No document in " + file.getName ());
         InputStream in = zip.getInputStream (entry);
         Element e;
         try {
            e = XMLUtils.parse (in).getDocumentElement ();
            }
         finally {
            in.close ();
            }
         // When the root is XMLUtils.DOCUMENT_ELEMENT, the tree is built from the child getChild
         // returns instead.
         if (XMLUtils.DOCUMENT_ELEMENT.equals (e.getTagName ()))
            e = XMLUtils.getChild (e, null);
         if (e == null)
            throw new IOException ("Empty document in " + file.getName ());
         // Passes this reader so nodes can load their resources while the zip is still open.
         return DocumentNode.fromXML (e, this);
         }
      finally {
         // Closed even when parsing fails; later getResource calls then throw.
         zip.close ();
         zip = null;
         }
      }

   /**
    * The bytes of an entry of the zip being read.
    */
   public byte[] getResource (String name) throws IOException {
      ZipEntry entry = zip == null ? null : zip.getEntry (name);
      if (entry == null)
         throw new IOException ("Missing resource " + name + " in " + file.getName ());
      InputStream in = zip.getInputStream (entry);
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream ();
         byte[] buffer = new byte[8192];
         for (int n = in.read (buffer); n != -1; n = in.read (buffer))
            out.write (buffer, 0, n);
         return out.toByteArray ();
         }
      finally {
         in.close ();
         }
      }
   }
