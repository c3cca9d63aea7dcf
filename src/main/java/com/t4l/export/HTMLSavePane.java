package com.t4l.export;

import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.Accessory;
import com.t4l.swing.T4LSaveLocationPane;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HTMLSavePane extends T4LSaveLocationPane {

    /** see {{@link Serializable} */
    private static final long serialVersionUID = 1L;
    private NovelHTMLAccessory accessory;

    private final String projectType;

    private final boolean originallyDirectory;

    /**
     * @param parent parent window
     * @param document the document to save
     * @param extension the allowed extension (or "" if directories are allowed)
     * @param projectType the project type to use if the save location is on K12 Share
     */
    public HTMLSavePane(final Window parent, DocumentEditor document,
            final String extension, final String projectType) {
        super(parent, extension);
        this.projectType = projectType;
        setUI(new NovelSavePaneUI(this));

        // An empty extension means a directory save. This value is fixed at construction and keeps
        // the accessory visible even after setDirectory changes later.
        originallyDirectory = extension.length() == 0;
        setDirectory(originallyDirectory);

        accessory = new NovelHTMLAccessory();
        updateAccessory();
        // Seeds the zip state from the extension before read(null), so read picks it up as the
        // default. The listener in NovelHTMLAccessory then sets the suffix and the directory mode
        // to match.
        accessory.putClientProperty(HTMLAccessory.KEY_ZIP,
                (extension != null && extension.equals("zip")));
        accessory.read(null);

        setSaveName(document.getName());
        getLocationHistory().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateAccessory();
            }
        });
        // On K12 Share, only project locations whose extension ends in "html" and does not contain
        // "native" are offered. Every other kind of location passes through unchanged.
        setFilter(new IOLocationFilter() {
            @Override
            public IOLocation filter(IOLocation loc) {
                if (loc instanceof K12ShareProjectLocation) {
                    K12ShareProjectLocation k12ShareLoc = (K12ShareProjectLocation) loc;
                    if (k12ShareLoc.getExtension().endsWith("html")
                            && !k12ShareLoc.getExtension().contains("native")) {
                        return loc;
                    }
                    return null;
                }
                return loc;
            }
        });
    }
    
    

    /**
     * {@inheritDoc}
     * 
     * Updates the accessory to be shown/hidden as appropriate.
     * 
     * @param b for directory
     */
    @Override
    public void setDirectory(boolean b) {
        super.setDirectory(b);
        updateAccessory();
    }

    /**
     * Updates the accessory to be shown/hidden as appropriate.
     */
    protected void updateAccessory() {
        boolean useAccessory = false;
        if (originallyDirectory) {
            useAccessory = true;
        }
        // A K12 Share location always shows the accessory, so its default-project option can be
        // used.
        if (getLocationHistory().getLocation() instanceof K12ShareLocation) {
            useAccessory = true;
        }   
        if (useAccessory) {
            setAccessory(accessory);
        }
        else {
            setAccessory(null);
        }
    }

    @Override
    public IOLocation showDialog(final String key, Frame parent, String dialogTitle) {
        IOLocation toReturn = super.showDialog(key, parent, dialogTitle);
        // The default-project choice and the project type are applied only when a K12 Share
        // project location is picked.
        if (toReturn instanceof K12ShareProjectLocation) {
            ((K12ShareProjectLocation) toReturn).setDefault(accessory.defaultProject.isSelected());
            ((K12ShareProjectLocation) toReturn).setExtension(projectType);
        }
        return toReturn;
    }

    /**
     * Accessory used to configure zip and k12 default project options.
     */
    public static class HTMLAccessory extends Accessory {
        /** see {{@link Serializable} */
        private static final long serialVersionUID = 1L;
        /** client property key for whether the zip button is pressed: {@link Boolean} */
        public static final String KEY_ZIP = HTMLAccessory.class.getName()
                + ".zip";
        /**
         * client property key for whether the default project button is
         * pressed: {@link Boolean}
         */
        public static final String KEY_DEFAULT_PROJECT = HTMLAccessory.class
                .getName() + ".defaultProject";

        /**
         * An enumeration which indicates which options are available in the accessory.
         */
        public static enum Options {
            /** Zip option is available. */
            ZIP_AVAILABLE,
            /** Default project option is available. */
            DEFAULT_PROJECT_AVAILABLE,
            /** No options. */
            NONE;    
        }
        
        /** Invisible component used to fill space. */
        JPanel fluff = new JPanel();
        /** whether or not the user wants a zip file */
        LocalizedCheckBox zip = new LocalizedCheckBox("HTMLSavePane.ZipButton");
        /**
         * whether or not the user considers this project a default project
         */
        LocalizedCheckBox defaultProject = new LocalizedCheckBox(
                "HTMLSavePane.K12Share.DefaultProject");

        /** The available options. */
        Options options;

        /**
         * Constructs an accessory.
         * 
         * @param rightAligned if true, right aligment will be used,
         *            otherwise, left alignment
         * @param options the available options
         */
        public HTMLAccessory(boolean rightAligned, final Options options) {

            setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();

            if (rightAligned) {
                constraints.gridx = 0;
                constraints.gridy = 0;
                constraints.weightx = 0;
                constraints.weighty = 1.0;
                constraints.anchor = GridBagConstraints.WEST;
                constraints.insets = new Insets(3, 3, 3, 3);

                constraints.weightx = 1.0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                add(fluff, constraints);
                constraints.gridx++;

                constraints.fill = GridBagConstraints.NONE;
                constraints.weightx = 0;
                add(zip, constraints);
                constraints.gridx++;

                constraints.fill = GridBagConstraints.NONE;
                constraints.weightx = 0;
                add(defaultProject, constraints);
            }
            else {
                constraints.gridx = 0;
                constraints.gridy = 0;
                constraints.weightx = 0;
                constraints.weighty = 1;
                add(zip, constraints);
                constraints.gridx++;

                constraints.weightx = 0;
                add(defaultProject, constraints);
                constraints.gridx++;

                constraints.weightx = 1.0;
                constraints.anchor = GridBagConstraints.WEST;
                constraints.insets = new Insets(3, 3, 3, 3);
                constraints.fill = GridBagConstraints.HORIZONTAL;
                add(fluff, constraints);
            }
            setOptions(options);
            zip.setOpaque(false);
            fluff.setOpaque(false);
            defaultProject.setOpaque(false);
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    putClientProperty(KEY_ZIP, zip.isSelected());
                    putClientProperty(KEY_DEFAULT_PROJECT, defaultProject
                            .isSelected());
                }
            };
            zip.addActionListener(actionListener);
            defaultProject.addActionListener(actionListener);

            read(null);
        }

        /**
         * Sets the options.
         * @param options the options
         */
        public void setOptions(Options options) {
            this.options = options;
            if (Options.DEFAULT_PROJECT_AVAILABLE.equals(options)) {
                defaultProject.setVisible(true);
                zip.setVisible(false);
            }
            else if (Options.ZIP_AVAILABLE.equals(options)) {
                defaultProject.setVisible(false);
                zip.setVisible(true);
            }
            else {
                defaultProject.setVisible(false);
                zip.setVisible(false); 
            }
        }
        
        /**
         * {@inheritDoc}
         * 
         * @param source optional source for properties
         */
        @Override
        public void read(Map<String, Object> source) {
            // Client properties take priority over false, so a value seeded before read(null) is
            // kept. An entry in source overrides both.
            Boolean defaultValue = (Boolean) getClientProperty(KEY_DEFAULT_PROJECT);
            if (defaultValue == null) {
                defaultValue = false;
            }
            Boolean defaultZipValue = (Boolean) getClientProperty(KEY_ZIP);
            if (defaultZipValue == null) {
                defaultZipValue = false;
            }
            defaultProject.setSelected(getBoolean(source,
                    KEY_DEFAULT_PROJECT, defaultValue));
            zip.setSelected(getBoolean(source,
                    KEY_ZIP, defaultZipValue));
            // Writes the chosen values back as client properties, which fires the property
            // listeners, such as the zip listener that changes the suffix and directory mode.
            putClientProperty(KEY_ZIP, zip.isSelected());
            putClientProperty(KEY_DEFAULT_PROJECT, defaultProject
                    .isSelected());
        }

        /**
         * {@inheritDoc}
         * 
         * @param dest required destination for properties
         */
        @Override
        public void save(Map<String, Object> dest) {
            // A hidden option always saves as false, even if its box is still checked.
            dest.put(KEY_ZIP, zip.isVisible() && zip.isSelected());
            dest.put(KEY_DEFAULT_PROJECT, defaultProject.isVisible() && defaultProject.isSelected());
        }
    }

    @Override
    public HTMLAccessory getAccessory() {
        return accessory;
    }

    /**
     * Accessory used to configure zip and k12 default project options.
     */
    class NovelHTMLAccessory extends HTMLAccessory {
        /** see {{@link Serializable} */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs an accessory.
         */
        public NovelHTMLAccessory() {
            super(true, Options.ZIP_AVAILABLE);
            addPropertyChangeListener(KEY_ZIP, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    Boolean zipValue = (Boolean) e.getNewValue();
                    // A zip choice means saving as a single .zip file. Clearing it goes back to a
                    // directory with no suffix.
                    if (zipValue) {
                        setSuffix("zip");
                        setDirectory(false);
                    }
                    else {
                        setSuffix("");
                        setDirectory(true);
                    }
                }
            });

            getLocationHistory().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // K12 Share takes precedence over the zip option. The zip option is offered
                    // only when the pane was created for a directory save.
                    if (getLocationHistory().getLocation() instanceof K12ShareLocation) {
                        setOptions(Options.DEFAULT_PROJECT_AVAILABLE);
                    }
                    else if (originallyDirectory) {
                        setOptions(Options.ZIP_AVAILABLE);
                    }
                    else {
                        setOptions(Options.NONE);
                    }
                }
            });
        }
    }
}
