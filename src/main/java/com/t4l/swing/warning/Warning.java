package com.t4l.swing.warning;

import com.t4l.i18n.LocalizedString;

/**
 * Something the user should be told once a job (such as opening a document) has finished, for
 * example that a sound an older version saved was removed.
 */
public class Warning
{
	private final LocalizedString text;
	private final LocalizedString collectiveText;
	/**
	 * All fields are final and set only here, so a Warning never changes after it is built.
	 */
	private final boolean canSubmit;

	/**
	 * @param text what happened in this one case
	 * @param collectiveText the text that stands for several warnings of this kind together
	 * @param canSubmit whether the user may send the session log to support about it
	 */
	public Warning(LocalizedString text, LocalizedString collectiveText, boolean canSubmit)
	{
		this.text = text;
		this.collectiveText = collectiveText;
		this.canSubmit = canSubmit;
	}

	public LocalizedString getText()
	{
		return text;
	}

	public LocalizedString getCollectiveText()
	{
		return collectiveText;
	}

	public boolean canSubmit()
	{
		return canSubmit;
	}
}
