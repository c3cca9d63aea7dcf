/*
 * Keeps three check boxes and three check-box menu items in step with the loop, show-controls and
 * autoplay settings of the animation returned by getAnimation(). All six controls share one
 * ItemListener. It rebuilds the three settings from whichever control fired, ignores events that
 * change nothing, and refuses a state with neither controls nor autoplay. It then writes the
 * result through AnimationMemberEditor.setAnimationSettings on the selected document editor.
 * updateComponents copies the animation's state back into the controls under the adjustingControls
 * guard, and shows the warning panel only for a VisualBrokenAnimationMember.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AnimationMemberEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualBrokenAnimationMember;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WBAnimationMemberEditor extends AnimationMemberEditor {

    JCheckBoxMenuItem loopMenuItem = new LocalizedCheckBoxMenuItem("animationEditorLoop");
    JCheckBoxMenuItem controlsMenuItem = new LocalizedCheckBoxMenuItem("animationEditorShowControls");
    JCheckBoxMenuItem autoplayMenuItem = new LocalizedCheckBoxMenuItem("animationEditorAutoplay");
    
    /**
     * Greater than zero while updateComponents is writing into the controls, so the listener drops
     * the item events those writes fire instead of sending them back to the document.
     */
    int adjustingControls = 0;
    
    /**
     * Declared before the check boxes it compares against. It only reads those fields when an
     * event arrives, which happens after construction, so the earlier initialization order does no
     * harm.
     */
    ItemListener listener = new ItemListener() {
        
        public void itemStateChanged(ItemEvent e)
        {
            if ( adjustingControls > 0 ) return;
            
            // Starts from the animation's current values, so only the setting tied to the firing
            // control can change before the correction below.
            VisualAnimationMember anim = getAnimation();
            if ( anim == null) return;
            
            boolean loop = anim.isLooping();
            boolean cont = anim.isShowingControls();
            boolean auto = anim.isAutoplay();
            
            boolean loopSource = false;
            boolean controlSource = false;
            boolean autoplaySource = false;
            
            if ( e.getSource() == loopCheckbox
            ) {
                loop = loopCheckbox.isSelected();
                loopSource = true;
            } else if ( e.getSource() == controlsCheckbox ) {
                cont = controlsCheckbox.isSelected();
                controlSource = true;
            } else if ( e.getSource() == autoplayCheckbox ) {
                auto = autoplayCheckbox.isSelected();
                autoplaySource = true;
            } else if ( e.getSource() == loopMenuItem ) {
                loop = loopMenuItem.getState();
                loopSource = true;
            } else if ( e.getSource() == controlsMenuItem ) {
                cont = controlsMenuItem.getState();
                controlSource = true;
            } else if ( e.getSource() == autoplayMenuItem ) {
                auto = autoplayMenuItem.getState();
                autoplaySource = true;
            }
            
            // An event from an unrecognised source leaves all three values equal to the
            // animation's, so it also ends here.
            if ( loop == anim.isLooping()
              && cont == anim.isShowingControls()
              && auto == anim.isAutoplay()) {
                
                // no change
                return;
                
            }
            
            // Example: controls on and autoplay off, and the user unticks controls. This gives
            // cont=false and auto=false with controlSource true, so autoplay is switched on. If
            // the user instead unticks autoplay while controls are off, controls is switched back
            // on.
            if ( !cont && !auto ) {
                
                if ( controlSource ) {
                    // don't allow no controls and no autoplay.
                    auto = true;
                } else {
                    cont = true;
                }
                
            }
            
            // All three values are sent together, including any setting forced on by the
            // correction above.
            AnimationMemberEditor.setAnimationSettings(
                getDocumentManager().getSelectedDocumentEditor(),
                loop,
                cont,
                auto
            );
        }
        
    };
    
    LocalizedCheckBox loopCheckbox = new LocalizedCheckBox("animationEditorLoop");
    LocalizedCheckBox controlsCheckbox = new LocalizedCheckBox("animationEditorShowControls");
    LocalizedCheckBox autoplayCheckbox = new LocalizedCheckBox("animationEditorAutoplay");
    LocalizedLabel label = new LocalizedLabel("animationEditor");
    JPanel brokenPanel;
    
    SimpleTextBoxComponent msgBroken1;
    SimpleTextBoxComponent msgBroken2;
    
    
    /**
     * @constructor
     */
    public WBAnimationMemberEditor(ApplicationFrame appFrame)
    {
        super(appFrame);
        
        // The menu items and check boxes register the same listener, which tells them apart by
        // event source.
        loopMenuItem.addItemListener(listener);
        controlsMenuItem.addItemListener(listener);
        autoplayMenuItem.addItemListener(listener);
        
        loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));
        controlsCheckbox.setToolTipText(Strings.Get("animationEditorShowControlsTip"));
        autoplayCheckbox.setToolTipText(Strings.Get("animationEditorAutoplayTip"));;
        
        // Must run before updateComponents is used, since that method sets text on
        // msgBroken1/msgBroken2 and toggles the panel these calls create.
        brokenPanel = getBrokenPanel();
        
        loopCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorLoopTip"));
        controlsCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorShowControlsTip"));
        autoplayCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorAutoplayTip"));
        
        loopCheckbox.addItemListener(listener);
        controlsCheckbox.addItemListener(listener);
        autoplayCheckbox.addItemListener(listener);
    }
    
    
    
    /**
     * Builds a one-column grid: a warning icon anchored top-left, then two centred 200-wide text
     * boxes. Their text is filled in by updateComponents with the file type or a remote-source
     * message.
     */
    private JPanel getBrokenPanel() 
    {
        ImageIcon icon = Tech4Learning.getIcon("wb/resources/iconWarning.png");
        
        msgBroken1 = new SimpleTextBoxComponent(
            Strings.Get("animationEditorBroken1", "XXX"), 
            200f
        );

        msgBroken1.setOpaque(false);
        msgBroken1.setFont(new Font("SansSerif", 0, 12));
        msgBroken1.setAlignment(SwingConstants.CENTER);    
        
        msgBroken2 = new SimpleTextBoxComponent(
            Strings.Get("animationEditorBroken2", "XXX"), 
            200f
        );
        
        msgBroken2.setOpaque(false);
        msgBroken2.setFont(new Font("SansSerif", 0, 12));
        msgBroken2.setAlignment(SwingConstants.CENTER);    
            
        JPanel p = new JPanel(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = normalInsets;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        p.add(new JLabel(icon), c);
        // Each gridy++ moves the next component down one row in the same column.
        c.gridy++;

        // Only the text rows stretch across the width; the icon row was added before fill was set,
        // so it keeps its natural size.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 1;
        p.add(msgBroken1, c);
        c.gridy++;
        
        p.add(msgBroken2, c);
        
        p.validate();
        
        return p;
    }    
    
    
    /**
     * returns the rows of components shown by this editor.
     */
    public JComponent[][] getComponents() 
    {
        // Rows in order: the title label, the warning panel alone, then the loop, controls and
        // autoplay boxes, each after a null entry.
        return new JComponent[][] {
            new JComponent[] { label, null },
            new JComponent[] { brokenPanel },
            new JComponent[] { null, loopCheckbox },
            new JComponent[] { null, controlsCheckbox },
            new JComponent[] { null, autoplayCheckbox }
        };
    }
    
    /**
     * updates components by editor
     */
    public void updateComponents()
    {
        VisualAnimationMember anim = getAnimation();
        if (anim == null) return;
        
        // Raised before the setSelected/setState calls and lowered at the end, so the listener
        // ignores the events they trigger.
        adjustingControls++;
        loopCheckbox.setSelected(anim.isLooping());
        loopMenuItem.setState(anim.isLooping());
        
        controlsCheckbox.setSelected(anim.isShowingControls());
        controlsMenuItem.setState(anim.isShowingControls());
        
        autoplayCheckbox.setSelected(anim.isAutoplay());
        autoplayMenuItem.setState(anim.isAutoplay());
        
        if ( anim instanceof VisualBrokenAnimationMember ) {
            
            VisualAnimationMember broken = (VisualAnimationMember) anim;
            File file = null;
            // Only a local SourceFile yields a File; any other source takes the remote-message
            // branch below.
            if ( broken.getSource() instanceof VisualAnimationMember.SourceFile ) {
                file = ((VisualAnimationMember.SourceFile)broken.getSource()).getFile();
            }
            
            brokenPanel.setVisible(true);
            if ( file != null ) {
        
                // Whatever MiscIO.getFileType returns is upper-cased and put into both warning
                // messages.
                String type = MiscIO.getFileType(file, false).toUpperCase(); 
                msgBroken1.setText(Strings.Get("animationEditorBroken1", type));
                msgBroken2.setText(Strings.Get("animationEditorBroken2", type));
                
            } else {
                
                msgBroken1.setText(Strings.Get("animationEditorRemoteBroken"));
                // The remote case has a single message, so the second box is cleared rather than
                // left showing an earlier file's text.
                msgBroken2.setText("");
                
            }
        } else {
            // Hidden for every non-broken animation, so the warning never lingers after the
            // selection changes.
            brokenPanel.setVisible(false);
        }
        adjustingControls--;
    }
    
    
}
