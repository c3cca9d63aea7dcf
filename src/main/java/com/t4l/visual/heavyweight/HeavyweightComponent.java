package com.t4l.visual.heavyweight;

/**
 * The kinds of component a member showing live web content can be shown with in an editor, in
 * the order they are preferred.
 */
public class HeavyweightComponent {
	public enum TYPE {
		/** A web view of the JavaFX runtime, where the runtime is installed. */
		WEB_VIEW("javafx.scene.web.WebView"),
		/** The member's preview picture, drawn like any other member: always available. */
		PREVIEW(null);

		private final String requiredClass;

		private TYPE(String requiredClass) {
			this.requiredClass = requiredClass;
		}

		/** Whether this kind of component can be made on this machine. */
		public boolean isAvailable() {
			if (requiredClass == null)
				return true;
			try {
				// false only checks that the class can be found, without running its static
				// initialisers.
				Class.forName(requiredClass, false, HeavyweightComponent.class.getClassLoader());
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
	}

	/**
	 * Only a holder for the enum; never instantiated.
	 */
	private HeavyweightComponent() {
	}
}
