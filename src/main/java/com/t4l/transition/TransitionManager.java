package com.t4l.transition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The transitions the programs offer, by key: the default ones and the built-in ones. Saved
 * transitions are read back as these.
 */
public class TransitionManager {
	private static final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();

	/** Registers the transitions; calling it again changes nothing. */
	public static synchronized void initialize() {
		// A filled map means the registration has been done, so later calls return at once.
		if (!transitions.isEmpty())
			return;
		register(DefaultTransitions.NoTransition);
		for (Transition t : BricTransitionRenderer.ALL)
			register(t);
	}

	private static void register(Transition t) {
		// A second transition with the same key replaces the first but keeps the first one's place
		// in the order.
		transitions.put(t.getKey(), t);
	}

	/** The registered transition of that key, or null. */
	public static synchronized Transition getTransition(String key) {
		// Each lookup registers first, so callers need not call initialize.
		initialize();
		return transitions.get(key);
	}

	/** The transitions a user chooses from (all but the default "none"), in their order. */
	public static synchronized Transition[] getTransitions() {
		initialize();
		List<Transition> list = new ArrayList<Transition>(transitions.values());
		list.remove(DefaultTransitions.NoTransition);
		return list.toArray(new Transition[list.size()]);
	}
}
