package com.t4l.geom;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A rectangle with double precision that is stored by serialization, for models saved that way.
 */
public class SerializableRectangle2D extends Rectangle2D.Double implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A copy of the given rectangle. */
    public SerializableRectangle2D(Rectangle2D r) {
        // The values are copied, so later changes to r do not reach this rectangle.
        super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
}
