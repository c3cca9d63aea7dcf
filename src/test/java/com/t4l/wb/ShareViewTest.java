/*
 * Checks view and project settings from the window: canvas modes, full screen and its close
 * action, zoom, rulers and guides kept in the saved project, a project title and a custom meta tag
 * carried into the HTML export, and a preference stored in the roaming preferences. Each check
 * reads the state through settle or waitFor, and mode compares the panel's mode with the
 * VisualCanvasPanel constants by identity.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.html.HTMLUtils;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Jobs 63-65 and 68: playback and full screen, view options, project properties, preferences. */
public class ShareViewTest {
	@Test
	public void playsBackFullScreenAndBackToEditing() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		ShareApp.perform(f.actions.modePlayback);
		assertTrue(mode(f, VisualCanvasPanel.PLAYBACK_MODE));
		ShareApp.perform(f.actions.modeEdit);
		assertTrue(mode(f, VisualCanvasPanel.DEFAULT_MODE));
		ShareApp.perform(f.actions.modeFullscreen);
		final FullScreenWindow w = ShareApp.waitFor(new Callable<FullScreenWindow>() {
			public FullScreenWindow call() {
				for (Window w : Window.getWindows())
					if (w instanceof FullScreenWindow && w.isShowing())
						return (FullScreenWindow) w;
				return null;
			}
		});
		// Escape leaves full screen
		ShareApp.edt(new Runnable() {
			public void run() {
				// The close action is taken from the root pane's action map and run directly, not
				// through a key event.
				w.getRootPane().getActionMap().get("close").actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		assertTrue(ShareApp.settle(Boolean.FALSE, new Callable<Boolean>() {
			public Boolean call() {
				return w.isShowing();
			}
		}) == Boolean.FALSE);
	}

	@Test
	public void zoomsAndShowsRulersAndGuides() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// The zoom is read first, so zoomIn only has to raise it, by any amount.
		final double zoom = f.getVisualCanvasPanel().getZoom();
		ShareApp.perform(f.actions.zoomIn);
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return f.getVisualCanvasPanel().getZoom() > zoom;
			}
		}));
		// Both settings are read first, and each menu item must flip its own setting, whatever it
		// started as.
		final boolean rulers = f.areRulersVisible(), guides = f.getCanvas().getGuides().areVisible();
		ShareApp.choose(f.viewMenu, Strings.Get("menuShowRulers"));
		ShareApp.choose(f.viewMenu, Strings.Get("menuShowGuides"));
		assertEquals(Boolean.valueOf(!rulers), ShareApp.settle(!rulers, new Callable<Boolean>() {
			public Boolean call() {
				return f.areRulersVisible();
			}
		}));
		assertEquals(Boolean.valueOf(!guides), ShareApp.settle(!guides, new Callable<Boolean>() {
			public Boolean call() {
				return f.getCanvas().getGuides().areVisible();
			}
		}));
		// the project keeps its rulers setting
		final File file = new File(ShareApp.home, "rulers.s4s");
		ShareApp.perform(f.actions.saveAsLocal);
		ShareApp.choose(file);
		ShareApp.perform(f.actions.closeProject);
		ShareApp.perform(f.actions.openLocal);
		ShareApp.choose(file);
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				// After reopening, the open file must be the one saved, and the rulers must be as
				// set before the save, not back at their starting value.
				return f.getDocumentEditor() != null && file.equals(ShareProjectFileTest.file(f)) && f.areRulersVisible() == !rulers;
			}
		}));
	}

	@Test
	public void setsProjectPropertiesAndPreferences() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.currentItem);
		final JTextField title = ShareApp.waitFor(new Callable<JTextField>() {
			public JTextField call() {
				for (JTextField t : ShareApp.all(f.projectMenu.currentSubpanel, JTextField.class))
					if (t.isShowing() && Strings.Get("WBProjectEditor.titleTip").equals(t.getToolTipText()))
						return t;
				return null;
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				title.setText("Field Trip");
			}
		});
		assertEquals("Field Trip", ShareApp.settle("Field Trip", new Callable<Object>() {
			public Object call() {
				// The title is checked on the root's first child under the page title meta key.
				return f.getDocumentNodeRoot().getChildAt(0).getValue(HTMLUtils.METATAG_TITLE_KEY);
			}
		}));
		// a custom meta tag, published in every page
		ShareApp.click(ShareApp.find(f.projectMenu.currentSubpanel, Strings.Get("WBProjectEditor.addTag")));
		final JTable tags = ShareApp.all(f.projectMenu.currentSubpanel, JTable.class).get(0);
		// The added tag must appear as one row in the tags table before its cells are set.
		ShareApp.settle(1, new Callable<Integer>() {
			public Integer call() {
				return tags.getRowCount();
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				// Column 0 is the tag name and column 1 its content, as the exported meta element
				// shows.
				tags.setValueAt("robots", 0, 0);
				tags.setValueAt("noindex", 0, 1);
			}
		});
		ShareApp.closeProjectMenu(f);
		File site = new File(ShareApp.home, "tagged");
		ShareExportTest.export(f, ExportSubpanel.Type.HTML, site);
		assertTrue(ShareExportTest.written(new File(site, "Page_1.html")));
		// The page is read as UTF-8 and must contain this exact element, including attribute order
		// and quoting.
		assertTrue(new String(Files.readAllBytes(new File(site, "Page_1.html").toPath()), "UTF-8").contains("<meta name=\"robots\" content=\"noindex\">"));

		ShareApp.perform(f.actions.preferences);
		JDialog d = ShareApp.dialog(Strings.Get("ApplicationFrame.PreferencesTitle"));
		ShareApp.click(ShareApp.find(d, Strings.Get("Share.warnUserBeforeDeletingPageLabel")));
		ShareApp.click(ShareApp.find(d, Strings.Get("PreferenceDialog.OK")));
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				// The default of false makes a missing key fail the check, so the checkbox click
				// followed by OK must have stored true.
				return PreferenceManager.roaming.getBoolean("Share.warnUserBeforeDeletingPage", false);
			}
		}));
	}

	static boolean mode(final WebBlenderFrame f, final Object mode) throws Exception {
		return ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return f.getVisualCanvasPanel().getMode() == mode;
			}
		});
	}
}
