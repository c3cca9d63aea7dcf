package com.t4l.doc.swing;

import com.t4l.tree.DocumentNode;

import javax.swing.JFrame;

public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame {
	public ApplicationFrame() {
	}

	public ApplicationFrame(String title) {
		super(title);
	}
}
