package com.t4l.frames;
import com.t4l.action.AddAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRTextStyleEditor;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
    private MoviePreference.DocumentSize documentSize = MoviePreference.getDefaultDocumentSize();
    public static enum View { PAGE, STORYBOARD, TIMELINE }


    JPanel durationEditorPanel;

    private OnionSkinToggler onionSkinToggler = new OnionSkinToggler();

    FRToolbar toolbar;
    FRInspector inspector;
    FRInspectorTabs inspectorTabs;
    FRStatusBar statusBar;
    public VisualTreeAnimationComponent timeline;
    public VisualTreeAnimationComponent storyboard;
    LocalizedMenuItem helpMenuItem;

    private void registerAccessibleKeystrokes() {
        try {
            InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = getRootPane().getActionMap();

            KeyStroke keyStroke;
            int modifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            int shiftModifierMask = modifierMask | InputEvent.SHIFT_MASK;

            int altShiftModifierMask = modifierMask | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK;

            inputMap.put(onionSkinToggler.pressedKeyStroke, "pressedOnionToggle");
            actionMap.put("pressedOnionToggle", onionSkinToggler.pressedAction);

            // Fires the onion skin release action once every key of the shortcut has been released
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                public boolean dispatchKeyEvent(KeyEvent e) {
                    // The dispatcher is registered with the global focus manager, so it sees every
                    // key release in the application, not only those aimed at this window. The
                    // isPressed check keeps it inert unless the onion skin shortcut is currently
                    // held.
                    if (onionSkinToggler.isPressed && e.getID() == KeyEvent.KEY_RELEASED) {
                        if (onionSkinToggler.keyCodes.contains(e.getKeyCode())) {
                            // Releases are collected in a set, so repeated releases of the same
                            // key are harmless. A shortcut of two keys still needs both released
                            // before the action fires.
                            onionSkinToggler.releasedKeys.add(e.getKeyCode());
                            if (onionSkinToggler.releasedKeys.containsAll(onionSkinToggler.keyCodes)) {
                                // Only the release that completes the full set of shortcut keys
                                // fires the released action, and only while the toggler is marked
                                // pressed. Returning true consumes that final release so no other
                                // component sees it. Earlier releases, or keys outside the
                                // shortcut, return false and keep flowing through normal dispatch.
                                onionSkinToggler.releasedAction.actionPerformed(new ActionEvent(FRWindow.this, ActionEvent.ACTION_PERFORMED, ""));
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            //toggle transform handles
            String transformHandleShortcut = "Frames.transformHandleShortcut";
            // Only the first character of the localized string is used. An empty string would
            // throw here and abort every registration below, because only NoSuchMethodException is
            // caught.
            char transformHandleShortcutChar = Strings.Get(transformHandleShortcut).charAt(0);
            // Both lower and upper case are bound, so the handle toggle works whether or not Shift
            // or Caps Lock is active. These bare letters carry no modifier, so they fire whenever
            // focus is anywhere inside the window.
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(transformHandleShortcutChar)), transformHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(transformHandleShortcutChar)), transformHandleShortcut);
            actionMap.put(transformHandleShortcut, new ReflectionAction(this, "toggleTransformHandles"));

            //toggle node handles
            String nodeHandleShortcut = "Frames.nodeHandleShortcut";
            char nodeHandleShortcutChar = Strings.Get(nodeHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(nodeHandleShortcutChar)), nodeHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(nodeHandleShortcutChar)), nodeHandleShortcut);
            actionMap.put(nodeHandleShortcut, new ReflectionAction(this, "toggleNodeHandles"));

            //toggle fill handles
            String fillHandleShortcut = "Frames.fillHandleShortcut";
            char fillHandleShortcutChar = Strings.Get(fillHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(fillHandleShortcutChar)), fillHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(fillHandleShortcutChar)), fillHandleShortcut);
            actionMap.put(fillHandleShortcut, new ReflectionAction(this, "toggleFillHandles"));

            // Taking element [0] assumes the inspector sheet holds at least one FRFontEditor. It
            // must therefore be built before this method runs, or the indexing fails.
            Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(FRFontEditor.class)[0];


            //Modifier+Alt+Shift+ . and , increase or decrease the size of the selection
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, altShiftModifierMask);
            inputMap.put(keyStroke, "increaseSelectionSize");
            actionMap.put("increaseSelectionSize", new ReflectionAction(this, "increaseSelectionSize"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, altShiftModifierMask);
            inputMap.put(keyStroke, "decreaseSelectionSize");
            actionMap.put("decreaseSelectionSize", new ReflectionAction(this, "decreaseSelectionSize"));

            //Modifier+localized keys toggle bold, italic, & underline styles
            String shortcut = Strings.Get("Frames.toggleBoldShortcut");
            char letter = shortcut.charAt(0);
            // The modifier is built from the platform menu key plus whatever getAcceleratorMask
            // derives from the localized string. Adding with + rather than | assumes the two masks
            // share no bits, or a shared bit would carry into another modifier.
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleBold");
            actionMap.put("toggleBold", new ReflectionAction(fontEditor, "toggleBold"));

            shortcut = Strings.Get("Frames.toggleItalicShortcut");
            letter = shortcut.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleItalic");
            actionMap.put("toggleItalic", new ReflectionAction(fontEditor, "toggleItalic"));

            shortcut = Strings.Get("Frames.toggleUnderlineShortcut");
            letter = shortcut.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleUnderline");
            actionMap.put("toggleUnderline", new ReflectionAction(fontEditor, "toggleUnderline"));

            //Modifier+localized keys set left, right and centered alignments
            Editor alignmentEditor = inspector.getEditorInspectorSheet().getEditors(FRTextStyleEditor.class)[0];
            shortcut = Strings.Get("Frames.setLeftAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));

            inputMap.put(keyStroke, "setLeftAlignment");
            actionMap.put("setLeftAlignment", new ReflectionAction(alignmentEditor, "setLeftAlignment"));

            shortcut = Strings.Get("Frames.setRightAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "setRightAlignment");
            actionMap.put("setRightAlignment", new ReflectionAction(alignmentEditor, "setRightAlignment"));

            shortcut = Strings.Get("Frames.setCenterAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "setCenterAlignment");
            actionMap.put("setCenterAlignment", new ReflectionAction(alignmentEditor, "setCenterAlignment"));

            //************************************************************************************************//
            //**** Frame navigation
            //************************************************************************************************//

            //Modifier + localized key inserts a new blank frame
            shortcut = Strings.Get("Frames.addFrameBlankShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "newBlankFrame");
            actionMap.put("newBlankFrame", new ReflectionAction(this, "addBlankFrame"));

            //Modifier + localized key clones the frames
            shortcut = Strings.Get("Frames.cloneShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "cloneFrames");
            actionMap.put("cloneFrames", new ReflectionAction(this, "cloneFrames"));

            //Modifier + localized key adds a new text box
            shortcut = Strings.Get("Frames.addTextShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "addText");
            actionMap.put("addText", new ReflectionAction(this, "addTextBox"));

            //Modifier + up & down arrows jump to the previous or next frame
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, modifierMask);
            inputMap.put(keyStroke, "prevPage");
            actionMap.put("prevPage", new ReflectionAction(this, "goToPrevFrame"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, modifierMask);
            inputMap.put(keyStroke, "nextPage");
            actionMap.put("nextPage", new ReflectionAction(this, "goToNextFrame"));

            //Modifier + left and right arrows step the selection between nodes
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, modifierMask);
            inputMap.put(keyStroke, "decrementSelection");
            actionMap.put("decrementSelection", new ReflectionAction(this, "decrementSelection"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modifierMask);
            inputMap.put(keyStroke, "incrementSelection");
            actionMap.put("incrementSelection", new ReflectionAction(this, "incrementSelection"));

            //Modifier+Alt+Shift+# applies one of several standard colours
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, altShiftModifierMask);
            // Each colour is bound on both the top-row digit and the numeric keypad digit under
            // the same action name, so either key applies it. Modifier+Shift+digit and
            // Modifier+digit below reuse the same digits with different masks. Keep all three
            // masks distinct or the later put will overwrite the earlier binding.
            inputMap.put(keyStroke, "red");
            actionMap.put("red", new SetColorAction(new Color(255, 0, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, altShiftModifierMask), "red");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, altShiftModifierMask);
            inputMap.put(keyStroke, "orange");
            actionMap.put("orange", new SetColorAction(new Color(255, 122, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, altShiftModifierMask), "orange");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, altShiftModifierMask);
            inputMap.put(keyStroke, "yellow");
            actionMap.put("yellow", new SetColorAction(new Color(255, 245, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, altShiftModifierMask), "yellow");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, altShiftModifierMask);
            inputMap.put(keyStroke, "green");
            actionMap.put("green", new SetColorAction(new Color(0, 255, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, altShiftModifierMask), "green");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, altShiftModifierMask);
            inputMap.put(keyStroke, "cyan");
            actionMap.put("cyan", new SetColorAction(new Color(0, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, altShiftModifierMask), "cyan");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, altShiftModifierMask);
            inputMap.put(keyStroke, "blue");
            actionMap.put("blue", new SetColorAction(new Color(0, 1, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, altShiftModifierMask), "blue");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, altShiftModifierMask);
            inputMap.put(keyStroke, "purple");
            actionMap.put("purple", new SetColorAction(new Color(250, 0, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, altShiftModifierMask), "purple");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, altShiftModifierMask);
            inputMap.put(keyStroke, "brown");
            actionMap.put("brown", new SetColorAction(new Color(219,175,89)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, altShiftModifierMask), "brown");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, altShiftModifierMask);
            inputMap.put(keyStroke, "white");
            actionMap.put("white", new SetColorAction(new Color(255, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, altShiftModifierMask), "white");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, altShiftModifierMask);
            inputMap.put(keyStroke, "black");
            actionMap.put("black", new SetColorAction(new Color(0, 0, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, altShiftModifierMask), "black");

            // F1 key opens the help document menuItem
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
            inputMap.put(keyStroke, "openHelp");
            // F1 is routed through the help menu item's doClick, so the key runs exactly what
            // choosing the menu entry runs. helpMenuItem must be set before the first F1 press.
            actionMap.put("openHelp", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    helpMenuItem.doClick();
                }
            });

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0);
            inputMap.put(keyStroke, "showContextualMenu");
            actionMap.put("showContextualMenu", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if (vcp == null) {
                        return;
                    }
                    DocumentNode leading = vcp.getSelectionModel().getLeadingSelection();
                    // The menu is only offered for a leading selection that is a VisualComponent.
                    // With nothing selected, or with a non-visual node leading, the key does
                    // nothing.
                    if (!(leading instanceof VisualComponent)) {
                        return;
                    }
                    VisualComponent component = (VisualComponent) leading;

                    Rectangle2D r = component.getBounds();
                    Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    center = vcp.transformToScreen(center);

                    // Adding 0.5 before the int cast rounds the screen centre to the nearest pixel
                    // for non-negative coordinates; for example 10.6 becomes 11. Negative
                    // coordinates are truncated toward zero instead.
                    int x = (int) (center.getX() + 0.5);
                    int y = (int) (center.getY() + 0.5);

                    // A synthetic one-click MOUSE_PRESSED at the selection's centre is built with
                    // popupTrigger set to true. The keyboard shortcut then reuses the mouse path
                    // to place and open the contextual menu.
                    MouseEvent mouseEvent = new MouseEvent(vcp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, true);
                    vcp.showContextualMenu(vcp.getMode(), (VisualComponent) leading, mouseEvent);
                }
            });


            //Actions for moving focus around window components
            //Modifier+Shift+# moves the focus to the toolbar, inspector tabs, workspace and other areas

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_1, shiftModifierMask), "focus1");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, shiftModifierMask), "focus1");
            actionMap.put("focus1", new ShiftFocusAction(toolbar));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_2, shiftModifierMask), "focus2");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, shiftModifierMask), "focus2");
            actionMap.put("focus2", new ShiftFocusAction(inspectorTabs));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_3, shiftModifierMask), "focus3");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, shiftModifierMask), "focus3");
            actionMap.put("focus3", new ShiftFocusAction(this.workspaceContainer));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_4, shiftModifierMask), "focus4");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, shiftModifierMask), "focus4");
            actionMap.put("focus4", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                    inspector.inspectorToolbar.toolRow.requestFocus();
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_5, shiftModifierMask), "focus5");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, shiftModifierMask), "focus5");
            actionMap.put("focus5", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    // Focus goes to the first of status bar, timeline or storyboard that is
                    // currently showing. If none is showing, the key does nothing.
                    if (statusBar.isShowing()) {
                        statusBar.requestFocus();
                    }
                    else if (timeline.isShowing()) {
                        timeline.requestFocus();
                    }
                    else if(storyboard.isShowing()) {
                        storyboard.requestFocus();
                    }
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_6, shiftModifierMask), "focus6");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, shiftModifierMask), "focus6");
            actionMap.put("focus6", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                    // The inspector is switched to its default mode and focused first, so the
                    // duration editor panel sits in a visible, focusable hierarchy before focus
                    // shifts to it.
                    inspector.inspectorToolbar.toolRow.requestFocus();
                    ShiftFocusAction focusAction = new ShiftFocusAction(durationEditorPanel);
                    focusAction.actionPerformed(e);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_7, shiftModifierMask), "focus7");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, shiftModifierMask), "focus7");
            actionMap.put("focus7", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    inspector.setMode(FRInspector.Mode.LIBRARY);
                    inspector.inspectorToolbar.toolRow.requestFocus();
                }
            });


            //Modifier+#, Tool Keys.
            //Selects the common tools, switches between page views
            Runnable showInspector = new Runnable() {public void run() {inspector.setMode(FRInspector.Mode.DEFAULT);}};

            // The digits 1 to 6 pick tools and 7 to 9 pick the page, storyboard and timeline
            // views, each reachable from both the top row and the numeric keypad.
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_1, modifierMask), "tool1");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, modifierMask), "tool1");
            actionMap.put("tool1", new ToolAction(showInspector, inspector.inspectorToolbar.arrowButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_2, modifierMask), "tool2");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, modifierMask), "tool2");
            actionMap.put("tool2", new ToolAction(showInspector, inspector.inspectorToolbar.pencilButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_3, modifierMask), "tool3");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, modifierMask), "tool3");
            actionMap.put("tool3", new ToolAction(showInspector, inspector.inspectorToolbar.penButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_4, modifierMask), "tool4");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, modifierMask), "tool4");
            actionMap.put("tool4", new ToolAction(showInspector, inspector.inspectorToolbar.shapeButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_5, modifierMask), "tool5");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, modifierMask), "tool5");
            actionMap.put("tool5", new ToolAction(showInspector, inspector.inspectorToolbar.recordButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_6, modifierMask), "tool6");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, modifierMask), "tool6");
            actionMap.put("tool6", new ToolAction(showInspector, inspector.inspectorToolbar.cameraButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_7, modifierMask), "frameView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, modifierMask), "frameView");
            actionMap.put("frameView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.PAGE);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_8, modifierMask), "storyboardView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, modifierMask), "storyboardView");
            actionMap.put("storyboardView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.STORYBOARD);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_9, modifierMask), "timelineView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, modifierMask), "timelineView");
            actionMap.put("timelineView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.TIMELINE);
                }
            });
        }
        catch (NoSuchMethodException e) {
            // A NoSuchMethodException from building a ReflectionAction is printed, and every
            // binding after the failing one is skipped. Any other exception is not caught and
            // propagates to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no canvas panel is available.
     */
    protected void incrementSelection() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if(vcp == null) {
            return;
        }

        vcp.incrementSelection();
    }

    protected void decrementSelection() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if(vcp == null) {
            return;
        }

        vcp.decrementSelection();
    }

    /**
     * Selection moves to the next canvas only when one exists. On the last frame, or with no panel
     * or canvas, the selection is left unchanged.
     */
    protected void goToNextFrame() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas vc = vcp == null? null : vcp.getCanvas();
        if (vc != null) {
            vc = vc.getNextCanvas();
            if (vc != null) {
                getSelectionModel().setSelection(new DocumentNode[]{vc});
            }
        }
    }

    /**
     * Selection moves to the previous canvas only when one exists. On the first frame, or with no
     * panel or canvas, the selection is left unchanged.
     */
    protected void goToPrevFrame() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas vc = vcp == null? null : vcp.getCanvas();
        if (vc != null) {
            vc = vc.getPreviousCanvas();
            if (vc != null) {
                getSelectionModel().setSelection(new DocumentNode[]{vc});
            }
        }
    }

    protected void addBlankFrame() {
        // A null canvas is passed with the NEW_FRAME type and both flags set to false.
        addFrame((VisualCanvas)null, AddAction.AddType.NEW_FRAME, false, false);
    }

    public MoviePreference.DocumentSize getSizeMode() {
        return this.documentSize;
    }
}
