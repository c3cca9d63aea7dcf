package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * Whether the drawing tools give way to the selection tool once a shape, a polygon or a freehand
 * line is drawn.
 */
public class DrawingShapePreference extends KeyedPreference
{
	public DrawingShapePreference()
	{
		super("DrawingShapePreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		addCheckBox("DrawingShapePreference.AfterShape", null, "changeToolsAfterShapeCompletion", true);
		addCheckBox("DrawingShapePreference.AfterPolygon", null, "changeToolsAfterPolygonCompletion", true);
		// Freehand drawing is the only one that keeps its tool by default.
		addCheckBox("DrawingShapePreference.AfterFreehand", null, "changeToolsAfterFreehandCompletion", false);
		finishPanel();
	}
}
