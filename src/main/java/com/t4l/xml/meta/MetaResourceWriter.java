package com.t4l.xml.meta;

import com.t4l.doc.MetaInfo;
import com.t4l.io.ResourceWriter;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.ZipResourceManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes an XML entry of a document's zip; this class writes meta.xml from a MetaInfo, its
 * subclasses write the document itself. Resources the XML names are added to the same zip.
 */
public class MetaResourceWriter extends ResourceWriter {
	private final MetaInfo metaInfo;
	protected final ZipResourceManager resources;

	public MetaResourceWriter(MetaInfo metaInfo, ZipResourceManager resources) {
		this.metaInfo = metaInfo;
		this.resources = resources;
	}

	/** Each entry is written once, so it is not compared with others. */
	public boolean isComparable() {
		return false;
	}

	public void outputResource(OutputStream out) throws IOException {
		TransformerHandler h = XMLUtils.createWriter(out);
		try {
			h.startDocument();
			writeXML(h);
			h.endDocument();
		} catch (SAXException e) {
			// SAX errors are rethrown as an IOException carrying the original as its cause,
			// because outputResource throws only IOException.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Subclasses override this to write the document. The resource manager is passed so the XML
	 * can add the files it names to the same zip.
	 */
	protected void writeXML(ContentHandler out) throws IOException, SAXException {
		metaInfo.writeXML(out, resources);
	}
}
