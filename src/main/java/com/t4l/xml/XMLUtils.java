package com.t4l.xml;

import com.t4l.io.ResourceWriter;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML helpers: text escaping, SAX and DOM writing, secure parsing, and the generic encoding of
 * the values documents keep (text and numbers inline; images, data and other serializable objects
 * as resources of the zip).
 */
public class XMLUtils {
   /** The element of a whole document, holding the object's own element. */
   public static final String DOCUMENT_ELEMENT = "document";
   /**
    * Tags of container children: each array, list or set member is an item element, and each map
    * pair is an entry holding two items, key first.
    */
   static final String ITEM = "item", ENTRY = "entry";

   /**
    * Escapes a string so it holds no line breaks or markup: {@code & < > " '} and control
    * characters become character references. A null string gives no characters.
    */
   public static char[] encodeString (String s) {
      if (s == null)
         return new char[0];
      StringBuilder sb = new StringBuilder (s.length ());
      for (int i = 0; i < s.length (); i++) {
         char c = s.charAt (i);
         switch (c) {
         case '&': sb.append ("&amp;"); break;
         case '<': sb.append ("&lt;"); break;
         case '>': sb.append ("&gt;"); break;
         case '"': sb.append ("&quot;"); break;
         case '\'': sb.append ("&apos;"); break;
         default:
            // Characters XML cannot hold literally become decimal references; for example a tab
            // (9) becomes "&#9;" and DEL "&#127;". A valid surrogate pair stays as it is, and only
            // an unpaired half is escaped.
            if (c < 0x20 || c == 0x7f || c == 0xfffe || c == 0xffff || isLoneSurrogate (s, i))
               sb.append ("&#").append ((int) c).append (';');
            else
               sb.append (c);
            }
         }
      // Copied into an array of exactly the text's length, since the builder's buffer may be
      // larger.
      char[] array = new char[sb.length ()];
      sb.getChars (0, sb.length (), array, 0);
      return array;
      }

   /**
    * Reverses encodeString; an ampersand that starts no known reference is kept as it is.
    */
   public static String decodeString (String s) {
      // With no ampersand there is nothing to decode, so the same string, or null, is returned.
      if (s == null || s.indexOf ('&') == -1)
         return s;
      StringBuilder sb = new StringBuilder (s.length ());
      int i = 0;
      while (i < s.length ()) {
         char c = s.charAt (i);
         // A reference runs from '&' to the next ';'. If that text is not a known reference, only
         // the '&' is copied and scanning goes on at the next character, so "a & b;" comes back
         // unchanged.
         int end = c == '&' ? s.indexOf (';', i) : -1;
         String ref = end == -1 ? null : s.substring (i + 1, end);
         Character decoded = ref == null ? null : decodeReference (ref);
         if (decoded == null) {
            sb.append (c);
            i++;
            }
         else {
            sb.append (decoded.charValue ());
            // Continues after the ';', so "&lt;x" yields '<' and then 'x'.
            i = end + 1;
            }
         }
      return sb.toString ();
      }

   private static Character decodeReference (String ref) {
      if (ref.equals ("amp")) return '&';
      if (ref.equals ("lt")) return '<';
      if (ref.equals ("gt")) return '>';
      if (ref.equals ("quot")) return '"';
      if (ref.equals ("apos")) return '\'';
      try {
         // Hex and decimal forms both give a char, e.g. "#x41" and "#65" each give 'A'. Digits
         // that do not parse fall through to null, so the text is kept.
         if (ref.startsWith ("#x") || ref.startsWith ("#X"))
            return (char) Integer.parseInt (ref.substring (2), 16);
         if (ref.startsWith ("#"))
            return (char) Integer.parseInt (ref.substring (1));
         }
      catch (NumberFormatException e) {
         // not a reference
         }
      return null;
      }

   private static boolean isLoneSurrogate (String s, int i) {
      char c = s.charAt (i);
      // A high surrogate is lone when it is last or not followed by a low one.
      if (Character.isHighSurrogate (c))
         return i + 1 >= s.length () || !Character.isLowSurrogate (s.charAt (i + 1));
      // A low surrogate is lone when it is first or not preceded by a high one. Checking both
      // sides means neither half of a pair is flagged.
      if (Character.isLowSurrogate (c))
         return i == 0 || !Character.isHighSurrogate (s.charAt (i - 1));
      return false;
      }

   /**
    * Decides whether writeValue must escape a text. Tab and newline pass, while other controls
    * below 0x20, 0xFFFE, 0xFFFF and lone surrogates require escaping. Once one is found,
    * encodeString escapes the whole text, tabs and newlines included.
    */
   private static boolean needsEncoding (String s) {
      for (int i = 0; i < s.length (); i++) {
         char c = s.charAt (i);
         if ((c < 0x20 && c != '\t' && c != '\n') || c == 0xfffe || c == 0xffff || isLoneSurrogate (s, i))
            return true;
         }
      return false;
      }

   // ---- writing and parsing ----

   /**
    * @return a handler writing UTF-8 XML to the stream; the caller sends startDocument and
    *         endDocument.
    */
   public static TransformerHandler createWriter (OutputStream out) throws IOException {
      // The handler writes straight to the stream, and the output properties set below apply to
      // everything it writes.
      TransformerHandler h = newHandler (new StreamResult (out));
      h.getTransformer ().setOutputProperty (OutputKeys.ENCODING, "UTF-8");
      h.getTransformer ().setOutputProperty (OutputKeys.INDENT, "yes");
      // An extended property of the transformer, named with its namespace in braces: one space of
      // indent per level.
      h.getTransformer ().setOutputProperty ("{http://xml.apache.org/xslt}indent-amount", "1");
      return h;
      }

   private static TransformerHandler newHandler (Result result) throws IOException {
      try {
         TransformerHandler h = ((SAXTransformerFactory) TransformerFactory.newInstance ()).newTransformerHandler ();
         h.setResult (result);
         return h;
         }
      catch (TransformerConfigurationException e) {
         // Configuration failures surface as IOException, and initCause keeps the original
         // exception.
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      }

   /**
    * Builds the element an object writes as SAX events, as a new element of the DOM document.
    */
   public static Element toDOM (XMLSaxSerializable obj, Document dom, ZipResourceManager resources) throws IOException {
      DocumentFragment fragment = dom.createDocumentFragment ();
      // The identity handler builds into a DocumentFragment created by dom, so the resulting nodes
      // belong to dom and can be appended to it.
      TransformerHandler h = newHandler (new DOMResult (fragment));
      try {
         h.startDocument ();
         obj.writeXML (h, resources);
         h.endDocument ();
         }
      catch (SAXException e) {
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      // Returns the first element, detached from the fragment. Nodes written before or after it
      // are dropped, and if no element was written the method throws IOException.
      for (Node n = fragment.getFirstChild (); n != null; n = n.getNextSibling ()) {
         if (n instanceof Element)
            return (Element) fragment.removeChild (n);
         }
      throw new IOException ("No element was written.");
      }

   /** Writes a DOM document as UTF-8 XML. */
   public static void write (Document dom, OutputStream out) throws IOException {
      try {
         // A transformer with no stylesheet copies the DOM as it is, with the same encoding and
         // indent settings as createWriter.
         Transformer t = TransformerFactory.newInstance ().newTransformer ();
         t.setOutputProperty (OutputKeys.ENCODING, "UTF-8");
         t.setOutputProperty (OutputKeys.INDENT, "yes");
         t.setOutputProperty ("{http://xml.apache.org/xslt}indent-amount", "1");
         t.transform (new DOMSource (dom), new StreamResult (out));
         }
      catch (TransformerException e) {
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      }

   /** A new empty DOM document. */
   public static Document newDocument () throws IOException {
      try {
         return newBuilderFactory ().newDocumentBuilder ().newDocument ();
         }
      catch (ParserConfigurationException e) {
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      }

   /** Parses XML without DTDs or external entities. */
   public static Document parse (InputStream in) throws IOException {
      try {
         DocumentBuilderFactory f = newBuilderFactory ();
         // Any DOCTYPE makes the parse fail. FEATURE_SECURE_PROCESSING is turned on and entity
         // references are not expanded.
         f.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
         f.setFeature (XMLConstants.FEATURE_SECURE_PROCESSING, true);
         f.setExpandEntityReferences (false);
         return f.newDocumentBuilder ().parse (in);
         }
      catch (ParserConfigurationException e) {
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      catch (SAXException e) {
         // Malformed input is reported as IOException, with the SAX exception as its cause.
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      }

   private static DocumentBuilderFactory newBuilderFactory () {
      return DocumentBuilderFactory.newInstance ();
      }

   /** Starts an element with the given attribute names and values (null values are left out). */
   public static void startElement (ContentHandler out, String name, String... attributes) throws SAXException {
      AttributesImpl a = new AttributesImpl ();
      // Arguments are name and value pairs; a trailing name without a value is ignored. A pair
      // whose value is null is left out, so optional attributes can always be passed: ("type",
      // "int", "class", null) gives only type="int".
      for (int i = 0; i + 1 < attributes.length; i += 2) {
         if (attributes[i + 1] != null)
            a.addAttribute ("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
         }
      // No namespace is used: the local name and the qualified name are the same.
      out.startElement ("", name, name, a);
      }

   public static void endElement (ContentHandler out, String name) throws SAXException {
      out.endElement ("", name, name);
      }

   /** Writes an element holding only text. */
   public static void textElement (ContentHandler out, String name, String text) throws SAXException {
      startElement (out, name);
      // text must not be null; it is sent as a single block of characters.
      out.characters (text.toCharArray (), 0, text.length ());
      endElement (out, name);
      }

   /**
    * A null name matches the first child element of any tag, which is how readValue finds a nested
    * node.
    */
   static Element getChild (Element e, String name) {
      for (Node n = e.getFirstChild (); n != null; n = n.getNextSibling ()) {
         if (n instanceof Element && (name == null || name.equals (((Element) n).getTagName ())))
            return (Element) n;
         }
      return null;
      }

   /**
    * Only direct children that are elements, in document order; whitespace between them is
    * skipped.
    */
   static List<Element> getChildren (Element e) {
      List<Element> list = new ArrayList<Element> ();
      for (Node n = e.getFirstChild (); n != null; n = n.getNextSibling ()) {
         if (n instanceof Element)
            list.add ((Element) n);
         }
      return list;
      }

   // ---- values ----

   /**
    * Writes a keyed value as an element with its key and type. Text, numbers, colors, files and
    * such are written inline; images (PNG), byte arrays and other serializable objects become
    * resources named by the element; arrays, collections and maps hold their items; a document
    * node is nested whole.
    * 
    * @throws NotSerializableException if the value (or key) is of a type that cannot be saved.
    */
   public static void writeValue (ContentHandler out, String element, Object key, Object value, ZipResourceManager resources) throws IOException, SAXException {
      // A String key is written as the key attribute only. Any other key also gets keytype, and an
      // enum key gets keyclass. A null key writes none of the three.
      String keyText = null, keyType = null, keyClass = null;
      if (key instanceof String) {
         keyText = (String) key;
         }
      else if (key != null) {
         keyType = scalarType (key);
         if (keyType == null)
            throw new NotSerializableException ("Key of type " + key.getClass ().getName ());
         keyText = scalarText (key);
         // getDeclaringClass is used so that an enum constant with its own body still records the
         // enum type that Enum.valueOf needs.
         keyClass = key instanceof Enum ? ((Enum<?>) key).getDeclaringClass ().getName () : null;
         }
      // Attributes carry no encoded flag, so a key that would need escaping is refused.
      if (keyText != null && needsEncoding (keyText))
         throw new NotSerializableException ("Key with control characters");
      String type = scalarType (value);
      if (type != null) {
         String text = scalarText (value);
         boolean encode = needsEncoding (text);
         startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", type,
            "class", value instanceof Enum ? ((Enum<?>) value).getDeclaringClass ().getName () : null,
            "encoded", encode ? "true" : null);
         if (encode)
            text = new String (encodeString (text));
         out.characters (text.toCharArray (), 0, text.length ());
         endElement (out, element);
         }
      else if (value instanceof DocumentNode) {
         // The node writes its own element inside this one, and readValue takes the first child
         // element back.
         startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", "node");
         ((DocumentNode) value).writeXML (out, resources);
         endElement (out, element);
         }
      else if (value instanceof Image) {
         // Each image becomes a PNG entry. The name returned by addUniqueResource is what the
         // resource attribute records and what readValue asks the reader for.
         String name = resources.addUniqueResource ("images/image.png", new ImageWriter (toBufferedImage ((Image) value)), 1);
         startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", "image", "resource", name);
         endElement (out, element);
         }
      else if (value instanceof byte[]) {
         String name = resources.addUniqueResource ("data/data.bin", new BytesWriter ((byte[]) value), 1);
         startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", "bytes", "resource", name);
         endElement (out, element);
         }
      else if (value instanceof Object[] || value instanceof Collection || value instanceof Map) {
         String t = value instanceof Object[] ? "array" : value instanceof List ? "list" : value instanceof Set ? "set" : value instanceof Map ? "map" : null;
         // Only Object[] arrays and List, Set and Map classes from java.util are written item by
         // item. A java.util.ArrayDeque, which is neither a list nor a set, and any container
         // outside java.util are serialized whole.
         if (t == null || (!(value instanceof Object[]) && !value.getClass ().getName ().startsWith ("java.util.")))
            writeSerialized (out, element, keyText, keyType, keyClass, value, resources);
         else {
            // Arrays record their component type so readValue can create an array of that type;
            // containers record their concrete class.
            String c = value instanceof Object[] ? value.getClass ().getComponentType ().getName () : value.getClass ().getName ();
            startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", t, "class", c);
            if (value instanceof Map) {
               for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet ()) {
                  startElement (out, ENTRY);
                  // Map keys and values are items without keys of their own, so they can be any
                  // value this method supports, nested containers included.
                  writeValue (out, ITEM, null, e.getKey (), resources);
                  writeValue (out, ITEM, null, e.getValue (), resources);
                  endElement (out, ENTRY);
                  }
               }
            else {
               Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList ((Object[]) value) : (Collection<?>) value;
               for (Object item : items)
                  writeValue (out, ITEM, null, item, resources);
               }
            endElement (out, element);
            }
         }
      else if (value instanceof Serializable) {
         // Primitive arrays other than byte[], such as int[], also reach this branch, since they
         // are not Object[].
         writeSerialized (out, element, keyText, keyType, keyClass, value, resources);
         }
      else {
         // value is never null here, because scalarType already handled null.
         throw new NotSerializableException (value.getClass ().getName ());
         }
      }

   private static void writeSerialized (ContentHandler out, String element, String keyText, String keyType, String keyClass, Object value, ZipResourceManager resources) throws IOException, SAXException {
      // The object goes through Java serialization into its own entry, which deserialize reads
      // back.
      String name = resources.addUniqueResource ("objects/object.ser", new SerializedWriter (value), 1);
      startElement (out, element, "key", keyText, "keytype", keyType, "keyclass", keyClass, "type", "serialized", "resource", name);
      endElement (out, element);
      }

   /** The type of a value written inline, or null for other values. */
   private static String scalarType (Object v) {
      // A null value is written with type "null" and empty text.
      if (v == null) return "null";
      if (v instanceof String) return "string";
      if (v instanceof Boolean) return "boolean";
      if (v instanceof Integer) return "int";
      if (v instanceof Long) return "long";
      if (v instanceof Double) return "double";
      if (v instanceof Float) return "float";
      if (v instanceof Short) return "short";
      if (v instanceof Byte) return "byte";
      if (v instanceof Character) return "char";
      if (v instanceof Enum) return "enum";
      // Color, File, AffineTransform and BasicStroke match only their exact class, so subclasses
      // fall through to the later branches; enums and URL match by instanceof.
      if (v.getClass () == Color.class) return "color";
      if (v.getClass () == File.class) return "file";
      if (v instanceof URL) return "url";
      if (v.getClass () == AffineTransform.class) return "transform";
      if (v.getClass () == BasicStroke.class) return "stroke";
      return null;
      }

   private static String scalarText (Object v) {
      if (v == null)
         return "";
      if (v instanceof Enum)
         return ((Enum<?>) v).name ();
      if (v instanceof Color)
         return Integer.toHexString (((Color) v).getRGB ());
      if (v instanceof File)
         return ((File) v).getPath ();
      if (v instanceof AffineTransform) {
         double[] m = new double[6];
         ((AffineTransform) v).getMatrix (m);
         // The six matrix values, space separated, in getMatrix order.
         return join (m);
         }
      if (v instanceof BasicStroke) {
         BasicStroke s = (BasicStroke) v;
         // Width, cap, join, miter limit and dash phase, then any dash lengths, e.g. "2.0 1 1 10.0
         // 0.0 4.0 2.0".
         String text = s.getLineWidth () + " " + s.getEndCap () + " " + s.getLineJoin () + " " + s.getMiterLimit () + " " + s.getDashPhase ();
         float[] dash = s.getDashArray ();
         if (dash != null) {
            for (float d : dash)
               text += " " + d;
            }
         return text;
         }
      return v.toString ();
      }

   private static String join (double[] d) {
      StringBuilder sb = new StringBuilder ();
      for (int i = 0; i < d.length; i++)
         sb.append (i == 0 ? "" : " ").append (d[i]);
      return sb.toString ();
      }

   /** The key of a value element written by writeValue. */
   public static Object readKey (Element e) throws IOException {
      String keyType = e.getAttribute ("keytype");
      // Without keytype the key was a String or absent. hasAttribute tells an absent key (null)
      // from an empty-string key.
      if (keyType.length () == 0)
         return e.hasAttribute ("key") ? e.getAttribute ("key") : null;
      return readScalar (keyType, e.getAttribute ("key"), e.getAttribute ("keyclass"));
      }

   /** The value of an element written by writeValue; resources are read from the reader. */
   @SuppressWarnings ({ "unchecked", "rawtypes" })
   public static Object readValue (Element e, XMLZipReader reader) throws IOException {
      String type = e.getAttribute ("type");
      String c = e.getAttribute ("class");
      // Resource-backed and container types are checked first. Every other type is a scalar read
      // from the element's text.
      if (type.equals ("node"))
         return DocumentNode.fromXML (getChild (e, null), reader);
      if (type.equals ("image")) {
         BufferedImage image = ImageIO.read (new ByteArrayInputStream (reader.getResource (e.getAttribute ("resource"))));
         if (image == null)
            throw new IOException ("Unreadable image " + e.getAttribute ("resource"));
         return image;
         }
      if (type.equals ("bytes"))
         return reader.getResource (e.getAttribute ("resource"));
      if (type.equals ("serialized"))
         return deserialize (reader.getResource (e.getAttribute ("resource")));
      if (type.equals ("array")) {
         List<Element> items = getChildren (e);
         // Object.class as the required type accepts any class, so an array written as String[]
         // comes back as String[] and not Object[].
         Object[] array = (Object[]) Array.newInstance (loadClass (c, Object.class), items.size ());
         for (int i = 0; i < array.length; i++)
            array[i] = readValue (items.get (i), reader);
         return array;
         }
      if (type.equals ("list") || type.equals ("set")) {
         // The recorded class is instantiated only when it is in java.util. Otherwise, or if that
         // fails, an ArrayList is used for lists and a HashSet for sets.
         Collection collection = (Collection) newInstance (c, Collection.class, type.equals ("list") ? ArrayList.class : HashSet.class);
         for (Element item : getChildren (e))
            collection.add (readValue (item, reader));
         return collection;
         }
      if (type.equals ("map")) {
         Map map = (Map) newInstance (c, Map.class, HashMap.class);
         for (Element entry : getChildren (e)) {
            List<Element> kv = getChildren (entry);
            // Each entry must hold exactly two child elements, key first, then value.
            if (kv.size () != 2)
               throw new IOException ("Bad map entry");
            map.put (readValue (kv.get (0), reader), readValue (kv.get (1), reader));
            }
         return map;
         }
      String text = e.getTextContent ();
      // Only flagged texts are decoded, so an unflagged string that contains "&#1;" literally is
      // kept as it is.
      if ("true".equals (e.getAttribute ("encoded")))
         text = decodeString (text);
      return readScalar (type, text, c);
      }

   @SuppressWarnings ({ "unchecked", "rawtypes" })
   private static Object readScalar (String type, String text, String className) throws IOException {
      try {
         if (type.equals ("null")) return null;
         if (type.equals ("string")) return text;
         if (type.equals ("boolean")) return Boolean.valueOf (text);
         if (type.equals ("int")) return Integer.valueOf (text);
         if (type.equals ("long")) return Long.valueOf (text);
         if (type.equals ("double")) return Double.valueOf (text);
         if (type.equals ("float")) return Float.valueOf (text);
         if (type.equals ("short")) return Short.valueOf (text);
         if (type.equals ("byte")) return Byte.valueOf (text);
         // A char needs exactly one character of text. Any other length falls through to the
         // unknown-type error.
         if (type.equals ("char") && text.length () == 1) return text.charAt (0);
         if (type.equals ("enum")) return Enum.valueOf ((Class) loadClass (className, Enum.class), text);
         // Parsed as a long and then cast, so eight hex digits with high alpha such as "ffff0000"
         // are accepted. true keeps the alpha.
         if (type.equals ("color")) return new Color ((int) Long.parseLong (text, 16), true);
         if (type.equals ("file")) return new File (text);
         if (type.equals ("url")) return new URL (text);
         // Reached only by transform, stroke and unrecognized types.
         String[] parts = text.trim ().split (" ");
         if (type.equals ("transform") && parts.length == 6) {
            double[] m = new double[6];
            for (int i = 0; i < 6; i++)
               m[i] = Double.parseDouble (parts[i]);
            return new AffineTransform (m);
            }
         if (type.equals ("stroke") && parts.length >= 5) {
            // Parts after the fifth are dash lengths, so exactly five parts means no dash array.
            // The constructor takes the phase last, though it is written fifth.
            float[] dash = parts.length > 5 ? new float[parts.length - 5] : null;
            for (int i = 5; i < parts.length; i++)
               dash[i - 5] = Float.parseFloat (parts[i]);
            return new BasicStroke (Float.parseFloat (parts[0]), Integer.parseInt (parts[1]), Integer.parseInt (parts[2]),
               Float.parseFloat (parts[3]), dash, Float.parseFloat (parts[4]));
            }
         }
      catch (IllegalArgumentException e) {
         // NumberFormatException, an unknown enum constant and values BasicStroke rejects are all
         // IllegalArgumentException. Each is reported with the type and text.
         throw (IOException) new IOException ("Bad " + type + " value: " + text).initCause (e);
         }
      throw new IOException ("Unknown value type: " + type);
      }

   private static Class<?> loadClass (String name, Class<?> required) throws IOException {
      try {
         // Loaded without running static initializers, through this class's loader.
         Class<?> c = Class.forName (name, false, XMLUtils.class.getClassLoader ());
         // Object.class as required accepts any class, which the array case relies on.
         if (!required.isAssignableFrom (c) && !(required == Object.class))
            throw new IOException ("Unexpected class " + name);
         return c;
         }
      catch (ClassNotFoundException e) {
         throw (IOException) new IOException ("Unknown class " + name).initCause (e);
         }
      }

   private static Object newInstance (String name, Class<?> required, Class<?> fallback) throws IOException {
      try {
         // Only java.util names are instantiated by reflection; other names go straight to the
         // fallback.
         if (name.startsWith ("java.util.")) {
            try {
               return loadClass (name, required).newInstance ();
               }
            catch (ReflectiveOperationException e) {
               // no public no-argument constructor: use the general kind
               }
            }
         return fallback.newInstance ();
         }
      catch (ReflectiveOperationException e) {
         throw (IOException) new IOException ("Cannot create a " + name).initCause (e);
         }
      }

   /**
    * Reads a serialized object, accepting only classes of the JDK and of this program.
    */
   static Object deserialize (byte[] data) throws IOException {
      ObjectInputStream in = new ObjectInputStream (new ByteArrayInputStream (data)) {
         protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Strips leading brackets and the L of object arrays, so "[[Ljava.lang.String;" is
            // checked as "java.lang.String;". A primitive array such as "[I" leaves "I", one
            // character, which passes.
            String n = desc.getName ().replaceFirst ("^\\[+L?", "");
            // A class whose name does not start with java., javax. or com.t4l. is refused before
            // it is loaded.
            if (!(n.length () <= 1 || n.startsWith ("java.") || n.startsWith ("javax.") || n.startsWith ("com.t4l.")))
               throw new NotSerializableException ("Refused class " + desc.getName ());
            return super.resolveClass (desc);
            }
         };
      try {
         return in.readObject ();
         }
      catch (ClassNotFoundException e) {
         throw (IOException) new IOException (e.getMessage ()).initCause (e);
         }
      finally {
         // Closed whether reading succeeds or fails.
         in.close ();
         }
      }

   private static BufferedImage toBufferedImage (Image image) {
      if (image instanceof BufferedImage)
         return (BufferedImage) image;
      // ImageIcon waits until the image is loaded, so width and height are known. Sizes are kept
      // at least 1 because getWidth returns -1 while unknown and BufferedImage rejects sizes below
      // 1.
      image = new ImageIcon (image).getImage ();
      BufferedImage bi = new BufferedImage (Math.max (1, image.getWidth (null)), Math.max (1, image.getHeight (null)), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics ();
      g.drawImage (image, 0, 0, null);
      g.dispose ();
      return bi;
      }

   private static class ImageWriter extends ResourceWriter {
      final BufferedImage image;

      ImageWriter (BufferedImage image) {
         this.image = image;
         }

      public void outputResource (OutputStream out) throws IOException {
         // ImageIO.write returns false when no PNG writer is found, and that is reported as an
         // error.
         if (!ImageIO.write (image, "png", out))
            throw new IOException ("No PNG writer");
         }
      }

   private static class BytesWriter extends ResourceWriter {
      final byte[] data;

      BytesWriter (byte[] data) {
         this.data = data;
         }

      public void outputResource (OutputStream out) throws IOException {
         out.write (data);
         }
      }

   private static class SerializedWriter extends ResourceWriter {
      final Object object;

      SerializedWriter (Object object) {
         this.object = object;
         }

      public void outputResource (OutputStream out) throws IOException {
         ObjectOutputStream objectOut = new ObjectOutputStream (out);
         objectOut.writeObject (object);
         // Flushed but not closed, so out stays open for its owner.
         objectOut.flush ();
         }
      }
   }
