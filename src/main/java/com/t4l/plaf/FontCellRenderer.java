package com.t4l.plaf;

import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renders each font name in its own font when that font can display the name. You probably want to create an
 * instance of this class once when you create your combobox.<P>
 * <CODE>
 * <PRE>
 * JComboBox fonts = new JComboBox(fontNames);
 * FontCellRenderer fcr = new FontCellRenderer(fonts);
 * fonts.setRenderer(fcr);
 * </PRE>
 * </CODE>
 */
public class FontCellRenderer extends JLabel implements ListCellRenderer<String>
{
    /**
     * Size used when there is no list to take a size from, and the size at which each font is
     * first created before being derived to the cell size.
     */
    public static final float defaultFontSize = 14;
    private static final long serialVersionUID = 1L;
    private static final String PREFERENCE_PREFIX = "FontCellRenderer.renderable";
    /**
     * Shared by every renderer; keys join the font name and the size, so "Arial" at 14 is stored
     * under "Arial14.0".
     */
    static Hashtable<String, FontValue> fontTable;
    static final Font defaultFont;

    JComponent trigger;

    /**
     * Cached font and display decision for one font name at one size.
     */
    private static class FontValue
    {
        Font font;
        boolean showNameInFont = false;

        FontValue(String fontName, float fontSize)
        {
            font = getFont(fontName);
            font = font.deriveFont(fontSize);

            // Check the preference system for this font
            String prefKey = PREFERENCE_PREFIX + "." + fontName;
            // The decision is stored in roaming preferences, so a font is tested only once; a
            // stored value wins over a fresh test.
            String prefValue = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(prefKey,
                null);
            if(prefValue == null)
            {
                // the name is shown in its own font only if the font can display every character of it
                prefValue = Boolean.toString(font.canDisplayUpTo(fontName) == -1);

                if(PreferenceManager.roaming != null)
                {
                    PreferenceManager.roaming.setString(prefKey, prefValue);
                }
            }

            // Any stored value other than exactly "true" falls back to the default font.
            showNameInFont = "true".equals(prefValue);
        }
    }

    /**
     * FontInitialization.start() runs before anything here reads fonts or UIManager.
     */
    static
    {
        FontInitialization.start();
        fontTable = new Hashtable<String, FontValue>();
        defaultFont = UIManager.getFont("ComboBox.font");  // the combo box's default font
    }

    /**
     * One derived default font per size, kept per instance; keys are boxed Floats, so 14 and 14.0f
     * map to the same entry.
     */
    Map<Number, Font> defaultFontMap = new HashMap<Number, Font>();

    private Font getDefaultFontWithSize(float fontSize)
    {
        Font font = defaultFontMap.get(fontSize);
        if(font == null)
        {
            font = defaultFont.deriveFont(fontSize);
            defaultFontMap.put(fontSize, font);
        }
        return font;
    }

    /**
     * Constructor for the FontCellRenderer
     */
    public FontCellRenderer(JComponent triggerComponent)
    {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.LEFT);

        trigger = triggerComponent;
        // The trigger is needed on every render to check whether it is showing, so null is refused
        // here rather than later.
        if(trigger == null)
        {
            throw new NullPointerException();
        }
    }

    public JLabel getListCellLabel(JList<? extends String> list, String value, int index, boolean isSelected,
        boolean cellHasFocus)
    {
        return getListCellLabel(list, value, index, isSelected, cellHasFocus, false);
    }

    /**
     * thread unsafe method.
     * 
     * @param forceFontUpdate
     *            update the label even if the combobox is not showing
     */
    protected JLabel getListCellLabel(JList<? extends String> list, String value, int index, boolean isSelected,
        boolean cellHasFocus, boolean forceFontUpdate)
    {

        String fontName = value;

        // A cell index of -1 means the combo box's own display area, which is drawn transparent.
        setOpaque(index != -1);

        // updting the combo box is expensive and requires the font value to be set.
        boolean isShowing = false;
        // While the combo box is hidden, no font is built or tested, because creating a Font for
        // every name is expensive.
        isShowing = trigger.isShowing();

        float fontSize = list == null ? defaultFontSize : list.getFont().getSize2D();
        if(!forceFontUpdate && // don't do it
            !isShowing // and the combobox isn't showing
        )
        {
            setText(fontName);
            if(list == null || list.getFont() == null)
            {
                // With no list font, the size is always defaultFontSize, regardless of fontSize.
                super.setFont(defaultFont.deriveFont(defaultFontSize));
            }
            else
            {
                super.setFont(getDefaultFontWithSize(fontSize));
            }
        }
        else
        {
            // A null value only clears the text, so colors and border keep whatever the previous
            // cell left behind.
            if(fontName == null)
            {
                setText("");
            }
            else
            {
                // The key includes the size, so the same font in lists with different sizes is
                // cached separately.
                String fontKey = fontName + fontSize;
                FontValue fv = fontTable.get(fontKey);
                if(fv == null)
                {
                    fv = new FontValue(fontName, fontSize);
                    fontTable.put(fontKey, fv);
                }

                if(fv.showNameInFont)
                {
                    // super.setFont is needed because this class's own setFont ignores every call.
                    super.setFont(fv.font);
                }
                else
                {
                    super.setFont(getDefaultFontWithSize(fontSize));
                }

                setText(fontName);

                if(isSelected)
                {
                    setBackground(UIManager.getColor("ComboBox.selectionBackground"));
                    setForeground(UIManager.getColor("ComboBox.selectionForeground"));
                }
                else
                {
                    setBackground(UIManager.getColor("ComboBox.background"));
                    setForeground(UIManager.getColor("ComboBox.foreground"));
                }
                // Border insets are 7 pixels above and below and 2 on each side.
                setBorder(BorderFactory.createEmptyBorder(7, 2, 7, 2));
            }
        }

        return this;
    }

    /**
     * the label's font cannot be set from outside; it is chosen per cell.
     */
    @Override
    public void setFont(Font f)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
     * boolean, boolean)
     */
    public Component getListCellRendererComponent(JList<? extends String> listbox, String value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
        return getListCellLabel(listbox, value, index, isSelected, cellHasFocus, false);
    }

    protected static Font getFont(String fontName)
    {
        // The size is truncated to an int, so a fractional default would be lost here; callers
        // derive the real size afterwards.
        return new Font(fontName, Font.PLAIN, (int) defaultFontSize);
    }
}
