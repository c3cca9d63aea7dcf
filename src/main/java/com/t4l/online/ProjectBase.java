package com.t4l.online;

/**
 * What the online portal lists about a project. Dates are seconds since 1970 and sizes bytes, as
 * text.
 */
public class ProjectBase
{
	/**
	 * Fields are stored as given, unchecked and unparsed, so whoever reads a date or size must
	 * convert the text.
	 */
	private final String id;
	private final String accountID;
	private final String title;
	private final String description;
	private final String previewURL;
	/**
	 * Seconds since 1970 as text, null when the portal's answer lacks it.
	 */
	private final String lastModifiedDate;
	/**
	 * Bytes as text, such as "2048".
	 */
	private final String fileSize;
	private final Language language;

	public ProjectBase(String id, String accountID, String title, String description, String previewURL,
			String lastModifiedDate, String fileSize, Language language)
	{
		this.id = id;
		this.accountID = accountID;
		this.title = title;
		this.description = description;
		this.previewURL = previewURL;
		this.lastModifiedDate = lastModifiedDate;
		this.fileSize = fileSize;
		this.language = language;
	}

	public String getID()
	{
		return id;
	}

	public String getAccountID()
	{
		return accountID;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	/** The address of the project's preview image, or null when it has none. */
	public String getPreviewURL()
	{
		return previewURL;
	}

	public String getDateLastModified()
	{
		return lastModifiedDate;
	}

	public String getFileSize()
	{
		return fileSize;
	}

	public Language getLanguage()
	{
		return language;
	}
}
