package com.t4l.export;

import com.t4l.visual.VisualTextBox;

/**
 * Filter which drops name text boxes so they are not exported.
 */
public class HideStudentNameFilter implements ExportableFilter {

    @Override
    public Exportable filterExportable(Exportable exportable,
            AbstractExporter exporter) {

        // A name text box is dropped by returning null, so it is left out of the export. Anything
        // else is returned unchanged.
        boolean isNameTextBox = VisualTextBox.isNameTextBox(exportable);
        
        
        if (isNameTextBox) {
            return null;
        }
        return exportable;
    }

}
