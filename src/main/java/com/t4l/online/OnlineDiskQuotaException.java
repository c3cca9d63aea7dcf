/*
 * Signals an exceeded online disk quota as a non-reportable exception whose plain and localized
 * messages both come from the same localized string lookup.
 */
package com.t4l.online;

import com.t4l.NonReportableException;
import com.t4l.util.Strings;

public class OnlineDiskQuotaException extends NonReportableException
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String getMessage()
	{
		return Strings.Get("K12Share.DiskQuotaExceeded");
	}
	
	@Override
	public String getLocalizedMessage()
	{
		return Strings.Get("K12Share.DiskQuotaExceeded");
	}
}
