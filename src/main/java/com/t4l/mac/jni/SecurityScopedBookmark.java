package com.t4l.mac.jni;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.Sandbox;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * A Mac security scoped bookmark. Note that sandboxing requires that
 * bookmarks be 'accessed' before being used by TinkerPlots. When things are
 * done with a bookmark, it may be 'released', so security related resources
 * are no longer tied up. Creating, accessing and releasing a bookmark is done
 * via native methods implemented in the native library
 * SecurityScopedBookmark.
 */

public class SecurityScopedBookmark implements Serializable
{
	private static final long				serialVersionUID		= 1L;

	/** File path and bookmark (never to be confused with each other!). */
	private String							filePath;
	private byte[]							bookmark;

	/** Whether the native library could be loaded. */
	private static transient boolean		libraryAvailable		= true;

	/** A handy collection of all open bookmarks. */
	private static transient HashSet<SecurityScopedBookmark>	allOpenBookmarks		= new HashSet<SecurityScopedBookmark>();

	/**
	 * The native library is loaded only on a Mac; elsewhere libraryAvailable stays true, so the
	 * first native call off a Mac fails with an UnsatisfiedLinkError.
	 */
	static
	{
		// if on mac, load the native library
		if (OSTricks.usingMac)
		{
			try
			{
				System.loadLibrary("SecurityScopedBookmark");
			}
			catch (Throwable t)
			{
				// Once false, both constructors return early and leave bookmark null, so access()
				// returns null for every bookmark made after this.
				libraryAvailable = false;
				report(t);
			}
		}
	}

	// =========================================================================
	/**
	 * Private constructor, only to be used by the factory method getBookmark().
	 * 
	 * @param fullFileName
	 */
	private SecurityScopedBookmark(String fullFileName)
	{
		if (libraryAvailable == false)
		{
			report("libSecurityScopedBookmark not available, could not create bookmark");
			return;
		}
		else if (fullFileName != null && new File(fullFileName).exists())
		{
			// filePath is set only when the file exists, so a bookmark built for a missing file
			// has neither field set and hashes to 0.
			bookmark = createBookmark(fullFileName);
			filePath = fullFileName;
		}
		else
		{
			report("Cannot create bookmark, given resource doesn't exist: \n" + fullFileName);
		}

		if(Debugger.Mask.LOG_SSB.isActive())
		{
			System.out.println("SSB: created bookmark by resource name: " + filePath + ", " + this.hashCode());
		}
	}

	/**
	 * Ctor, which wraps the byte string and does NOT access the bookmark itself
	 * (i.e. that byteArrayString is not involved in file access).
	 * 
	 * @param byteArrayString
	 */
	public SecurityScopedBookmark(String byteArrayString, boolean dummy)
	{
		String byteStrings[];

		if (libraryAvailable == false)
		{
			report("libSecurityScopedBookmark not available, could not create bookmark");
			return;
		}
		else if (byteArrayString != null)
		{
			// Byte arrays must be separated by commas
			byteArrayString = byteArrayString.replace("[", "");
			byteArrayString = byteArrayString.replace("]", "");
			// The split matches the format of Arrays.toString, so "[1, -2, 3]" parses to {1, -2,
			// 3}; a single-element array is dropped by the length check below.
			byteStrings = byteArrayString.split(", ");

			if (byteStrings.length > 1)
			{
				bookmark = new byte[byteStrings.length];
				for (int i = 0; i < byteStrings.length; i++)
				{
					// A token outside -128..127 or not a number throws NumberFormatException out
					// of the constructor, unlike the lookup in getOpenBookmarkForByteArrayString,
					// which catches it.
					bookmark[i] = Byte.parseByte(byteStrings[i]);
				}
			}
		}
		// filePath is always null here; it is set only when access() succeeds.
		if(Debugger.Mask.LOG_SSB.isActive())
		{
			System.out.println("SSB: created bookmark by byte string: " + filePath + ", " + this.hashCode());
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// Static lookup, never to be confused with the ctor which
	// also takes a String argument (so we keep it separate and clean).
	// /////////////////////////////////////////////////////////////////////////////////////
	public static SecurityScopedBookmark getBookmark(String filePath)
	{
		SecurityScopedBookmark ssb;

		if (Debugger.Mask.LOG_SSB.isActive())
		{
			System.out.println("SSB: in getBookmark for: " + filePath);
		}
		
		// First check the open bookmarks.
		for (Iterator<SecurityScopedBookmark> openBookmarkIterator = allOpenBookmarks.iterator(); openBookmarkIterator.hasNext();)
		{
			ssb = (SecurityScopedBookmark) openBookmarkIterator.next();
			// Throws NullPointerException when filePath is null. Only open bookmarks are reused; a
			// closed one is recreated natively on every call.
			if (filePath.equals(ssb.filePath))
			{
				return ssb;
			}
		}

		// Not found, so create one to be accessed later
		return new SecurityScopedBookmark(filePath);
	}

	/**
	 * When sandboxed, return the bookmark byte array turned into a string;
	 * otherwise return the file path itself.
	 * @param filePath
	 * @return
	 */
	public static String getBookmarkString(String filePath)
	{
		String bookmarkString = filePath;
		SecurityScopedBookmark bookmark;

		if (Sandbox.isActive())
		{
			bookmark = getBookmark(bookmarkString);
			// The result is the Arrays.toString form, for example "[12, -3, 7]", which is what
			// resolveBookmarkString and the byte-string constructor parse back.
			bookmarkString = bookmark.getSSBookmark();
		}
		return bookmarkString;
	}

	/**
	 * Return a file's full path given an encoded bookmark as a string.
	 * @param bookmarkString
	 * @return
	 */
	public static String resolveBookmarkString(String bookmarkString)
	{
		SecurityScopedBookmark bookmark;

		// Outside the sandbox the string is taken to be a plain path and is returned unchanged.
		if (bookmarkString != null && Sandbox.isActive())
		{
			// Is this one already open?
			bookmark = getOpenBookmarkForByteArrayString(bookmarkString);
			// Matching is by byte contents.
			if (bookmark != null)
			{
				bookmarkString = bookmark.filePath;
				if(Debugger.Mask.LOG_SSB.isActive())
				{
					System.out.println("SSB: bookmark already resolved: " + bookmarkString);
				}
			}
			else
			{
				// Wrap the byte string in a bookmark
				bookmark = new SecurityScopedBookmark(bookmarkString, true);

				// Now actually *access* the resource
				bookmarkString = bookmark.access();
				if(Debugger.Mask.LOG_SSB.isActive())
				{
					System.out.println("SSB: accessed bookmark: " + bookmarkString);
				}
				if(bookmarkString == null)
				{
					System.err.println("SSB couldn't be resolved!");
				}
			}
		}

		return bookmarkString;
	}

	/*
	 * From a SSBookmark, 'access' the actual resource. If access takes place,
	 * this bookmark gets added to the open bookmarks.
	 */
	public String access()
	{
		SecurityScopedBookmark existingSSB;
		Iterator<?> openBookmarkIterator;
		SecurityScopedBookmark ssb;

		if (bookmark != null)
		{
			if (Debugger.Mask.LOG_SSB.isActive())
			{
				System.out.println("SSB: in access for: " + this.hashCode());
				// List all open bookmarks
				for (openBookmarkIterator = allOpenBookmarks.iterator(); openBookmarkIterator.hasNext();)
				{
					ssb = (SecurityScopedBookmark) openBookmarkIterator.next();
					System.out.println("SSB: open bookmark: " + ssb.filePath + ", " + ssb.getHash(ssb.bookmark) + ", " + ssb.hashCode());
				}
			}
			// First see if this bookmark is already accessed.
			existingSSB = null;
			// Identity here is the byte contents, so an already-open
			// bookmark with the same bytes is reused without a second native access.
			for (openBookmarkIterator = allOpenBookmarks.iterator(); openBookmarkIterator.hasNext() && existingSSB == null;)
			{
				ssb = (SecurityScopedBookmark) openBookmarkIterator.next();
				if (Arrays.equals(ssb.bookmark, this.bookmark))
				{
					existingSSB = ssb;
				}
			}

			try
			{
				if (existingSSB == null)
				{
					// Now actually *access* the resource
					String fullFileName = accessBookmark(bookmark);

					if (fullFileName != null)
					{
						// Add this bookmark to the open bookmark collection
						allOpenBookmarks.add(this);
						if (Debugger.Mask.LOG_SSB.isActive())
						{
							System.out.println("SSB: resolved and added bookmark: " + fullFileName + ", " + this.hashCode() + ", open bookmarks:");
							// List all open bookmarks
							for (openBookmarkIterator = allOpenBookmarks.iterator(); openBookmarkIterator.hasNext();)
							{
								ssb = (SecurityScopedBookmark) openBookmarkIterator.next();
								System.out.println(" " + ssb.filePath + ", " + ssb.getHash(ssb.bookmark) + ", " + ssb.hashCode());
							}
						}
						// Set the full file path on the Bookmark.
						filePath = fullFileName;
						return filePath;
					}
					else
					{
						if (Debugger.Mask.LOG_SSB.isActive())
						{
							System.out.println("SSB: this bookmark could not be accessed (at the native level): " + this.hashCode());
						}
					}
				}
				else
				{
					if (Debugger.Mask.LOG_SSB.isActive())
					{
						System.out.println("SSB: already accessed this bookmark: " + existingSSB.filePath + ", " + this.hashCode());
					}
					
					// This object is not added to allOpenBookmarks; only the first accessor is
					// registered and later released.
					filePath = existingSSB.filePath;
					return filePath;
				}
			}
			catch (Throwable t)
			{
				// remove(this) drops whichever open entry shares this object's bytes, since
				// equality and hashing follow the byte contents.
				if(existingSSB != null)
				{
					// Throw out the open bookmark
					allOpenBookmarks.remove(this);
				}
				report(t);
			}
		}
		return null;
	}

	/*
	 * Release resources tied to this bookmark and take out of the open
	 * bookmarks.
	 */
	public void release()
	{
		// Calls the native release even if this bookmark was never accessed or has a null array.
		releaseBookmark(bookmark);
		allOpenBookmarks.remove(this);
	}

	@Override
	public String toString()
	{
		return this.filePath + " " + (bookmark != null ? getHash(bookmark) : "");
	}

	public String getSSBookmark()
	{
		return Arrays.toString(bookmark);
	}

	/**
	 * Has this been successfully created?
	 * @return
	 */
	public boolean isCreated()
	{
		// Both constructors can leave bookmark null, which this check treats as not created.
		return bookmark != null && bookmark.length > 0;
	}

	/*
	 * Release the resources tied to all open bookmarks and clear the open
	 * bookmarks.
	 */
	public static void releaseAll()
	{
		SecurityScopedBookmark bookmark;
		
		// Iterate over all open bookmarks and release all resources
		for (Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator(); iterator.hasNext();)
		{
			bookmark = (SecurityScopedBookmark) iterator.next();
			if (Debugger.Mask.LOG_SSB.isActive())
			{
				System.out.println("SSB: releasing bookmark for: " + bookmark.toString());
			}
			// Release whatever is open with this bookmark
			bookmark.releaseBookmark(bookmark.bookmark);
			// Removal goes through the iterator so the set can be changed while it is being
			// walked.
			iterator.remove();		
		}
	}


	/**
	 * Release the bookmark for a specific file.
	 * @param fileName
	 */
	public static void releaseBookmarkForFile(String fileName)
	{
		if(fileName == null)
		{
			return;
		}
		SecurityScopedBookmark bookmark;
		
		// Iterate over all open bookmarks to find the one to release
		for (Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator(); iterator.hasNext();)
		{
			bookmark = (SecurityScopedBookmark) iterator.next();
			// Keeps iterating after a match, so every open entry with this path is released.
			if(Objects.equals(bookmark.filePath, fileName))
			{
				if (Debugger.Mask.LOG_SSB.isActive())
				{
					System.out.println("SSB: releasing bookmark for file: " + fileName);
				}
				// Release whatever is open with this bookmark
				bookmark.releaseBookmark(bookmark.bookmark);
				iterator.remove();
			}
		}
	}

	/**
	 * Release the open bookmark matching an encoded byte array string.
	 * @param byteArrayString
	 */
	public static void releaseBookmarkForByteArrayString(String byteArrayString)
	{
		// Is this one already open?
		SecurityScopedBookmark bookmark = getOpenBookmarkForByteArrayString(byteArrayString);
		if (bookmark != null)
		{
			if (Debugger.Mask.LOG_SSB.isActive())
			{
				System.out.println("SSB: releasing bookmark for byte array: " + bookmark.hashCode());
			}
			bookmark.release();
		}
	}

	private static SecurityScopedBookmark getOpenBookmarkForByteArrayString(String byteArrayString)
	{
		if(byteArrayString == null)
		{
			return null;
		}
		else
		{
			byte[] bookmark = null;
			
			// Byte arrays must be separated by commas
			try
			{
				byteArrayString = byteArrayString.replace("[", "");
				byteArrayString = byteArrayString.replace("]", "");
				String[] byteStrings = byteArrayString.split(", ");
				if (byteStrings.length > 1)
				{
					bookmark = new byte[byteStrings.length];
					for (int i = 0; i < byteStrings.length; i++)
					{
						bookmark[i] = Byte.parseByte(byteStrings[i]);
					}
				}
			}
			catch(Throwable t)
			{
				if(Debugger.Mask.LOG_SSB.isActive())
				{
					ErrorManager.println(t);
				}
			}
			
			if(bookmark == null)
			{
				return null;
			}
			else
			{
				// Iterate over all open bookmarks to find the one specified by the array
				for (Iterator<SecurityScopedBookmark> iterator = allOpenBookmarks.iterator(); iterator.hasNext();)
				{
					SecurityScopedBookmark bmk = (SecurityScopedBookmark) iterator.next();
					// Compares the byte contents.
					if(Arrays.equals(bmk.bookmark, bookmark))
					{
						return bmk;
					}
				}
			}
		}
		return null;
	}
	
	/*
	 * Native method, create a bookmark for the given file and return it as a
	 * byte array.
	 */
	private native byte[] createBookmark(String fullFileName);

	/*
	 * Native method, return the full path of an opened resource given its bookmark.
	 */
	private native String accessBookmark(byte[] bookmark);

	/*
	 * Native method, corresponding to release.
	 */
	private native void releaseBookmark(byte[] bookmark);

	private static void report(Object obj)
	{
		if (obj instanceof Throwable)
		{
			Class<?> errorManagerClass;
			Method m;
			
			try
			{
				// Just to match up with error manager, which may not exist.
				errorManagerClass = Class.forName("com.t4l.error.ErrorManager");
				m = errorManagerClass.getDeclaredMethod("println", new Class[] {Throwable.class});
				m.invoke(null, obj);
			}
			catch (Throwable tt)
			{
				System.err.println("ErrorManager class not found, reporting to System.err");
				((Throwable)obj).printStackTrace();
			}
		}
		else
		{
			System.err.println(obj);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		SecurityScopedBookmark other;

		if (!(obj instanceof SecurityScopedBookmark))
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}
		other = (SecurityScopedBookmark) obj;

		// Objects.equals on arrays compares references, so two instances with equal bytes but
		// separate arrays are unequal unless filePath and the same array instance match.
		return Objects.equals(this.filePath, other.filePath) && Objects.equals(this.bookmark, other.bookmark);
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		
		// The hash comes from the bytes when present, else from the path; it changes when access()
		// sets filePath only if bookmark is null.
		if(bookmark != null)
		{
			hash = getHash(bookmark);
		}
		else if(filePath != null)
		{
			hash = filePath.hashCode(); 
		}
		
		return hash;
	}

	// /////////////////////////////////////////////////////////////////
	// Used to set the hash code in a variety of situations.
	// /////////////////////////////////////////////////////////////////
	private static int getHash(byte[] byteArray)
	{
		int hash = 0;

		// Each byte is weighted by its index, so byte 0 never counts: {5, 2, 3} gives 0*5 + 1*2 +
		// 2*3 = 8.
		for (int i = 0; i < byteArray.length; i++)
		{
			hash = hash + i * byteArray[i];
		}
		return hash;
	}

}
