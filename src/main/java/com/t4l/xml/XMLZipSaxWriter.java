/*
 * Saves an XMLSaxSerializable object as a deflate-compressed zip archive at a destination file.
 * The archive is written to a system temp file first and then moved into place. run builds the
 * archive through a ZipResourceManager, adding a meta.xml entry only when the unwrapped object is
 * a DocumentNode and a document.xml entry for the object, while holding the document's lock.
 * Outside the sandbox the zip is copied beside the destination, the destination is deleted once
 * the sizes match, and the copy is renamed over it. Inside the sandbox the destination is replaced
 * directly from the system temp file. setTaskDescription has to be called before run for progress
 * and cancellation to be used.
 */
package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipSaxWriter {
   public final File file;
   public final XMLSaxSerializable obj;
   /**
    * Passed to the ZipResourceManager when run builds the archive.
    */
   boolean compareResources = true;
   final String originalXMLEntryName = "document.xml";
   /**
    * Lock the caller holds on the destination, if any. run releases it and closes its channel just
    * before deleting the destination, then clears the field so it is not released twice.
    */
   FileLock fileLock = null;
   /**
    * Passed to MetaInfo, so it only affects the meta.xml entry, which is written only for
    * DocumentNode content.
    */
   MetaInfo.EmbeddedPreviews embeddedPreview;
   /**
    * Optional. When it is null, run skips the cancellation checks and hands null to the resource
    * manager and copy helpers.
    */
   TaskDescription taskDescription;

   /**
    * Delegates with compareResources true and no file lock.
    */
   public XMLZipSaxWriter (File destination, XMLSaxSerializable object, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
      this (destination, object, true, embeddedPreview);
      }

   public XMLZipSaxWriter (File destination, XMLSaxSerializable object, boolean compareResources, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
      this (destination, object, true, null, embeddedPreview);
      }

   /**
    * Only the destination is checked for null; the object and preview setting are stored as given.
    */
   public XMLZipSaxWriter (File destination, XMLSaxSerializable object, boolean compareResources, FileLock lock
   , MetaInfo.EmbeddedPreviews embeddedPreview
   ) throws IOException
      {
      if (destination == null)
         throw new NullPointerException (Strings.Get ("XMLZipWriter.OutputDestinationNullError"));
      this.file = destination;
      this.obj = object;
      this.compareResources = compareResources;
      this.fileLock = lock;
      this.embeddedPreview = embeddedPreview;
      }

   /**
    * Throws IOException when the destination is a directory or writing fails. Throws
    * FileLockException when the old destination cannot be deleted. Throws RuntimeException when
    * the copy does not match the archive size, unless the task was cancelled. The document lock
    * and both temp files are released in the finally block on every outcome.
    */
   public void run () throws IOException {
      if (file.isDirectory ())
         throw new IOException (Strings.Get ("XMLZipWriter.NameSameAsDirectoryError", file.getName ()));
         
      // The zip is written here first, so a failure while serializing leaves the destination
      // untouched.
      File temp = File.createTempFile ("doc", null);
      temp.createNewFile ();
      FileOutputStream fileOut;
      Lock documentLock;
      File tempFile;
      try {
         fileOut = new FileOutputStream (temp);
         // Initialized before the main try so the finally block can test them for null.
         documentLock = null;
         tempFile = null;
         }
      catch (IOException e) {
         System.err.println ("exists: " + file.exists () + " size: " + file.length ());
         throw e;
         }
         
      try {
         ZipOutputStream out = new ZipOutputStream (new XMLZipOutputStream (fileOut));
         out.setMethod (ZipOutputStream.DEFLATED);
         out.setLevel (Deflater.BEST_COMPRESSION);
         ZipResourceManager zipResourceManager = new ZipResourceManager (taskDescription, compareResources);
         // A wrapper is looked through so a wrapped DocumentNode still gets its lock and meta
         // entry; the wrapper itself is what document.xml serializes.
         Object heart = obj;
         if (obj instanceof XMLSaxDocumentWrapper)
            heart = ((XMLSaxDocumentWrapper) obj).obj;
         if (heart instanceof DocumentNode) {
            DocumentNode node = (DocumentNode) heart;
            documentLock = node.getDocument ().getDocumentLock ();
            // Taken before either writer is created and held until the finally block; the same
            // lock is handed to the XML writer.
            documentLock.lock ();            
            MetaInfo metaInfo = new MetaInfo (node, embeddedPreview, file.getAbsolutePath ());
            zipResourceManager.addUniqueResource ("meta.xml", new MetaResourceWriter (metaInfo, zipResourceManager), 4);
            }
         zipResourceManager.addUniqueResource ("document.xml", new XMLSaxResourceWriter (obj, zipResourceManager, documentLock), 4);
         // Writes the added entries into the zip. Closing the stream afterwards completes the
         // archive, so temp.length() below reports its full size.
         zipResourceManager.flush (out);
         out.close ();

         // Checked before the destination is touched.
         if (taskDescription != null)
            taskDescription.checkCancellation ();
         String errmsg = null;

         // Recorded after the close so it can be compared with the copy. A size of zero blocks
         // replacement in both branches below.
         long fileSize = temp.length ();
         // Outside the sandbox, copy to a temp file next to the destination first
         if (! Sandbox.isActive ()) {
            // Created in the destination's directory so the later renameTo moves it within the
            // same folder.
            tempFile = File.createTempFile ("~~~", ".tmp", file.getParentFile ());
            if (tempFile == null)
               errmsg = Strings.Get ("XMLZipWriter.CreateError");
            }
         boolean copied = false;
         if ((errmsg == null) && (tempFile != null)) {
            try {
               MiscIO.copyFile (temp, tempFile, taskDescription, Strings.Get ("XMLZipWriter.FinishingMessage"));
               copied = true;
               }
            catch (Exception e) {
               errmsg = e.getLocalizedMessage ();
               }
            }
         // Example: a 5000-byte archive copied to a 5000-byte tempFile allows replacement, while a
         // failed copy or a 4990-byte copy falls through to the error branch. In the sandbox
         // tempFile stays null, so any non-empty archive allows replacement without a copy.
         boolean deleteDestinationFile = false;
         if (copied && (fileSize != 0) && (tempFile.length () == fileSize))
            deleteDestinationFile = true;
         // Allow destination file to be overwritten directly if we are running in the sandbox
         else if ((! copied) && (fileSize != 0) && (tempFile == null))
            deleteDestinationFile = true;
         if (deleteDestinationFile) {
      
            // The caller's lock is released and its channel closed before the destination is
            // deleted.
            if (fileLock != null) {
               try {
                  fileLock.release ();
                  fileLock.channel ().close ();
                  }
               catch (IOException e) {
                  ErrorManager.println (e);
                  }
               finally {
                  fileLock = null;
                  }
               }
            
            boolean deleted = true;
            if (file.exists ()) {
               deleted = file.delete ();
               // When File.delete returns false, Files.delete is tried; it throws with a reason,
               // which is logged instead of being lost.
               if (! deleted) {
            
                  // Retry the deletion through NIO when File.delete fails
                  try {
                     new RandomAccessFile (file, "rw");
                     Files.delete (file.toPath ());
                     deleted = true;
                     }
                  catch (Throwable t) {
                     ErrorManager.println (t);
                     }
                  }
            
               }
            // The old destination is still in place at this point, and tempFile is removed by the
            // finally block.
            if (! deleted) {
               System.err.println ("Cannot delete file: " + file);
               errmsg = Strings.Get ("XMLZipWriter.CouldNotDelete", file.getName ());
               throw new FileLockException (file, errmsg);
               }

            // Always recreate the file; where there is no temp file beside it, or renameTo fails,
            // the zip is copied to the destination from the system temp file.
            if (tempFile == null || ! tempFile.renameTo (file))
               MiscIO.copyFile (temp, file, taskDescription, Strings.Get ("XMLZipWriter.FinishingMessage"));
                  
            }
         else {
            // Diagnostics for the failed copy, printed before the error is raised.
            System.err.println ("copied: " + copied);
            System.err.println ("tempsize before delete: " + fileSize);
            if (tempFile != null) {
               System.err.println ("tempFile: " + tempFile.getAbsolutePath ());
               System.err.println ("tempFile.length(): " + tempFile.length () + " tempFile.exists(): " + tempFile.exists ());
               System.err.println ("tempFile.canRead(): " + tempFile.canRead () + " tempFile.canWrite(): " + tempFile.canWrite ());
               }
            if (file != null) {
               System.err.println ("file: " + file.getAbsolutePath ());
               System.err.println ("file.length(): " + file.length () + " file.exists(): " + file.exists ());
               System.err.println ("file.canRead(): " + file.canRead () + " file.canWrite(): " + file.canWrite ());
               }
            if (temp != null) {
               System.err.println ("temp: " + temp.getAbsolutePath ());
               System.err.println ("temp.length(): " + temp.length () + " temp.exists(): " + temp.exists ());
               System.err.println ("temp.canRead(): " + temp.canRead () + " temp.canWrite(): " + temp.canWrite ());
               }

            if (errmsg == null)
               errmsg = Strings.Get ("XMLZipWriter.CopyTempFileError", file.getName ());
            // A cancelled task ends quietly with the destination unchanged.
            if ((taskDescription == null) || (! taskDescription.isCancelled ()))
               throw new RuntimeException (errmsg);
            }
         }
      catch (IOException e) {
         throw e;
         }
      finally {
         // Unlock failures are printed unless the lock is a ReentrantLock that is no longer held
         // by anyone.
         if (documentLock != null) {
            try {
               documentLock.unlock ();
               }
            catch (Exception e) {
               if ((! (documentLock instanceof ReentrantLock)) || (((ReentrantLock) documentLock).isLocked ()))
                  e.printStackTrace ();
               }
            }
         if (fileOut != null) {
            try {
               fileOut.close ();
               }
            catch (IOException e) {
               }
            }
         // Both temp files are removed on every path. After a successful rename tempFile no longer
         // exists, so deleting it does nothing.
         temp.delete ();
         if (tempFile != null)
            tempFile.delete ();
         }
      }

   /**
    * Sets the task that later run calls use for progress and cancellation.
    */
   public void setTaskDescription (TaskDescription taskDescription) {
      this.taskDescription = taskDescription;
      }

   }
