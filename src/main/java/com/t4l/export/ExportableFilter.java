package com.t4l.export;

/**
 * A filter which may be used to inject arbitrary behavior into {@link AbstractExporter}
 * before each exportable is exported.
 * @see AbstractExporter#getFilter()
 */
public interface ExportableFilter {
    /** Filters the exportable.
     * @param exportable an exportable or null
     * @param exporter the exporter
     * @return a non-null filtered exportable or null
     */
    public Exportable filterExportable(Exportable exportable, AbstractExporter exporter);
}
