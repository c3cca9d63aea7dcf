package com.t4l.slideshow;

import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;

import java.awt.Dimension;
import java.io.File;
import java.io.Serializable;

/**
 * How a document's pages play as a slide show and are published: the page size, the title of
 * the title page, whether student names are hidden, the transition between pages (with its
 * option and duration) and a background sound. A document keeps its settings as a value of its
 * root (see {@link com.t4l.slideshow.editor.SlideShowEditor}).
 */
public class VisualCanvasSlideShowSettings implements Serializable, Cloneable {
	/**
	 * Settings are serialized as a value of the document root, so a field change alters how saved
	 * settings read back.
	 */
	private static final long serialVersionUID = 1L;

	private int width, height;
	private String htmlTitlePageText;
	private boolean hideStudentName;
	/**
	 * Never null, because setTransition turns null into NoTransition.
	 */
	private Transition transition = DefaultTransitions.NoTransition;
	private TransitionOption transitionOption;
	/**
	 * Every new settings object starts with the page transition's default duration, in
	 * milliseconds.
	 */
	private long transitionDuration = PageTransition.getDefaultDuration();
	private boolean usingBackgroundSound;
	private File backgroundSoundFile;

	public VisualCanvasSlideShowSettings(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** A copy to change without changing these settings. */
	public VisualCanvasSlideShowSettings cloneSettings() {
		try {
			// Object.clone copies the fields one by one, so the copy shares its transition, option
			// and file objects with these settings.
			return (VisualCanvasSlideShowSettings) clone();
		} catch (CloneNotSupportedException e) {
			// Not expected, because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** The page size. */
	public Dimension getDimensions() {
		return new Dimension(width, height);
	}

	/** The title shown on the title page (and cover) of a publication, or null. */
	public String getHtmlTitlePageText() {
		return htmlTitlePageText;
	}

	public void setHtmlTitlePageText(String text) {
		htmlTitlePageText = text;
	}

	/** Whether the text boxes holding student names are left out. */
	public boolean isHideStudentName() {
		return hideStudentName;
	}

	public void setHideStudentName(boolean b) {
		hideStudentName = b;
	}

	/** The transition between pages; {@link DefaultTransitions#NoTransition} when there is none. */
	public Transition getTransitionName() {
		return transition;
	}

	/** The transition's option, or null for its default. */
	public TransitionOption getTransitionOption() {
		return transitionOption;
	}

	/**
	 * @param option the option, or null for the transition's default
	 * @param durationInMillis the duration of a transition in milliseconds
	 */
	public void setTransition(Transition transition, TransitionOption option, long durationInMillis) {
		// Null means no transition, so getTransitionName never returns null.
		this.transition = transition == null ? DefaultTransitions.NoTransition : transition;
		transitionOption = option;
		transitionDuration = durationInMillis;
	}

	public long getTransitionDurationInMillis() {
		return transitionDuration;
	}

	/** Whether the background sound plays through the show. */
	public boolean isUsingBackgroundSound() {
		return usingBackgroundSound;
	}

	/** The background sound, or null. */
	public File getBackgroundSoundFile() {
		return backgroundSoundFile;
	}

	/** @param file the sound, or null for none */
	public void setBackgroundSound(File file, boolean using) {
		backgroundSoundFile = file;
		// The sound counts as used only when there is a file. While isUsingBackgroundSound is
		// true, getBackgroundSoundFile is not null.
		usingBackgroundSound = using && file != null;
	}
}
