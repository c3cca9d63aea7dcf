package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

/**
 * Transfers a Java object within this program, and, when the object is serializable and asked
 * for, to another Java program too.
 */
public class JavaObjectTransferable implements Transferable {
	/** An object handed over within this program. */
	static final DataFlavor LOCAL_FLAVOR = flavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "java object");

	/** An object handed over as its serialized form. */
	static final DataFlavor SERIALIZED_FLAVOR = new DataFlavor(Serializable.class, "serialized object");

	private final Object object;
	private final DataFlavor[] flavors;

	public JavaObjectTransferable(Object object) {
		this(object, false);
	}

	/**
	 * @param serialized whether the object is also offered serialized; ignored when it is not
	 *            serializable
	 */
	JavaObjectTransferable(Object object, boolean serialized) {
		this.object = object;
		// Only a serializable object gets the serialized flavor, even when one is asked for.
		flavors = serialized && object instanceof Serializable ? new DataFlavor[] { LOCAL_FLAVOR, SERIALIZED_FLAVOR }
				: new DataFlavor[] { LOCAL_FLAVOR };
	}

	static DataFlavor flavor(String mimeType, String name) {
		try {
			// The class named in the MIME type is resolved through this class's loader, so classes
			// of this program can be named.
			return new DataFlavor(mimeType, name, JavaObjectTransferable.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// These flavors are built as classes load, so a class that cannot be found stops that
			// class from loading.
			throw new IllegalStateException(e);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor))
				return true;
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// The object itself is handed over, not a copy, so a paste within this program shares it
		// with the copier.
		return object;
	}
}
