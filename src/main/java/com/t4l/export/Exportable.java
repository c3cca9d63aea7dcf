package com.t4l.export;

/**
 * Marks the parts of a document an exporter writes out one by one (pages, pictures, text boxes),
 * so export filters can pass or drop them.
 */
public interface Exportable {
}
