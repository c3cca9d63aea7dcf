package com.t4l.debug.logs;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * State shared by the log reports the log viewer opens.
 */
public class LogApp {

    /** Every header key seen in any log report so far, in order of name. */
    static final Set<String> allHeaderKeys = Collections.synchronizedSet(new TreeSet<String>());
}
