/*
 * Extends the base project record with a default flag, file extension, public web URL and a mime
 * type that can be set later; equality and hashing look only at the public URL.
 */
package com.t4l.online;

public class Project extends ProjectBase
{
	private final boolean isDefault;
	
	private final String extension;
	
	private final String publicURL;
	
	/**
	 * The only mutable field; it stays null until setMimeType is called and has no part in
	 * equality.
	 */
	private String mimeType;

	public Project(String id, String accountID, String title,
			String description, String previewUrl, String lastModifiedDate,
			String fileSize, Language lang, String webUrl, boolean isDefault, String extension)
	{
		super(id, accountID, title, description, previewUrl, lastModifiedDate, fileSize, lang);
		publicURL = webUrl;
		this.extension = extension;
		this.isDefault = isDefault;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public String getExtension()
	{
		return extension;
	}

	public String getPublicURL()
	{
		return publicURL;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimetype)
	{
		this.mimeType = mimetype;
	}

	
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof Project == false)
			return false;
		Project other = (Project) o;
		// Projects with different ids but the same public URL are equal, which matches hashCode
		// below.
		return this.getPublicURL().equals(other.getPublicURL());
	}

	public int hashCode()
	{
		return this.getPublicURL().hashCode();
	}
}
