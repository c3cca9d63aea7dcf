/*
 * Lets the user switch a text effect animation on or off and choose its effect and option for the
 * selected visual members, with each text or text-bubble selection redirected to its parent bubble
 * or itself. Every change is an undoable ChangeTextAnimationAction handed to the action manager,
 * which records each member's previous animation and active flag so undo can restore them. The
 * compact row (check box, effect combo box, edit button) and the detailed panel reload from the
 * leading target member. Counters named adjusting silence the listeners while controls are filled
 * in code, so reloading never performs an action.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.TrivialAnimation;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.ObjectAnimationEffectAnimation;
import com.t4l.text.effects.TextAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.effects.ManagedTextAnimation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Editor for assiging animations text objects.
 *  <p>
 *
 * @see        Animation
 */
public class TextAnimationEditor extends Editor {
  
  /*
   * Manages changes to text animations
   */
  public static class ChangeTextAnimationAction extends AsynchronousAction {

  	private static final long serialVersionUID = 1L;
  	
    /**
     * A null managedObjectAnimation means "keep each member's current effect", so this constructor
     * also serves plain on/off toggles; the superclass constructor may throw LockedException.
     */
    public ChangeTextAnimationAction(Action.InitiatingActionContext newActionContext,
                                     VisualMember[] objects,
                                     boolean active,
                                     ManagedTextAnimation managedObjectAnimation) throws LockedException {
      super(newActionContext, objects);
      this.active = active;
      this.animation = managedObjectAnimation;
    }

    
    /**
     * Snapshots every member's animation and active flag before changing it; undoWork indexes
     * these arrays by position in getChangedObjects, so both calls must return the members in the
     * same order.
     */
    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      DocumentNode[] changed = getChangedObjects(context);
      oldAnimations = new ManagedTextAnimation[changed.length];
      oldActives = new boolean[changed.length];
      
      for (int i = 0; i < changed.length; i++) {
        VisualMember m = (VisualMember)changed[i];
        oldAnimations[i] = m.getTextEffectAnimation();
        oldActives[i] = m.isTextEffectAnimationActive();
        // A given animation is set on every member as one shared instance; with null, only members
        // lacking an effect get a default, so toggling the flag never replaces an effect already
        // chosen.
        if (animation != null) {
          m.setTextEffectAnimation(animation );
        }else if ( !m.hasTextEffectAnimation()){
          m.setTextEffectAnimation(getDefaultAnimation(m));
        }
        m.setTextEffectAnimationActive(active);
      }
    }
    /**
     * Text and text bubbles default to a fade in; any other member defaults to a fly-in from the
     * west.
     */
    private ManagedTextAnimation getDefaultAnimation(VisualMember m) {
      if ( VisualMemberUtils.isTextOrTextBubble(m)){
        return new ManagedTextAnimation("effects.fade","effects.in");
      }else{
        return new ManagedTextAnimation("effects.flyIn","effects.fromWest");
      }
    }


    /**
     * Restores each member's saved animation and flag in the same index order doWork used to
     * record them.
     */
    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      DocumentNode[] changed = getChangedObjects(context);
      for (int i = 0; i < changed.length; i++) {
        VisualMember m = (VisualMember)changed[i];
        m.setTextEffectAnimation(oldAnimations[i]);
        m.setTextEffectAnimationActive(oldActives[i]);
      }
    }


    /**
     * Returning false keeps every change a separate undo step instead of merging it with an
     * earlier action.
     */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
      return false;
    }


    /**
     * Flag written to every member; the on/off buttons and setEffect pass true, the check box
     * passes its own state.
     */
    private boolean active;
    private ManagedTextAnimation animation;
    /**
     * Filled by doWork, one entry per changed object, and read back by undoWork.
     */
    private ManagedTextAnimation oldAnimations[];
    private boolean oldActives[];
  }

  public TextAnimationEditor(FRWindow w) {
    super(w);
    
    // Built before the listeners so the edit button and updateComponents always have a panel to
    // work with.
    detailedPanel = new DetailedPanel();

    // update current selection's animation properties accordingly
    animationComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Non-zero while updateComponents rebuilds the combo box, so programmatic selection does
        // not start an action.
        if (adjusting > 0) {
          return;
        }
        // Changing the selection also fires DESELECTED for the old item; acting only on SELECTED
        // gives one action per pick, using the effect's first option, or null when it has none
        // (effect with options {a, b} gives a).
        if (e.getStateChange() == ItemEvent.SELECTED) {
          String effect = (String)animationComboBox.getSelectedItem();
          String[] options = TextAnimationManager.getOptions(effect);
          String option = null;
          if ( options!= null && options.length > 0){
            option = options[0];
          }
          setEffect(effect, option);
        }
      }
    });
    // render the items in the combo box in their local language
    animationComboBox.setRenderer(new ListCellRenderer(){
      public Component getListCellRendererComponent(JList list,
          Object value, int index, boolean isSelected, 
          boolean cellHasFocus) {
        // Combo box items are localization keys; a null value becomes an empty key, and the
        // tooltip shows the localized text.
        String key = (value != null ? (String)value : "");
        LocalizedLabel label=new LocalizedLabel(key);
        label.setToolTipText(Strings.Get(key));
        return label;
      }
    });
    
    // update current selection's animation active
    animateCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (adjusting > 0) {
          return;
        }
        // Passes no animation, so only the active flag changes and members without an effect
        // receive the default one.
        setAnimationActive(animateCheckBox.isSelected());
      }
    });

    editButton.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showSubpanel(detailedPanel, "ObjectAnimationEditor.Animate");
      }
    });

  }


  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] {
        ChangeTextAnimationAction.class
    });
  }


  public boolean acceptsObject(DocumentNode obj) {
    return (obj instanceof VisualMember);
  }


  public void updateEditorLocale(Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    // A null locale falls back to the platform default; the detailed panel is updated here because
    // it is not among the components returned by getComponents.
    super.updateEditorLocale(locale);
    Localization.update(detailedPanel, locale);
  }


  public JComponent[][] getComponents() {
    // A single row holding the check box, effect combo box and edit button.
    return new JComponent[][] {
        {
          animateCheckBox, animationComboBox, editButton
        }
    };
  }


  public boolean acceptsSelection() {
    return acceptsAllInSelection(true);
  }


  /**
   * Fills the check box and combo box from the leading member; with no leading member the check
   * box keeps its old state and the combo box shows its first entry.
   */
  public void updateComponents() {
    VisualMember leading = getLeadingTargetMember();
    adjusting++;
    ManagedTextAnimation anim = null;
    if (leading != null) {
      animateCheckBox.setSelected(leading.isTextEffectAnimationActive());
      anim = leading.getTextEffectAnimation();
    }
    updateAnimationComboBox(anim);
    adjusting--;
    // Runs after the counter drops back, because the panel guards its own listeners with its own
    // counter.
    detailedPanel.load();
  }

  
  /**
   * Rebuilds the model from the effect names valid for all targets; with no targets the old model
   * stays, and the combo box is enabled only while the check box is selected.
   */
  private void updateAnimationComboBox(ManagedTextAnimation animation) {
    VisualMember[] targets = getTargetMembers();
    if (targets.length == 0) return;
    
    Vector<String> effects = new Vector<String>();
    String[] currentEffects = TextAnimationManager.getNames(targets);
    for(String effect: currentEffects) {
      effects.add(effect);
    }
    animationComboBox.setModel(new DefaultComboBoxModel<String>(effects));
    if (animation != null) {
      animationComboBox.setSelectedItem(animation.getName());
    }
    else {
      animationComboBox.setSelectedIndex(0);
    }
    animationComboBox.setEnabled(animateCheckBox.isSelected());
  }

  /**
   * A counter rather than a flag, so nested programmatic updates stay silent until the outermost
   * one finishes.
   */
  int adjusting = 0;

  /**
   * Text or text-bubble selections are mapped to the parent bubble or the node itself; anything
   * that is not a VisualMember yields null.
   */
  public VisualMember getLeadingTargetMember() {
    DocumentNode obj = getSelectionModel().getLeadingSelection();
    if ( VisualMemberUtils.isTextOrTextBubble(obj)){
      obj  = VisualMemberUtils.getParentBubbleOrSelf(obj);
    }
    if (obj instanceof VisualMember) {
      return (VisualMember)obj;
    }
    return null;
  }


  /**
   * Keeps only VisualMember instances from the selection, then replaces each text or text-bubble
   * entry with its parent bubble or itself, in place.
   */
  public VisualMember[] getTargetMembers() {
    DocumentNode[] obj = getSelection();
    if ( obj == null){
      return new VisualMember[0];
    }
    VisualMember[] members = (VisualMember[]) (VisualMember[])DocumentNodeUtils.isolateInstancesOf(obj,
        VisualMember.class);
    for ( int i = 0; i < members.length ; i++){
      if ( VisualMemberUtils.isTextOrTextBubble(members[i])){
        members[i] = (VisualMember) VisualMemberUtils.getParentBubbleOrSelf(members[i]);
      }
    }
    return members;
  }


  /**
   * Empty target lists perform nothing; a LockedException is only logged, leaving every member
   * unchanged.
   */
  public void setAnimationActive(boolean active) {
    VisualMember[] selection = getTargetMembers();
    if (selection.length == 0) {
      return;
    }
    try {
      ChangeTextAnimationAction action;
      action = new ChangeTextAnimationAction(
          getDocumentEditor()
              .getActionManager().newActionContext(),
          selection, active, null
          );
      appFrame.getActionManager().perform(action);
    } catch (LockedException e) {
      ErrorManager.println(e);
    }

  }


  /**
   * Always turns the animation on with a fresh ManagedTextAnimation; a null option is passed
   * through, and the current selection is restored once the action completes.
   */
  public void setEffect(String effect, String option) {
    VisualMember[] selection = getTargetMembers();
    if (selection.length == 0) {
      return;
    }
    System.out.println("setting effect : "  + effect + " " + option);
    try {
      ChangeTextAnimationAction action;
      action = new ChangeTextAnimationAction(
          getDocumentEditor()
              .getActionManager().newActionContext(),
          selection, true, new ManagedTextAnimation(effect,option));
      action.setSelectionAfterAction(getSelection());
      appFrame.getActionManager().perform(action);
    } catch (LockedException e) {
      ErrorManager.println(e);
    }
  }

  DetailedPanel detailedPanel = null;
  // buttons to choose animation
  private final LocalizedComboBox animationComboBox = new LocalizedComboBox();
  private final LocalizedCheckBox animateCheckBox = new LocalizedCheckBox(
      "ObjectAnimationEditor.AnimateLabel");
  private final LocalizedButton editButton = new LocalizedButton(
      "ObjectAnimationEditor.Edit");

  /**
   * Detailed view with on/off radio buttons, a list of effects, a combo box of options for the
   * chosen effect and a scaled live preview of the first target's canvas.
   */
  protected class DetailedPanel extends JPanel {

    public DetailedPanel() {

      setOpaque(false);
      
      ButtonGroup bg = new ButtonGroup();
      bg.add(onButton);
      bg.add(offButton);
      
      onButton.setToolTipText("ObjectAnimationEditor.OnTip");
      offButton .setToolTipText("ObjectAnimationEditor.OffTip");

      JScrollPane scrollPane = new JScrollPane(effects);
      effects.setVisibleRowCount(5);
      effects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      preview.setBorder(BorderFactory.createBevelBorder(1));

      InspectorGridBagLayout layout = new InspectorGridBagLayout(this);

      layout.addRow(onOffLabel, new JComponent[] {onButton, offButton});
      layout.addRow(effectsLabel, scrollPane, true);
      layout.addRow(optionsLabel, options, true);
      layout.addRow(previewLabel, preview, false);

      onButton.addActionListener(onOffListener);
      offButton.addActionListener(onOffListener);
      effects.addListSelectionListener(effectsListener);
      options.addActionListener(optionsListener);
      
      // Only the width is replaced; the height stays the list's natural height for five visible
      // rows.
      Dimension d = scrollPane.getPreferredSize();
      d.width = 20;
      scrollPane.setMaximumSize(d);
      scrollPane.setPreferredSize(d);
    }

    /**
     * Order matters: getEffect and getOption return null while the off button is selected, so
     * loadActive must set the buttons first, and loadPreview reads the effect that loadEffects
     * selects.
     */
    public void load() {
      VisualMember leading = getLeadingTargetMember();
      if (leading == null) {
        return;
      }
      loadActive();
      loadEffects();
      loadPreview();
    }
    
    public void showPanel() {
      load();
    }

    public void hidePanel() {
    }

    LocalizedLabel onOffLabel = new LocalizedLabel("ObjectAnimationEditor.AnimateLabel");
    LocalizedRadioButton onButton = new LocalizedRadioButton("ObjectAnimationEditor.On");
    LocalizedRadioButton offButton = new LocalizedRadioButton("ObjectAnimationEditor.Off");

    JList effects = new JList();
    LocalizedComboBox options =new LocalizedComboBox();
    
    LocalizedLabel effectsLabel = new LocalizedLabel("TextEffectLabel");
    LocalizedLabel optionsLabel = new LocalizedLabel("TextEffectOptionsLabel");

    LocalizedLabel previewLabel = new LocalizedLabel("TextEffectPreviewLabel");
    JPanel previewPanel = new JPanel();

    AnimationPanel preview = new AnimationPanel( null, true, false);
    
    /**
     * Only starts an action when the requested state differs from the leading member's, so
     * pressing the already-selected button adds no undo step.
     */
    ActionListener onOffListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        VisualMember leading = getLeadingTargetMember();
        if (leading == null) {
          return;
        }
        boolean enableStuff = false;
        if (e.getSource() == onButton) {
          enableStuff = true;
          if (!leading.isTextEffectAnimationActive()) {
            setAnimationActive(true);
          }
        } else if (e.getSource() == offButton) {
          enableStuff = false;
          if (leading.isTextEffectAnimationActive()) {
            setAnimationActive(false);
          }
        }
        MiscAWT.setEnabled(detailedPanel,
            enableStuff, new Component[] {
              onOffLabel, onButton, offButton
            });
      }
    };

    /**
     * Inside this class, adjusting means the panel's own counter, raised by loadEffects and
     * updateOptionsData.
     */
    ListSelectionListener effectsListener = new  ListSelectionListener(){
      int lastSelectedIndex = 0;
      public void valueChanged(ListSelectionEvent e) {
        if ( adjusting > 0){
          return; // happens during load!
        }
        int i = effects.getSelectedIndex();
        // A cleared selection is put back to the last index, which fires this listener again with
        // a valid index; the list therefore always keeps one effect selected.
        if (  i < 0 ){
          effects.setSelectedIndex(lastSelectedIndex);
          return;
        }else{
          lastSelectedIndex = i;
        }
        VisualMember[] targets = getTargetMembers();
        if ( targets.length == 0 ) return;
        // Options are rebuilt before setEffect so getOption reads the new effect's options rather
        // than the previous effect's.
        updateOptionsData(targets);
        setEffect(getEffect(),getOption() );
      }
    };

    ActionListener optionsListener = new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        if ( adjusting  > 0){
          return; // happens during load!
        }
        // Applies the current effect with the newly chosen option; refills during
        // updateOptionsData are ignored by the counter.
        setEffect(getEffect(),getOption() );
      }
    };

    /**
     * Untranslated effect and option names, parallel to the displayed entries; the list shows
     * translated text, so getEffect and getOption map a selected index back through these arrays.
     */
    String[] currentEffects;
    String[] currentOptions;
    
    /**
     * Sets the radio buttons and enabled state from the leading member under the counter, so the
     * on/off listener's effects stay out of the load.
     */
    private void loadActive() {
      VisualMember target = getLeadingTargetMember();
      if (target == null) {
        return;
      }
      adjusting++;
      boolean active = target.isTextEffectAnimationActive();
      MiscAWT.setEnabled(this, active, new Component[] {
          onButton, offButton, onOffLabel
      });

      if (active) {
        onButton.setSelected(true);
      } else {
        offButton.setSelected(true);
      }
      adjusting--;
    }

    /**
     * Effects are loaded before options because updateOptionsData reads the effect just selected
     * in the list.
     */
    private void loadEffects() {
      VisualMember[] targets = getTargetMembers();
      if (targets.length == 0) {
        return;
      }
      adjusting++;
      updateEffectsData(targets);
      updateOptionsData(targets);
      adjusting--;
    }

    // load the list of effects for the given targets
    private void updateEffectsData(VisualMember[] targets) {
      Vector<String> vector = new Vector<String>();
      currentEffects = TextAnimationManager.getNames(targets);
      for (int i = 0; i < currentEffects.length; i++) {
        vector.add(Strings.Get(currentEffects[i]));
      }
      effects.setListData(vector);
      // select the first target's effect, or the first entry if it has none
      ManagedTextAnimation animation = targets[0].getTextEffectAnimation();
      if (animation != null){
        // Selection is by translated text, matching the entries the list displays.
        effects.setSelectedValue(Strings.Get(animation.getName()), true);
      } else {
        effects.setSelectedIndex(0);
      }
    }

    private void loadPreview() {
      VisualMember leading = getLeadingTargetMember();
      if (leading == null) {
        return;
      }
      // Preview is capped at 100 by 75; a size of 5 or less in either direction falls back to the
      // full 100 by 75.
      int maxWidth = Math.min(preview.getWidth(), 100);
      int maxHeight = Math.min(preview.getHeight(), 75);
      if (maxWidth <= 5 || maxHeight <= 5) { // probably not initialized yet
        maxWidth = 100;
        maxHeight = 75;
      }
      FRWindow w = (FRWindow)appFrame;
      VisualCanvasGroup visualRoot = (VisualCanvasGroup)w.getVisualRoot();
      
      // Despite its name this holds height over width; for an 800 by 600 canvas it is 0.75, giving
      // 75 rows, not under 75, so the else branch yields 75 high and 100 wide. A 1000 by 500
      // canvas gives 0.5, so 100 wide and 50 high.
      float widthRatio = (float)visualRoot.getHeight() /
          (float)visualRoot.getWidth();
      Dimension d = new Dimension();
      if (widthRatio * maxWidth < maxHeight) {
        d.width = maxWidth;
        d.height = (int)(maxWidth * widthRatio + .5);
        
      }
      else {
        d.height = maxHeight;
        d.width = (int)(maxHeight / widthRatio + .5);
      }
      
      Animation animation = getAnimation(d);
      if (animation == null) {
        return;
      }

      preview.setAnimation(animation);
      preview.start();
    }


    /**
     * Previews the first target's canvas; with no effect (off or nothing selected) it shows the
     * canvas unanimated, scaled to the given size.
     */
    protected Animation getAnimation(Dimension size) {
      VisualMember[] animatedMembers = getTargetMembers();
      if (animatedMembers.length == 0) {
        return null;
      }
      
      VisualMember animatedMember = animatedMembers[0];
      VisualCanvas sourceCanvas = (VisualCanvas) animatedMember.getCanvas(); 

      String effect = getEffect();
      if ( effect == null ) {
        return  new ScaledAnimation(new TrivialAnimation(sourceCanvas), false, size.width, size.height, true);
      }

      FRWindow w = (FRWindow)appFrame;
      VisualCanvasGroup visualRoot = (VisualCanvasGroup)w.getVisualRoot();
      
      Dimension canvasSize = new Dimension(visualRoot.getWidth(), visualRoot.getHeight());
      // Maps canvas coordinates to preview coordinates; a 100 by 75 preview of an 800 by 600
      // canvas scales both axes by 0.125.
      float xScale = (float)size.width / (float)canvasSize.width;
      float yScale = (float)size.height / (float)canvasSize.height;
      AffineTransform scale = new AffineTransform( new double[] {xScale,0,0,yScale,0,0});
      ObjectAnimationEffectAnimation effectAnimation =
          new ObjectAnimationEffectAnimation(sourceCanvas, sourceCanvas.getDuration());
      effectAnimation.setTransform(scale);
      return effectAnimation;
    }
    
    /**
     * Null when nothing is selected, when animation is off, or when the index lies outside
     * currentOptions, as with the placeholder entry shown for an effect without options.
     */
    private String  getOption() {
      if ( options == null || options.getSelectedIndex() == -1 ){
        return null;
      }
      if (offButton.isSelected()) {
        return null;
      }
      int index = options.getSelectedIndex();
      if ( currentOptions != null && currentOptions.length > index){
        return currentOptions[index];
      }
      return null;
    }
    
    /**
     * Null when animation is off or nothing is selected; otherwise returns the untranslated name
     * for the selected list index.
     */
    private String  getEffect() {
      if ( effects == null  ){
        return null;
      }
      if (offButton.isSelected()) {
        return null;
      }
      int index = effects.getSelectedIndex();
      if ( index == -1){
        return null;
      }
      if ( currentEffects != null && currentEffects.length > index){
        return currentEffects[index];
      }
      return null;
    }
    
    int adjusting = 0;

    /**
     * Options come from the effect currently selected in the list. Without options the box is
     * disabled and shows a placeholder key; otherwise it is enabled only if the first target is
     * active, and selects the first target's stored option when it is listed.
     */
    private void updateOptionsData(VisualMember[] targets) {
      adjusting ++;
      options.removeAllItems();
      String transition = getEffect();
      if ( transition == null){
        currentOptions = null;
      }else{
        currentOptions =  TextAnimationManager.getOptions(transition);
      }
      String option = null;
      if ( currentOptions == null || currentOptions.length == 0){
        options.setEnabled(false);
        options.addItem("TextEffectNoOptions");
      }else{
        ManagedTextAnimation animation = targets[0].getTextEffectAnimation();
        if (animation !=  null){
          option = animation.getOption();
        }
        options.setEnabled(targets[0].isTextEffectAnimationActive());
        for ( int i = 0; i < currentOptions.length; i++){
          options.addItem(currentOptions[i]);
          if ( currentOptions[i].equals(option)){
            options.setSelectedIndex(i);
          }
        }
      }
      // Only the width is replaced, so the box keeps its natural height, as the effects list does.
      Dimension d = options.getPreferredSize();
      d.width = 20;
      options.setMaximumSize(d);
      options.setPreferredSize(d);
      adjusting --;
    }
  }
}
