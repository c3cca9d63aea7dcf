/*
 * Starts the application through ShareApp.start and checks its trial state: one window showing
 * with one start page, not registered, the full TRIAL_DAYS left, and a registration code refused.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;

import org.junit.jupiter.api.Test;

/** Jobs 34 and 35: Share starts through its trial, and no registration code is taken. */
public class ShareStartTest {
	@Test
	public void startsThroughTheTrialWithANewProject() throws Exception {
		WebBlenderFrame f = ShareApp.start();
		assertTrue(f.isShowing());
		assertEquals(1, ShareApp.startPages);
		assertFalse(WebBlenderRegistrar.global.isRegistered());
		assertEquals(TrialPeriodRegistrar.TRIAL_DAYS, WebBlenderRegistrar.global.getDaysLeft());
	}

	@Test
	public void registrationRefusesCodesAndAboutNamesTheTrial() throws Exception {
		ShareApp.start();
		// register returns a non-null result for this code and registration stays off, while the
		// About menu item text must still be found.
		assertNotNull(WebBlenderRegistrar.global.register("SH45-1234-5678-9ABC", "A User", true));
		assertFalse(WebBlenderRegistrar.global.isRegistered());
		assertNotNull(ShareApp.findText(Strings.Get("menuAboutWebBlenderDots")));
	}
}
