/*
 * Checks that the localized Swing components and localized strings pick up a change of locale.
 * Each test writes an English table and a French one into a temporary folder and loads them as one
 * Strings object. The first test builds a component tree with a nested panel and a menu, switches
 * the locale and has Localization.update walk the tree. The second test checks that strings with
 * arguments, and compound strings built from them, are resolved when read and not when built.
 */
package com.t4l.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.util.Strings;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizationTest
{
    @TempDir
    File dir;

    /** An English table and a French one beside it. */
    private Strings strings(String english, String french) throws IOException
    {
        // The French table is written first, under the base name with _fr, so it is already beside
        // the English file when that file is loaded.
        write("t_fr.properties", french);
        return Strings.loadStrings(write("t.properties", english), null);
    }

    private File write(String name, String text) throws IOException
    {
        // Files go into the folder JUnit creates for the test, written as UTF-8.
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    void componentsReadTheirTextsAgainWhenTheLocaleChanges() throws IOException
    {
        Strings s = strings("save=Save\nsaveTip=Saves the file\nsaveMnemonic=S\ntitle=Title\n",
            "save=Enregistrer\nsaveTip=Enregistre le fichier\nsaveMnemonic=E\ntitle=Titre\n");
        LocalizedButton button = new LocalizedButton(s, "save");
        LocalizedLabel inMenu = new LocalizedLabel(s, "title");
        LocalizedLabel renamed = new LocalizedLabel(s, "title");
        // A text set directly replaces the localized key; the last assertion checks it survives
        // the update.
        renamed.setText("My project");
        JPanel inner = new JPanel();
        inner.add(button);
        JMenu menu = new JMenu();
        // The label sits inside a menu and the button inside an inner panel, so the update must
        // reach children of containers and menus too.
        menu.add(inMenu);
        JPanel panel = new JPanel();
        panel.add(inner);
        panel.add(menu);
        panel.add(renamed);
        assertEquals("Save", button.getText());
        assertEquals("Saves the file", button.getToolTipText());
        assertEquals(KeyEvent.VK_S, button.getMnemonic());

        s.setLocale(Locale.FRENCH);
        // Setting the locale on the Strings object alone does not change shown text; the tree walk
        // makes each component read its texts again.
        Localization.update(panel, Locale.FRENCH);
        assertEquals("Enregistrer", button.getText());
        assertEquals("Enregistre le fichier", button.getToolTipText());
        assertEquals(KeyEvent.VK_E, button.getMnemonic());
        assertEquals("Titre", inMenu.getText());
        // a text set as it is no longer follows the locale
        assertEquals("My project", renamed.getText());
    }

    @Test
    void localizedStringsFillTheirArgumentsInTheCurrentLocale() throws IOException
    {
        Strings s = strings("frame=Frame {0} of {1}\n", "frame=Image {0} sur {1}\n");
        // The arguments fill the placeholders: {0} becomes 3 and {1} becomes 5.
        LocalizedString frame = new LocalizedString.Basic(s, "frame", new String[] {"3", "5"});
        LocalizedString text = new LocalizedString.Complex().append(frame).append("\n")
            .append(new LocalizedString.Basic(s, "noSuchKey", null));
        // A key missing from the table yields the key itself, here noSuchKey.
        assertEquals("Frame 3 of 5\nnoSuchKey", text.getLocalizedText());

        s.setLocale(Locale.FRENCH);
        // The same object built in English now reads in French, so the text is looked up each time
        // it is read.
        assertEquals("Image 3 sur 5", frame.toString());
        assertEquals("Image 3 sur 5\nnoSuchKey", text.getLocalizedText());
    }
}
