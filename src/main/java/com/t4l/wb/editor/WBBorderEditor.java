/*
 * Builds an inspector for text-box borders that delegates the actual edits to a BasicTextBoxEditor
 * and outline settings to a WBTextStrokeEditor. The compact row from getComponents holds three
 * toggle buttons and an edit button. The edit button fills a subpanel with a grid of box and
 * bubble previews, background controls and the stroke editor's rows. Choosing a toggle or a list
 * entry calls the text-box editor, whose execute override merges the resulting actions while the
 * subpanel is showing and hooks the merged action so it reopens the subpanel. updateComponents
 * copies the text-box editor's state back into the buttons and list, raising the adjusting counter
 * so the list listener ignores those programmatic selections.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBoxEditor;
import com.t4l.editor.gui.MultipanelTextBoxEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.swing.PaddedIcon;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WBBorderEditor extends Editor
{
    /**
     * Opens the full subpanel; actionListener rebuilds the layout before showing it.
     */
    LocalizedButton editButton = new LocalizedButton("WBBorderEditor.edit");
    
    protected com.t4l.editor.gui.BasicTextBoxEditor textBoxEditor;
    protected com.t4l.editor.gui.BasicStrokeEditor strokeEditor;
    
    protected LocalizedLabel label;
    /**
     * Toolbar toggles that mirror the text-box editor's box, scroll and square-bubble buttons;
     * their selected state is copied from that editor in updateComponents rather than kept here.
     */
    protected LocalizedToggleButton boxButton=new LocalizedToggleButton(com.t4l.editor.gui.BasicTextBoxEditor.boxIcon), scrollButton=new LocalizedToggleButton(com.t4l.editor.gui.BasicTextBoxEditor.scrollIcon), squareBubbleButton=new LocalizedToggleButton(com.t4l.editor.gui.BasicTextBoxEditor.squareIcon);
    protected JToolBar toolbar=new JToolBar();
    
    /**
     * All four buttons share this listener, which dispatches on the event source. The edit branch
     * clears and refills layout on every click so rows are never added twice, then shows the
     * panel. A LockedException from the text-box editor is only printed.
     */
    ActionListener actionListener=new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		try {
    			if (e.getSource() == editButton) {
    				layout.clear();
    				layout.addRow(scrollPane, 0, true);
    				layout.addRow(textBoxEditor.getBackgroundCheckbox(),
    						textBoxEditor.getBackgroundColorWell(), false);
    				strokeEditor.addToInspector(layout);
    				layout.addGap();
    				showSubpanel();
    			} else if (e.getSource() == boxButton) {
    				textBoxEditor.doPlainTextBox(false);
    			} else if (e.getSource() == scrollButton) {
    				textBoxEditor.doPlainTextBox(true);
    			} else if (e.getSource() == squareBubbleButton) {
    				// Clicks the text-box editor's own square bubble button, so that editor's
    				// handling applies unchanged.
    				textBoxEditor.getSquareBubbleButton().doClick();
    			}
    		} catch (LockedException ex) {
    			ex.printStackTrace();
    		}
    	}
    };
    
    LocalizedLabel
        boxLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.boxIcon, 8, 8, 8, 8)),
            scrollLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.scrollIcon, 8, 8, 8, 8)),
           squareBubbleLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.squareIcon, 8, 8, 8, 8)),
               circleBubbleLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.circleIcon, 8, 8, 8, 8)),
           cloudBubbleLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.cloudIcon, 8, 8, 8, 8)),
           flowBubbleLabel=new LocalizedLabel(new PaddedIcon(com.t4l.editor.gui.BasicTextBoxEditor.flowIcon, 8, 8, 8, 8)); 
    
    /**
     * Values shown in boxList, which reads them through getListModelView: the two plain types
     * first, then the encoded bubble entries.
     */
    ObservableList<Integer> boxTypes=new ObservableList<Integer>();
    JList boxList=new JList(boxTypes.getListModelView(true));
    JScrollPane scrollPane=new JScrollPane(boxList);
    
    /**
     * Inspector layout whose panel is the subpanel; the edit button handler places its rows.
     */
    com.t4l.awt.InspectorLayout2 layout=new com.t4l.awt.InspectorLayout2();
    JPanel subpanel=layout.getPanel();
    
    /**
     * A counter rather than a flag, so nested updateComponents calls keep list events suppressed
     * until the outermost call finishes.
     */
    int adjusting=0;
        
    public WBBorderEditor(ApplicationFrame<?> appFrame)
    {
    	super(appFrame);
    	// Anonymous subclass that overrides execute so edits made from the open subpanel bring the
    	// subpanel back.
    	textBoxEditor=new com.t4l.editor.gui.BasicTextBoxEditor(appFrame, true, true) {
    		protected Action[] execute(Vector<Action> actions, DocumentNode[] postSelection) throws LockedException {
    			// The hook is added only while the subpanel is on screen; edits from the compact
    			// toolbar run unchanged.
    			if (actions.size()>0 && WBBorderEditor.this.subpanel.isShowing()) {
    				// Several actions are replaced in the vector by one CombinedAction so a single
    				// hook covers them; for example, three actions become one combined action at
    				// index 0.
    				if (actions.size()>1) {
                        DocumentEditor docEditor = getDocumentEditor();
    					Action[] array=(Action[])actions.toArray(new Action[actions.size()]);
    					CombinedAction unifiedAction=new CombinedAction(docEditor.getActionManager().newActionContext(),array);
    					actions.removeAllElements();
    					actions.add(unifiedAction);
    				}
                    Action action=actions.get(0);
                    DocumentEditor docEditor = getDocumentEditor();
                    // The hook calls showSubpanel when the action manager runs it for this action.
                    docEditor.getActionManager().addActionHook(action, new ActionHook() {
                        public void run(Action.ActionContext context, Action action) {
                            WBBorderEditor.this.showSubpanel();
                        }
                    });
    			}

    			// Blocks until every executed action has finished, so callers see the document
    			// already changed. An ActionErrorException is printed and the actions are still
    			// returned.
    			Action[] executedActions = super.execute(actions, postSelection);
                try {
                    for(Action action : executedActions) {
                        getDocumentEditor().getActionManager().waitForAction(action.getActionID());
                    }
                } catch (ActionHandler.ActionErrorException e) { e.printStackTrace(); }

                return executedActions;
    		}
    	};
		boxButton.addActionListener(actionListener);
		squareBubbleButton.addActionListener(actionListener);
		scrollButton.addActionListener(actionListener);
        editButton.addActionListener(actionListener);
		
		strokeEditor=new WBTextStrokeEditor(appFrame);
        // Reuses the key of the text-box editor's label so both labels show the same localized
        // text.
        label=new LocalizedLabel(textBoxEditor.getLabel().getTextKey());
        
        boxButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.box." + "buttonTip"));
        scrollButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.scroll." + "buttonTip"));
        squareBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.square." + "buttonTip"));
        
        toolbar.setFloatable(false);
        toolbar.add(boxButton);
        toolbar.add(scrollButton);
        toolbar.add(squareBubbleButton);

        // The order of these additions fixes the order of the previews in the wrapping list.
        boxTypes.add(Integer.valueOf(TextBoxEditor.TYPE_PLAIN));
        boxTypes.add(Integer.valueOf(TextBoxEditor.TYPE_SCROLL_PANE));
        // bubble entries: bubble type in the high byte, anchor type in the low byte
        boxTypes.add(Integer.valueOf(2582));
        boxTypes.add(Integer.valueOf(2839));
        boxTypes.add(Integer.valueOf(3349));
        boxTypes.add(Integer.valueOf(3093));
        boxTypes.add(Integer.valueOf(2581));
        boxTypes.add(Integer.valueOf(3352));
        boxTypes.add(Integer.valueOf(3353));
        boxTypes.add(Integer.valueOf(3604));
        boxTypes.add(Integer.valueOf(3860));

        // Fixed square cells, so the previews line up in a grid when the list wraps horizontally.
        final int cellSize=123;
        boxList.setFixedCellWidth(cellSize);
        boxList.setFixedCellHeight(cellSize);
        boxList.setCellRenderer(new MultipanelTextBoxEditor.VisualMemberListCellRenderer() {
            private static final long serialVersionUID = 1L;
            // Caches preview members by list value, so each preview is built once rather than on
            // every render call.
            private Hashtable<Integer, VisualMember> members=new Hashtable<Integer, VisualMember>();
            
        	protected VisualMember getMember(Object listValue) {
        		Integer type=(Integer)listValue;
        		VisualMember member=members.get(type);
                if (member==null) {
                	VisualTextBox textBox=new VisualTextBox(" ", false);
                	if (TextBoxEditor.TYPE_PLAIN == type.intValue()) {
                		VisualScrollPane scrollPane=VisualScrollPane.create(textBox, false, false, null);
                		scrollPane.setStroke(new BasicStroke(1.0f));
                		scrollPane.setStrokeActive(true);
                		member=scrollPane;
                	} else if (TextBoxEditor.TYPE_SCROLL_PANE == type.intValue()) {
                		// Blank lines make the text taller than a one-line box, giving the visible
                		// vertical scroll bar something to show.
                		textBox.setText(
                			"\n \n \n \n \n \n \n \n \n \n"
                		);
                		VisualScrollPane scrollPane=VisualScrollPane.create(textBox, false, true, null);
                		scrollPane.setStroke(new BasicStroke(1.0f));
                		scrollPane.setStrokeActive(true);
                		scrollPane.setVerticalScrollBarVisible(true);
                		member=scrollPane;
                	} else {
                		// Any value other than the two plain types is treated as a bubble and
                		// passed whole to setBubble; the border gets a white fill and a stroke
                		// width of 7.
                		VisualBubble bubble=VisualBubble.createBubble(textBox);
                		bubble.setBubble(type.intValue());
                		bubble.getBubbleBorder().setFill(Color.white);
                		Stroke newStroke = SetStrokeAction.setStrokeWidth(7.0f, bubble.getBubbleBorder().getStroke());
                		bubble.getBubbleBorder().setStroke(newStroke);
                		Point2D anchor=bubble.getBubbleAnchor();
                		// Entry 3353 moves its anchor 30 left and 100 up; every other bubble moves
                		// it 100 right and 90 down.
                		if(3353 == type.intValue())
                			anchor.setLocation(anchor.getX()-30, anchor.getY()-100);
                		else
                			anchor.setLocation(anchor.getX()+100, anchor.getY()+90);
                		bubble.setBubbleAnchor(anchor);
                		member=bubble;
                	}
                	members.put(type, member);
                }
                return member;
        	}
        	
        });
        // Horizontal wrapping turns the list into a grid of previews, and single selection matches
        // one box style at a time.
        boxList.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
        boxList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        boxList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
            	// Skips selections made by updateComponents (adjusting above zero) and
            	// intermediate adjusting events, so only a final user choice edits the document.
            	if (adjusting > 0 || e.getValueIsAdjusting()) return;
            	Integer type=(Integer)boxList.getSelectedValue();
            	if (type==null) return;
            	try {
                	// Comparing Integer with an int constant unboxes, so this is a value compare;
                	// a null selection, as when cleared, is skipped above.
                	if (type==TextBoxEditor.TYPE_PLAIN) textBoxEditor.doPlainTextBox(false);
                	else if (type==TextBoxEditor.TYPE_SCROLL_PANE) textBoxEditor.doPlainTextBox(true);
                	else textBoxEditor.doBubbleType(((type>>8)&0xFF), (type&0xFF));
            	} catch (LockedException ex) {
            		ex.printStackTrace();
            	}
            }
        });
        
        subpanel.setOpaque(false);
    }
    
    protected void showSubpanel() {
    	showSubpanel(subpanel, "WBBorderEditor.subpanelHeader", true);
    }
    
    /**
     * Passes the locale to both helper editors, whose controls appear in the subpanel.
     */
    public void updateEditorLocale(Locale locale) {
    	super.updateEditorLocale(locale);
        textBoxEditor.updateLocale(locale);
        strokeEditor.updateLocale(locale);
    }
    
    public UpdateModel createUpdateModel() {
        return null;
    }

    /**
     * Accepts when either helper does, so a selection that suits only the stroke editor or only
     * the text-box editor still shows this editor.
     */
    public  boolean acceptsSelection() {
    	return textBoxEditor.acceptsSelection() || strokeEditor.acceptsSelection();
    }
    public boolean acceptsObject(DocumentNode obj) {
    	return textBoxEditor.acceptsObject(obj) || strokeEditor.acceptsObject(obj);
    }
    /**
     * Raises adjusting before any selection change so the list listener does not turn these
     * programmatic updates into edits.
     */
    public void updateComponents() {
    	++adjusting;
    	try {
    		// Both helpers refresh first, because the buttons and the list read their state
    		// afterwards.
    		textBoxEditor.updateComponents();
    		strokeEditor.updateComponents();
    		
    		boxButton.setSelected(textBoxEditor.getBoxButton().isSelected());
    		scrollButton.setSelected(textBoxEditor.getScrollButton().isSelected());
    		squareBubbleButton.setSelected(textBoxEditor.getSquareBubbleButton().isSelected());
    		
			// Selects the list entry matching the current style; for bubbles the entry is rebuilt
			// as (bubble type << 8) + anchor type, so bubble 3 with anchor 5 gives 773.
			if(textBoxEditor.getBoxButton().isSelected()) boxList.setSelectedValue(TextBoxEditor.TYPE_PLAIN, true);
			else if(textBoxEditor.getScrollButton().isSelected()) boxList.setSelectedValue(TextBoxEditor.TYPE_SCROLL_PANE, true);
			else boxList.setSelectedValue((textBoxEditor.getBubbleType()<<8)+textBoxEditor.getAnchorType(), true);
    	} finally {
    		// Decremented in finally so an exception in a helper cannot leave list events
    		// suppressed.
    		--adjusting;
    	}
    }

    /**
     * A single row for the compact inspector: label, style toolbar, then edit button.
     */
    public JComponent[][] getComponents() {
    	return new JComponent[][] {{label, toolbar, editButton}};
    }
    
}
