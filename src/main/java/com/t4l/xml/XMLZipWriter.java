/*
 * Saves an XMLSerializable object as a deflate-compressed zip archive, with a meta.xml entry when
 * the unwrapped object is a DocumentNode and a main.xml entry for the object. run writes the zip
 * to a system temp file, copies it into a temp file from FileManager, and then deletes the system
 * temp file. Only when the copy's size matches does it delete the destination and rename the copy
 * over it, falling back to a byte copy when the rename fails. The document lock is taken before
 * the entries are added and is handed to the XML resource writer.
 */
package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipWriter 
   {
   
   public final File file;
   public final XMLSerializable obj;
   boolean compareResources = true;
   /**
    * Entry name of the serialized object inside the archive.
    */
   String originalXMLEntryName = "main.xml";

   
   /**
    * Entry name of the metadata, which is added only for DocumentNode content.
    */
   public static final String metaXMLEntryName = "meta.xml";

   /**
    * Caller's lock on the destination, released and cleared by run before the destination is
    * deleted.
    */
   FileLock fileLock = null;
   MetaInfo.EmbeddedPreviews embeddedPreview;
   
   TaskDescription taskDescription;

   /**
    * Delegates with compareResources true and no file lock.
    */
   public XMLZipWriter (File destination, XMLSerializable object, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
      this (destination, object, true, null, embeddedPreview);
      }

   public XMLZipWriter (File destination, XMLSerializable object, boolean compareResources, FileLock lock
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
    * Throws IOException when the destination is a directory, the zip cannot be written or the
    * final copy fails. Throws FileLockException when the old destination cannot be deleted. Throws
    * RuntimeException when the staged copy fails or its size differs, unless the task was
    * cancelled.
    */
   public void run () throws IOException 
      {
      if (file.isDirectory ())
         throw new IOException (Strings.Get ("XMLZipWriter.NameSameAsDirectoryError", file.getName ()));
         
      // Serialization targets this temp file, so the destination stays intact if writing fails.
      File temp = File.createTempFile ("xml", null);
      temp.createNewFile ();
      FileOutputStream fileOut;
      try {
         fileOut = new FileOutputStream (temp);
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
         Object heart = obj;
         // Only the wrapped object is tested for DocumentNode; the wrapper itself is still what
         // main.xml serializes.
         if (obj instanceof XMLDocumentWrapper)
            heart = ((XMLDocumentWrapper) obj).obj;
         Lock documentLock = null;
         if (heart instanceof DocumentNode) {
            DocumentNode node = (DocumentNode) heart;
            documentLock = node.getDocument ().getDocumentLock ();
            // Locked before MetaInfo and the XML writer read the document. The XML writer receives
            // this lock, which stays null for objects that are not documents.
            documentLock.lock ();            
            MetaInfo metaInfo = new MetaInfo (node, embeddedPreview, file.getAbsolutePath ());
            zipResourceManager.addUniqueResource (metaXMLEntryName, new MetaResourceWriter (metaInfo, zipResourceManager), 4);
            }
         zipResourceManager.addUniqueResource (originalXMLEntryName, new XMLResourceWriter (obj, zipResourceManager, documentLock), 4);
         zipResourceManager.flush (out);
         out.close ();
         }
      catch (IOException e) {
         // The output stream is closed so the temp file is not left open, then the original error
         // is rethrown.
         try {
            fileOut.close ();
            }
         catch (IOException ioe2) {
            }
         throw e;
         }
      // Checked before any copy, so a cancellation here leaves the destination untouched.
      if (taskDescription != null)
         taskDescription.checkCancellation ();
      String errmsg = null;

      File tempFile = FileManager.createTempFile ();
      if (tempFile == null)
         errmsg = Strings.Get ("XMLZipWriter.CreateError");
      boolean copied = false;
      try {
         MiscIO.copyFile (temp, tempFile, taskDescription, Strings.Get ("XMLZipWriter.FinishingMessage"));
         copied = true;
         }
      catch (Exception e) {
         errmsg = e.getLocalizedMessage ();
         }
      // Taken before temp is deleted. Comparing it with tempFile's length confirms the copy is
      // complete: 5000 against 5000 allows replacement, while a shorter copy goes to the error
      // branch.
      long tempsize = temp.length ();
      temp.delete ();

      if (copied && (tempsize == tempFile.length ())) {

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

         // When the destination does not exist, deleted stays true and the copy moves straight
         // into place.
         boolean deleted = true;
         if (file.exists ())
            deleted = file.delete ();
         // Failure here leaves the old destination in place and removes the staged copy.
         if (! deleted) {
            System.err.println ("Cannot delete file: " + file);
            tempFile.delete ();
            errmsg = Strings.Get ("XMLZipWriter.CouldNotDelete", file.getName ());
            throw new FileLockException (file, errmsg);
            }
   
         // If renameTo fails, the destination has already been deleted, so the temp file is copied
         // into place instead and kept when that copy fails too.
         if (! tempFile.renameTo (file)) {
            try {
               MiscIO.copyFile (tempFile, file, null, Strings.Get ("XMLZipWriter.FinishingMessage"));
               }
            catch (Exception e) {
               // The copy failure is attached as the cause.
               throw new IOException (Strings.Get ("XMLZipWriter.CopyTempFileError", file.getName ()), e);
               }
            tempFile.delete ();
            }
         }
      else {
         // Diagnostics for the failed copy; the staged copy is removed afterwards.
         System.err.println ("copied: " + copied);
         System.err.println ("tempsize before delete: " + tempsize);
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
         tempFile.delete ();
         if (errmsg == null)
            errmsg = Strings.Get ("XMLZipWriter.CopyTempFileError", file.getName ());
         // A cancelled task returns without error, leaving the destination unchanged.
         if ((taskDescription == null) || (! taskDescription.isCancelled ()))
            throw new RuntimeException (errmsg);
         }
      }

   /**
    * Has to be set before run for progress to be reported and cancellation to be checked.
    */
   public void setTaskDescription (TaskDescription taskDescription) {
      this.taskDescription = taskDescription;
      }

   }
