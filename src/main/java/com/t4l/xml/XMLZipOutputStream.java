package com.t4l.xml;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The file stream under a document's zip: buffered, and on close forced to the disk before the
 * file is closed, so the size checked afterwards is the size really written.
 */
public class XMLZipOutputStream extends BufferedOutputStream {
   private final FileOutputStream fileOut;
   private boolean closed;

   public XMLZipOutputStream (FileOutputStream fileOut) {
      super (fileOut, 64 * 1024);
      this.fileOut = fileOut;
      }

   public void close () throws IOException {
      // A second close returns at once, so the already closed file is never flushed or synced
      // again.
      if (closed)
         return;
      closed = true;
      try {
         flush ();
         fileOut.getFD ().sync ();
         }
      finally {
         // Runs even when flush or sync throws, so the file is closed in every case.
         fileOut.close ();
         }
      }
   }
