package com.t4l.online;

import java.util.Locale;

/**
 * The language a project on the online portal is written in, by its ISO 639 code ("en", "es").
 */
public class Language
{
	private final String code;

	public Language(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	/** The language's name in the current locale, such as "Spanish". */
	public String toString()
	{
		return new Locale(code).getDisplayLanguage();
	}

	public boolean equals(Object o)
	{
		// Languages are equal by code alone, matching hashCode; one built with a null code throws
		// in both.
		return o instanceof Language && ((Language) o).code.equals(code);
	}

	public int hashCode()
	{
		return code.hashCode();
	}
}
