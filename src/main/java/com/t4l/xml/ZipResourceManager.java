package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The entries of a zip being written: each resource gets a name no other entry has, and is
 * written when the zip is flushed, higher priorities first (in the order added among equals).
 * Writers may add more resources while they write (main.xml adds its images). With
 * compareResources, a comparable resource whose bytes equal an earlier one is stored once, and
 * its name is the earlier one's.
 */
public class ZipResourceManager {
   private final Cancellable task;
   private final boolean compareResources;
   private final List<Entry> entries = new ArrayList<Entry> ();

   private static class Entry {
      final String name;
      final ResourceWriter writer;
      final int priority;
      final byte[] data;
      final long crc;
      boolean written;

      Entry (String name, ResourceWriter writer, int priority, byte[] data) {
         this.name = name;
         this.writer = writer;
         this.priority = priority;
         this.data = data;
         // Only compared entries carry data. The crc is a quick filter before the full byte
         // comparison.
         this.crc = data == null ? 0 : crc (data);
         }
      }

   /**
    * @param task when it is cancelled, flushing stops before the next entry (may be null).
    */
   public ZipResourceManager (Cancellable task, boolean compareResources) {
      this.task = task;
      this.compareResources = compareResources;
      }

   /**
    * @return the name the resource is stored under: the given name, made unique if another entry
    *         has it, or the name of an equal resource stored before.
    */
   public synchronized String addUniqueResource (String name, ResourceWriter writer, int priority) throws IOException {
      byte[] data = null;
      // Comparable resources are rendered here so they can be compared; all others are rendered
      // only when flushed.
      if (compareResources && writer.isComparable ()) {
         data = toBytes (writer);
         long crc = crc (data);
         for (Entry e : entries) {
            if (e.data != null && e.crc == crc && Arrays.equals (e.data, data))
               return e.name;
            }
         }
      String unique = name;
      // The number goes before the extension only if the last dot is in the last path segment:
      // "img/a.png" becomes "img/a-2.png", "img.d/a" becomes "img.d/a-2".
      int dot = name.lastIndexOf ('.') > name.lastIndexOf ('/') ? name.lastIndexOf ('.') : name.length ();
      // Numbering starts at 2 and counts up until no entry has the name.
      for (int i = 2; contains (unique); i++)
         unique = name.substring (0, dot) + "-" + i + name.substring (dot);
      entries.add (new Entry (unique, writer, priority, data));
      return unique;
      }

   private boolean contains (String name) {
      for (Entry e : entries) {
         if (e.name.equals (name))
            return true;
         }
      return false;
      }

   /**
    * Writes every entry not yet written to the zip, stopping early if the task is cancelled.
    */
   public synchronized void flush (ZipOutputStream out) throws IOException {
      // The list is scanned again each round because a writer run by toBytes may add entries, such
      // as the images main.xml names.
      while (task == null || !task.isCancelled ()) {
         Entry next = null;
         for (Entry e : entries) {
            // Strict greater-than keeps the earliest entry among equal priorities.
            if (!e.written && (next == null || e.priority > next.priority))
               next = e;
            }
         if (next == null)
            return;
         byte[] data = next.data != null ? next.data : toBytes (next.writer);
         out.putNextEntry (new ZipEntry (next.name));
         out.write (data);
         out.closeEntry ();
         // Marked only after a complete write, so an entry whose writer throws stays unwritten.
         next.written = true;
         }
      }

   private static byte[] toBytes (ResourceWriter writer) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream ();
      writer.outputResource (out);
      return out.toByteArray ();
      }

   private static long crc (byte[] data) {
      CRC32 crc = new CRC32 ();
      crc.update (data);
      return crc.getValue ();
      }
   }
