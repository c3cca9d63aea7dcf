package com.t4l.tree;

import com.t4l.util.Nameable;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.ZipResourceManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A node of a document tree: children, a parent, an ID unique in its document, and keyed values.
 * <p>
 * Subclasses keep their state in values, so every node saves and opens the same way: an XML
 * element naming its class and ID, holding its values and its children (images and sound data go
 * into the zip as resources). A subclass needs a no-argument constructor (of any access) to be
 * read back. Transient values are neither saved nor reported as changes.
 */
public class DocumentNode implements DocumentNodeInterface, XMLSerializable, XMLSaxSerializable, Cloneable, Nameable {
	/** The property name of the change events sent when a child is added or removed. */
	public static final String CHILDREN_PROPERTY = "children";
	static final String NAME_KEY = "name";
	static final String LOCKED_KEY = "locked";
	static final String NODE_ELEMENT = "node";
	static final String VALUE_ELEMENT = "value";

	/**
	 * IDs are counted for all documents of the program together, starting at 1.
	 */
	private static final AtomicLong nextID = new AtomicLong(1);

	private DocumentNode parent;
	private ArrayList<DocumentNode> children = new ArrayList<DocumentNode>();
	private LinkedHashMap<Object, Object> values = new LinkedHashMap<Object, Object>();
	private HashMap<String, Object> transientValues = new HashMap<String, Object>();
	private long id = nextID.getAndIncrement();
	/** Kept by the root of a tree only. */
	private DomDocument document;
	private TreeNodeView treeNodeView;

	public long getID() {
		return id;
	}

	/**
	 * Takes the given ID if no other node of this document has it.
	 * 
	 * @return false if the ID is taken (or not positive), leaving the ID unchanged.
	 */
	public boolean requestID(long newID) {
		// Zero and negative IDs are refused.
		if (newID <= 0)
			return false;
		DomDocument doc = getDocument();
		// Locking the document makes the check and the change one step for other callers of
		// requestID.
		synchronized (doc) {
			if (!doc.isFree(newID, this))
				return false;
			// The index is changed before the ID, since changeID needs the old one to find the
			// entry.
			doc.changeID(this, id, newID);
			assignID(newID);
		}
		return true;
	}

	void assignID(long newID) {
		id = newID;
		// nextID is raised to newID + 1 unless it is already higher: with nextID 5 and newID 9 it
		// becomes 10, with nextID 12 it stays 12. The loop repeats only when another thread
		// changed nextID in between.
		while (true) {
			long n = nextID.get();
			if (n > newID || nextID.compareAndSet(n, newID + 1))
				break;
		}
	}

	/**
	 * The document of the tree this node belongs to. A node without a parent is the root of its
	 * own document.
	 */
	public DomDocument getDocument() {
		DocumentNode root = getRootNode();
		// Locking the root means two threads asking at once get the same document.
		synchronized (root) {
			if (root.document == null)
				root.document = new DomDocument(root);
			return root.document;
		}
	}

	private DocumentNode getRootNode() {
		DocumentNode n = this;
		while (n.parent != null)
			n = n.parent;
		return n;
	}

	private void fireChange(String property, Object oldValue, Object newValue) {
		// Uses the field, not getDocument: a tree whose document was never asked for sends no
		// events and gets no document made for it.
		DomDocument doc = getRootNode().document;
		if (doc != null)
			doc.fireChange(this, property, oldValue, newValue);
	}

	// ---- tree ----

	public DocumentNode getParent() {
		return parent;
	}

	public int getChildCount() {
		return children.size();
	}

	public DocumentNode getChildAt(int index) {
		return children.get(index);
	}

	public DocumentNode[] getChildArray() {
		return children.toArray(new DocumentNode[children.size()]);
	}

	/**
	 * @return the index of that child, or -1 if it is not a child of this node.
	 */
	public int getIndex(Object child) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == child)
				return i;
		}
		return -1;
	}

	public void add(DocumentNode child) {
		add(child, children.size());
	}

	/**
	 * Adds the child at that index, taking it from its former parent (or document) first.
	 */
	public void add(DocumentNode child, int index) {
		// Checked before anything moves, so a refused child leaves both trees as they were.
		if (child == this || child.isAncestorOf(this))
			throw new IllegalArgumentException("A node cannot contain itself.");
		if (child.parent != null)
			child.parent.remove(child);
		// Only a root keeps a document, so a former root loses its own (and that document's
		// listeners) here.
		child.document = null;
		// The index is clamped: -5 inserts first, and an index past the end appends.
		children.add(Math.max(0, Math.min(index, children.size())), child);
		child.parent = this;
		// The subtree is indexed after it is linked. A node whose ID is already taken in this
		// document is given a new ID here.
		DomDocument doc = getRootNode().document;
		if (doc != null)
			doc.register(child);
		fireChange(CHILDREN_PROPERTY, null, child);
	}

	public void remove(DocumentNode child) {
		int i = getIndex(child);
		if (i == -1)
			return;
		children.remove(i);
		// The removed child becomes the root of its own tree; its document is made only when asked
		// for.
		child.parent = null;
		DomDocument doc = getRootNode().document;
		if (doc != null)
			doc.unregister(child);
		fireChange(CHILDREN_PROPERTY, child, null);
	}

	public void removeAll() {
		// Back to front, so the indexes still to come stay valid as children go.
		for (int i = children.size() - 1; i >= 0; i--)
			remove(children.get(i));
	}

	/**
	 * Whether this node takes that node as a child. The base node takes any node.
	 */
	public boolean isAcceptableChild(DocumentNode child) {
		return true;
	}

	/** True if this node is a parent, grandparent... of the node (not the node itself). */
	public boolean isAncestorOf(DocumentNode node) {
		return node != null && node.isDescendantOf(this);
	}

	/** True if the node is a parent, grandparent... of this node (not this node itself). */
	public boolean isDescendantOf(DocumentNode node) {
		for (DocumentNode n = parent; n != null; n = n.parent) {
			if (n == node)
				return true;
		}
		return false;
	}

	/** True if a parent, grandparent... of this node (not this node itself) is of that type. */
	public boolean isDescendantOf(Class<?> type) {
		return getAncestor(type) != null;
	}

	/**
	 * @return the nearest parent, grandparent... of that type, or null.
	 */
	public <T> T getAncestor(Class<T> type) {
		for (DocumentNode n = parent; n != null; n = n.parent) {
			if (type.isInstance(n))
				return type.cast(n);
		}
		return null;
	}

	public void accept(Visitor visitor) {
		if (visitor.visit(this)) {
			// Goes over a copy of the children, so the visitor may add or remove children.
			for (DocumentNode child : getChildArray())
				child.accept(visitor);
		}
	}

	/** Updates names shown in the current language; the base node passes it to its children. */
	public void updateLocale(Locale locale) {
		for (DocumentNode child : getChildArray())
			child.updateLocale(locale);
	}

	// ---- values ----

	public Object getValue(Object key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	/**
	 * Sets a saved value; null removes it. A change is sent to the document's listeners.
	 */
	public void setValue(Object key, Object value) {
		Object old;
		synchronized (values) {
			// put and remove both return the previous value, or null if there was none.
			old = value == null ? values.remove(key) : values.put(key, value);
		}
		// No event when the value stays the same or an equal one replaces it. The event's property
		// name is the key as a string.
		if (old != value && (old == null || !old.equals(value)))
			fireChange(String.valueOf(key), old, value);
	}

	/** The keys of the saved values this node holds, in the order they were first set. */
	public Object[] getValueKeys() {
		synchronized (values) {
			return values.keySet().toArray();
		}
	}

	public Object getTransientValue(String key) {
		synchronized (transientValues) {
			return transientValues.get(key);
		}
	}

	/** Sets a value that is neither saved nor reported; null removes it. */
	public void setTransientValue(String key, Object value) {
		synchronized (transientValues) {
			if (value == null)
				transientValues.remove(key);
			else
				transientValues.put(key, value);
		}
	}

	public String getName() {
		Object name = getValue(NAME_KEY);
		return name == null ? null : name.toString();
	}

	public void setName(String name) {
		setValue(NAME_KEY, name);
	}

	public boolean isLocked() {
		return Boolean.TRUE.equals(getValue(LOCKED_KEY));
	}

	public void setLocked(boolean locked) {
		// Unlocking removes the key, so an unlocked node saves no locked value.
		setValue(LOCKED_KEY, locked ? Boolean.TRUE : null);
	}

	/**
	 * A picture of this node that fits the size, for a document's embedded previews; null when the
	 * node has none (as the base node has). MetaInfo takes the pictures of the highest nodes that
	 * give one (the canvases).
	 */
	public BufferedImage createPreviewImage(Dimension size) {
		return null;
	}

	/**
	 * Gives this node the values and children of the saved node (read back from the document's
	 * file), so everything that refers to this node sees the saved state.
	 */
	public void revertTo(DocumentNode saved) {
		Object[] keys;
		synchronized (values) {
			keys = values.keySet().toArray();
		}
		// Keys the saved node lacks are dropped first. Keys both have keep their place in the
		// order; new keys go at the end.
		for (Object key : keys) {
			if (saved.getValue(key) == null)
				setValue(key, null);
		}
		Map.Entry<?, ?>[] entries;
		synchronized (saved.values) {
			entries = saved.values.entrySet().toArray(new Map.Entry<?, ?>[0]);
		}
		for (Map.Entry<?, ?> e : entries)
			setValue(e.getKey(), e.getValue());
		// add takes each child away from the saved node, so the saved node is left without
		// children.
		removeAll();
		for (DocumentNode child : saved.getChildArray())
			add(child);
	}

	/**
	 * A deep copy of this node and its children, with the same IDs and values (arrays,
	 * collections and nodes held as values are copied). The copy has no parent.
	 */
	public DocumentNode cloneNode() {
		DocumentNode copy;
		try {
			copy = (DocumentNode) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		// The copy keeps no link to the original's tree, document or Swing view.
		copy.parent = null;
		copy.document = null;
		copy.treeNodeView = null;
		synchronized (values) {
			copy.values = new LinkedHashMap<Object, Object>();
			for (Map.Entry<Object, Object> e : values.entrySet())
				copy.values.put(e.getKey(), copyValue(e.getValue()));
		}
		synchronized (transientValues) {
			// Transient values are copied one level only; the objects are shared.
			copy.transientValues = new HashMap<String, Object>(transientValues);
		}
		copy.children = new ArrayList<DocumentNode>();
		for (DocumentNode child : getChildArray()) {
			DocumentNode c = child.cloneNode();
			// Linked directly rather than through add, so no IDs are checked and no events are
			// sent while the copy is built.
			c.parent = copy;
			copy.children.add(c);
		}
		return copy;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copyValue(Object v) {
		if (v instanceof DocumentNode)
			return ((DocumentNode) v).cloneNode();
		if (v != null && v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object a = Array.newInstance(v.getClass().getComponentType(), n);
			// Only one level of an array is copied; its elements are shared.
			System.arraycopy(v, 0, a, 0, n);
			return a;
		}
		try {
			if (v instanceof Collection) {
				// A collection or map is copied only when its class has an accessible no-argument
				// constructor; the elements are shared either way.
				Collection c = (Collection) v.getClass().newInstance();
				c.addAll((Collection) v);
				return c;
			}
			if (v instanceof Map) {
				Map m = (Map) v.getClass().newInstance();
				m.putAll((Map) v);
				return m;
			}
		} catch (ReflectiveOperationException e) {
			// a collection without a public no-argument constructor is shared
		}
		return v;
	}

	// ---- XML ----

	public void writeXML(ContentHandler out, ZipResourceManager resources) throws IOException, SAXException {
		// fromXML reads back the class and id attributes written here.
		XMLUtils.startElement(out, NODE_ELEMENT, "class", getClass().getName(), "id", Long.toString(id));
		Map.Entry<?, ?>[] entries;
		synchronized (values) {
			// The values are copied under the lock and written outside it, so slow output does not
			// hold the lock.
			entries = values.entrySet().toArray(new Map.Entry<?, ?>[0]);
		}
		for (Map.Entry<?, ?> e : entries)
			XMLUtils.writeValue(out, VALUE_ELEMENT, e.getKey(), e.getValue(), resources);
		for (DocumentNode child : getChildArray())
			child.writeXML(out, resources);
		XMLUtils.endElement(out, NODE_ELEMENT);
	}

	public Element writeXML(org.w3c.dom.Document dom, ZipResourceManager resources) throws IOException {
		return XMLUtils.toDOM(this, dom, resources);
	}

	/**
	 * Rebuilds a node written by writeXML: an instance of the class it names, with its ID, values
	 * and children.
	 */
	public static DocumentNode fromXML(Element element, XMLZipReader reader) throws IOException {
		if (!NODE_ELEMENT.equals(element.getTagName()))
			throw new IOException("Unexpected element: " + element.getTagName());
		// The constructor takes a fresh ID, and the saved one replaces it below.
		DocumentNode node = newInstance(element.getAttribute("class"));
		try {
			// assignID, not requestID: the node has no document yet, but nextID is still raised
			// above the saved ID.
			node.assignID(Long.parseLong(element.getAttribute("id")));
		} catch (NumberFormatException e) {
			throw new IOException("Bad node ID: " + element.getAttribute("id"));
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (VALUE_ELEMENT.equals(e.getTagName()))
				node.values.put(XMLUtils.readKey(e), XMLUtils.readValue(e, reader));
			else
				node.add(fromXML(e, reader));
		}
		return node;
	}

	private static DocumentNode newInstance(String className) throws IOException {
		try {
			// The class is not initialized until an instance is made.
			Class<?> c = Class.forName(className, false, DocumentNode.class.getClassLoader());
			if (!DocumentNode.class.isAssignableFrom(c))
				throw new IOException("Not a document node: " + className);
			Constructor<?> constructor = c.getDeclaredConstructor();
			// Lets a private or package constructor serve.
			constructor.setAccessible(true);
			return (DocumentNode) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			IOException io = new IOException("Cannot create a " + className);
			io.initCause(e);
			throw io;
		}
	}

	// ---- Swing tree ----

	/**
	 * This node as a node of a Swing tree model; always the same object for this node.
	 */
	public synchronized TreeNodeView getTreeNodeView() {
		// One view for each node, so a JTree finds the same object each time.
		if (treeNodeView == null)
			treeNodeView = new TreeNodeView();
		return treeNodeView;
	}

	/**
	 * Shows a DocumentNode in a JTree: its children are the views of the node's children, and
	 * changes made through the tree are made to the nodes.
	 */
	public class TreeNodeView extends SurveyableNode {
		public DocumentNode getDocumentNode() {
			return DocumentNode.this;
		}

		public TreeNode getChildAt(int index) {
			return DocumentNode.this.getChildAt(index).getTreeNodeView();
		}

		public int getChildCount() {
			return DocumentNode.this.getChildCount();
		}

		public TreeNode getParent() {
			return parent == null ? null : parent.getTreeNodeView();
		}

		public void insert(MutableTreeNode child, int index) {
			// Only views of DocumentNodes can be inserted; anything else fails the cast.
			add(((TreeNodeView) child).getDocumentNode(), index);
		}

		public void remove(int index) {
			DocumentNode.this.remove(DocumentNode.this.getChildAt(index));
		}

		public void setUserObject(Object object) {
			// The tree's edited text becomes the name; null removes the name.
			setName(object == null ? null : object.toString());
		}

		public void removeFromParent() {
			if (parent != null)
				parent.remove(DocumentNode.this);
		}

		public void setParent(MutableTreeNode newParent) {
			if (newParent == null)
				removeFromParent();
			else
				newParent.insert(this, newParent.getChildCount());
		}

		public String toString() {
			String name = getName();
			return name == null ? "" : name;
		}
	}
}
