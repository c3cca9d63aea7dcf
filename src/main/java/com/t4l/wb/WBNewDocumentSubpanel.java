/*
 * Configures the shared new-document panel for WebBlender: four page-shape buttons, their
 * localization keys, a default size of 1024 by 768, no custom-size option and no pages component.
 */
package com.t4l.wb;

import com.t4l.swing.NewDocumentSubpanel;

import javax.swing.JComponent;

public class WBNewDocumentSubpanel extends NewDocumentSubpanel
{
	protected WBNewDocumentSubpanel() {}
	
	@Override
	protected JComponent[] getPageButtons() { return new JComponent[]{landscapeButton,portraitButton,widescreenButton,widescreenPortraitButton}; }

	@Override
	protected int getDefaultDocumentWidth() { return 1024; }

	@Override
	protected int getDefaultDocumentHeight() { return 768; }

	@Override
	protected String getLandscapeButtonKey() { return "WebBlender.projectMenu.newDocument.createLandscape"; }

	@Override
	protected String getPortraitButtonKey() { return "WebBlender.projectMenu.newDocument.createPortrait"; }

	@Override
	protected String getWidescreenButtonKey() { return "WebBlender.projectMenu.newDocument.createWidescreen"; }
	
	@Override
	protected String getWidescreenPortraitButtonKey() { return "WebBlender.projectMenu.newDocument.createWidescreenPortrait"; }

	@Override
	protected boolean getShowCustomSize() { return false; }
	
	@Override
	protected JComponent getPagesComponent() { return null; }
}
