/*
 * Tests the library inspector and the object editors on a two-frame animation. A transition picked
 * from the library becomes a third child of the root and the current canvas. A 200x100 PNG written
 * to a temp folder is then added to the first frame as a picture. That picture is clicked on
 * screen and edited with inspector buttons found by their localized labels. Each edit is confirmed
 * by polling the model, and the animation is closed without saving.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.transition.TransitionManager;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class FramesEditorsTest {
	/**
	 * Jobs 25 and 28-31: a transition and a picture from the media library; the picture locked
	 * and unlocked, aligned left, given a shadow and an animation; pan and zoom on the frame.
	 */
	@Test
	public void libraryTransitionsAndObjectEditors() throws Exception {
		final FRWindow w = FramesFramesTest.newAnimation(2);
		// The preview is cast to FRPreview for its content panel, which is where the clicks on the
		// picture land.
		final FRPreview vcp = (FRPreview) w.getVisualCanvasPanel();
		FramesFramesTest.select(w, w.getVisualRoot().getAllCanvases()[0]);
		choose(w, w.actions.libraryInspectorView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.inspector.library.isShowing();
			}
		});
		// fileSelected is called directly, as when the user picks the first transition in the
		// library.
		w.inspector.library.fileSelected("Cube", TransitionManager.getTransitions()[0], null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Once the transition is placed, the root goes from 2 to 3 children and the
				// inspector is back in DEFAULT mode.
				return w.getVisualRoot().getChildCount() == 3 && w.getCanvas() instanceof TransitionCanvas
						&& w.inspector.getMode() == FRInspector.Mode.DEFAULT;
			}
		});

		// The first frame is selected again and made current so that the picture goes onto it
		// rather than onto the transition.
		FramesFramesTest.select(w, w.getVisualRoot().getAllCanvases()[0]);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas() == w.getVisualRoot().getAllCanvases()[0];
			}
		});
		File png = new File(Files.createTempDirectory("library").toFile(), "picture.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		w.inspector.library.fileSelected("picture", png, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas().getChildCount() == 1 && w.getCanvas().getChildAt(0) instanceof VisualImage;
			}
		});
		final VisualMember picture = (VisualMember) w.getCanvas().getChildAt(0);
		choose(w, w.actions.defaultInspectorView);
		// Maps the picture's center to a point of the preview so that the click falls on the
		// picture.
		Point p = FramesViewTest.onScreen(vcp, picture.getBounds().getCenterX(), picture.getBounds().getCenterY());
		click(vcp.getContentPanel(), new Rectangle(p.x, p.y, 1, 1));
		click(button(w.inspector, Strings.Get("LockEditor.locked")));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.isLocked();
			}
		});
		// a locked picture is unlocked from its contextual menu
		click(vcp.getContentPanel(), new Rectangle(p.x, p.y, 1, 1), InputEvent.BUTTON3_DOWN_MASK);
		// The unlock item is in a popup shown in the window's layered pane, so the search starts
		// there.
		click(button(w.getLayeredPane(), Strings.Get("LockEditor.unlock")));
		// Once unlocked, the picture is clicked again so that it is selected before the alignment,
		// shadow and animation buttons act on it.
		click(vcp.getContentPanel(), new Rectangle(p.x, p.y, 1, 1));
		click(button(w.inspector, Strings.Get("AlignmentEditor.left")));
		click(button(w.inspector, Strings.Get("BasicShadowLookEditor.label")));
		click(button(w.inspector, Strings.Get("ObjectAnimationEditor.AnimateLabel")));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Left alignment moves the picture's left edge to x 0; the tolerance of 1 allows
				// for rounding.
				return !picture.isLocked() && Math.abs(picture.getBounds().getMinX()) < 1
						&& picture.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive()
						&& ObjectAnimationSequenceEditor.isAnimationActive(picture);
			}
		});

		// With the first frame selected, the inspector offers the frame's own animation instead of
		// the picture's.
		FramesFramesTest.select(w, w.getVisualRoot().getAllCanvases()[0]);
		click(button(w.inspector, Strings.Get("CanvasAnimationEditor.Animate")));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getAllCanvases()[0].isCanvasAnimationActive();
			}
		});
		// The transition counts as a canvas, so the two frames and it make three.
		assertTrue(w.getVisualRoot().getAllCanvases().length == 3);
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}
}
