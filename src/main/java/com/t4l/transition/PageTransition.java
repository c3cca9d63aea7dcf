/*
 * Turns a Transition and an optional TransitionOption into a page transition for one of five
 * output targets, chosen by an integer type code, and picks which transition applies to a slide.
 * get validates the arguments and then dispatches to one builder per target: the application's own
 * PageTransitionObj, an Internet Explorer page-enter filter string, a PdfTransition, or the HTML
 * canvas and Flash builders. The IE and PDF builders recognize the same six BricTransitionRenderer
 * transitions with the same option keys and throw UnsupportedTransitionException for any other.
 * Durations travel in milliseconds until a builder converts them.
 */
package com.t4l.transition;

import com.lowagie.text.pdf.PdfTransition;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.VisualCanvas;

public class PageTransition implements
		PageTransitionConstants
{

	/**
	 * Carries the rejected transition and option so a caller catching it can report which pair
	 * failed; as an IllegalArgumentException it is unchecked.
	 */
	public static class UnsupportedTransitionException extends
			IllegalArgumentException
	{

		private static final long serialVersionUID = 1L;

		protected Transition transition;
		protected TransitionOption option;

		UnsupportedTransitionException(Transition transition,
				TransitionOption option)
		{
			super();
			this.transition = transition;
			this.option = option;
		}
	}


	static int type;

	/**
	 * Falls back to 2000 ms when the roaming preferences are null; otherwise it reads
	 * pageTransition.duration with 2000 as the default.
	 */
	public static int getDefaultDuration()
	{
		return PreferenceManager.roaming == null ? 2000 : PreferenceManager
				.roaming
				.getInt("pageTransition.duration", 2000);
	}

	/**
	 * Convenience overload that supplies getDefaultDuration as the duration.
	 */
	public static Object get(int type, Transition transition,
			TransitionOption option)
	{
		return get(type, transition, option, getDefaultDuration());
	}

	public static Object get(int type, Transition transition,
			TransitionOption option, int duration)
	{

		// check arguments
		if (null == transition) throw new IllegalArgumentException(
				"The transition argument is null in the PageTransition.get() method");
		// Zero and negative durations are rejected here, so every builder receives at least 1 ms.
		if (0 >= duration) throw new IllegalArgumentException(
				"The duration argument is not greater than 0.0 in the PageTransition.get() method");

		// Type 1 gives a PageTransitionObj, 2 an IE filter string, 3 and 4 the HTML canvas and
		// Flash results, and 5 a PdfTransition; any other code throws. Callers must cast the
		// Object result to the type they asked for.
		switch (type)
		{
			case 1:
				return getT4LAppTransition(transition, option, duration);

			case 3:
				return getHtmlJSCanvasTransition(transition, option, duration);

			case 2:
				return getHtmlIEPageEnterTransition(transition, option, duration);

			case 4:
				return getFlashTransition(transition, option, duration);

			case 5:
				return getPDFTransition(transition, option, duration);

			default:
				throw new IllegalArgumentException(
						"Do Not Recognize PAGE_XTION_TYPE in PageTransition.get() switch statement");
		}
	} // end get()

	/**
	 * Passes the arguments through unchanged, so no transition is refused on this path.
	 */
	private static Object getT4LAppTransition(Transition transition,
			TransitionOption option, int duration)
	{
		// return a PageTransitionObj
		return new PageTransitionObj(transition, option, duration);
	} // end getT4LAppTransition();

	private static String getHtmlIEPageEnterTransition(Transition transition,
			TransitionOption option, int in_duration)
	{

		// Converts milliseconds to seconds as a decimal string; for example, 2000 becomes "2.0"
		// and 1500 becomes "1.5".
		String duration = in_duration / 1000.0 + "";

		String IEtransformType = null;
		String IEotherParams = null;

		if (BricTransitionRenderer.BLEND.equals(transition))
		{
			IEtransformType = "Fade";
			IEotherParams = "overlap=1.0";
		}
		else if (BricTransitionRenderer.BLINDS_2.equals(transition))
		{
			// A null option or an unrecognized key gives the same result as the right option. BOX,
			// SPLIT and WIPE below likewise default to out, vertical out and right.
			if (option != null
					&& "bricTransitions.options.down".equals(option.getKey()))
			{
				IEtransformType = "Blinds";
				IEotherParams = "direction='down'";
			}
			else if (option != null
					&& "bricTransitions.options.right".equals(option.getKey()))
			{
				IEtransformType = "Blinds";
				IEotherParams = "direction='right'";
			}
			else
			{
				IEtransformType = "Blinds";
				IEotherParams = "direction='right'";
			}
		}
		else if (BricTransitionRenderer.BOX.equals(transition))
		{
			if (option != null
					&& "bricTransitions.options.in".equals(option.getKey()))
			{
				IEtransformType = "Iris";
				IEotherParams = "irisstyle='SQUARE', motion='in'";
			}
			else if (option != null
					&& "bricTransitions.options.out".equals(option.getKey()))
			{
				IEtransformType = "Iris";
				IEotherParams = "irisstyle='SQUARE', motion='out'";
			}
			else
			{
				IEtransformType = "Iris";
				IEotherParams = "irisstyle='SQUARE', motion='out'";
			}
		}
		else if (BricTransitionRenderer.SPLIT.equals(transition))
		{
			if (option != null
					&& "bricTransitions.options.horizontalIn".equals(option
							.getKey()))
			{
				IEtransformType = "Barn";
				IEotherParams = "orientation='horizontal', motion='in'";
			}
			else if (option != null
					&& "bricTransitions.options.horizontalOut".equals(option
							.getKey()))
			{
				IEtransformType = "Barn";
				IEotherParams = "orientation='horizontal', motion='out'";
			}
			else if (option != null
					&& "bricTransitions.options.verticalIn".equals(option
							.getKey()))
			{
				IEtransformType = "Barn";
				IEotherParams = "orientation='vertical', motion='in'";
			}
			else if (option != null
					&& "bricTransitions.options.verticalOut".equals(option
							.getKey()))
			{
				IEtransformType = "Barn";
				IEotherParams = "orientation='vertical', motion='out'";
			}
			else
			{
				IEtransformType = "Barn";
				IEotherParams = "orientation='vertical', motion='out'";
			}
		}
		else if (BricTransitionRenderer.COMB.equals(transition))
		{
			IEtransformType = "Slide";
			IEotherParams = "slidestyle=PUSH,Bands=5";
		}
		else if (BricTransitionRenderer.WIPE.equals(transition))
		{
			// Wipe is rendered as a single-band Blinds filter, with the option choosing only the
			// direction.
			IEtransformType = "Blinds";
			if (option != null
					&& "bricTransitions.options.right".equals(option.getKey()))
			{
				IEotherParams = "direction='right',bands=1";
			}
			else if (option != null
					&& "bricTransitions.options.down".equals(option.getKey()))
			{
				IEotherParams = "direction='down',bands=1";
			}
			else if (option != null
					&& "bricTransitions.options.left".equals(option.getKey()))
			{
				IEotherParams = "direction='left',bands=1";
			}
			else if (option != null
					&& "bricTransitions.options.up".equals(option.getKey()))
			{
				IEotherParams = "direction='up',bands=1";
			}
			else
			{
				IEotherParams = "direction='right',bands=1";
			}
		}
		else
		// unsupported
		{
			throw new UnsupportedTransitionException(transition, option);
		}

		if (null != IEtransformType && null != IEotherParams)
		{
			// Example: BLEND with 2000 ms gives
			// progid:DXImageTransform.Microsoft.Fade(duration=2.0,overlap=1.0).
			return "progid:DXImageTransform.Microsoft." + IEtransformType
					+ "(duration=" + duration + "," + IEotherParams + ")";
		}
		else
		{
			return null;
		}
	} // end getHtmlIEPageEnterTransition()

	private static String getHtmlJSCanvasTransition(Transition transition,
			TransitionOption option, int in_duration)
	{
		return null;
	}

	private static String getFlashTransition(Transition transition,
			TransitionOption option, int duration)
	{
		return "";
	}

	private static PdfTransition getPDFTransition(Transition transition,
			TransitionOption option, int duration)
			throws UnsupportedTransitionException
	{
		// the numbers below are PdfTransition type codes
		final int UNDEFINED_TRANSITION = -1;
		// Starts at the undefined marker; each supported branch overwrites it, and unsupported
		// transitions throw before the check below.
		int pdfTransitionType = -1;

		if (BricTransitionRenderer.BLEND.equals(transition))
		{
			pdfTransitionType = 17;
		}
		else if (BricTransitionRenderer.BLINDS_2.equals(transition))
		{
			// Option fallbacks match the IE builder: a null or unknown option takes the right,
			// out, vertical-out or right code respectively.
			if (option != null
					&& "bricTransitions.options.down".equals(option.getKey()))
			{
				pdfTransitionType = 6;
			}
			else if (option != null
					&& "bricTransitions.options.right".equals(option.getKey()))
			{
				pdfTransitionType = 5;
			}
			else
			{
				pdfTransitionType = 5;
			}
		}
		else if (BricTransitionRenderer.BOX.equals(transition))
		{
			if (option != null
					&& "bricTransitions.options.in".equals(option.getKey()))
			{
				pdfTransitionType = 7;
			}
			else if (option != null
					&& "bricTransitions.options.out".equals(option.getKey()))
			{
				pdfTransitionType = 8;
			}
			else
			{
				pdfTransitionType = 8;
			}
		}
		else if (BricTransitionRenderer.SPLIT.equals(transition))
		{
			if (option != null
					&& "bricTransitions.options.horizontalIn".equals(option
							.getKey()))
			{
				pdfTransitionType = 4;
			}
			else if (option != null
					&& "bricTransitions.options.horizontalOut".equals(option
							.getKey()))
			{
				pdfTransitionType = 2;
			}
			else if (option != null
					&& "bricTransitions.options.verticalIn".equals(option
							.getKey()))
			{
				pdfTransitionType = 3;
			}
			else if (option != null
					&& "bricTransitions.options.verticalOut".equals(option
							.getKey()))
			{
				pdfTransitionType = 1;
			}
			else
			{
				pdfTransitionType = 1;
			}
		}
		else if (BricTransitionRenderer.COMB.equals(transition))
		{
			pdfTransitionType = 28;
		}
		else if (BricTransitionRenderer.WIPE.equals(transition))
		{
			if (option != null
					&& "bricTransitions.options.right".equals(option.getKey()))
			{
				pdfTransitionType = 9;
			}
			else if (option != null
					&& "bricTransitions.options.down".equals(option.getKey()))
			{
				pdfTransitionType = 12;
			}
			else if (option != null
					&& "bricTransitions.options.left".equals(option.getKey()))
			{
				pdfTransitionType = 10;
			}
			else if (option != null
					&& "bricTransitions.options.up".equals(option.getKey()))
			{
				pdfTransitionType = 11;
			}
			else
			{
				pdfTransitionType = 9;
			}
		}
		else
		// unsupported
		{
			// Unlike type 1, transitions outside the six recognized ones are refused here.
			throw new UnsupportedTransitionException(transition, option);
		}

		// in case not assigned
		PdfTransition trObj = null;

		if (UNDEFINED_TRANSITION != pdfTransitionType)
		{
			// Integer division truncates to whole seconds: 2000 ms gives 2, 1500 ms gives 1 and
			// 999 ms gives 0.
			trObj = new PdfTransition(pdfTransitionType, duration / 1000);
		}

		return trObj;
	} // end getPDFTransition()


	public static PageTransitionObj resolvePageTransition(VisualCanvas c,
			VisualCanvas master, VisualCanvasSlideShowSettings settings)
	{
		// determine the transition:
		// first look at the slide transition, then the master if there is one,
		// then the generic settings
		if (c != null && c.getPageTransition() != null && c.isPageTransitionActive())
		{
			// A slide's own transition wins only when it is both set and active. An inactive one
			// falls through to the master, which gets the same test.
			return new PageTransitionObj(c.getPageTransition(), c
					.getPageTransitionOption(), c.getPageTransitionDuration());
		}
		else if (master != null && master.getPageTransition() != null
				&& master.isPageTransitionActive())
		{
			return new PageTransitionObj(master.getPageTransition(), master
					.getPageTransitionOption(), master.getPageTransitionDuration());
		}
		else if (settings != null)
		{
			// Settings are used whenever present, once neither canvas applies; the duration is
			// narrowed to int.
			return new PageTransitionObj(
					settings.getTransitionName(),
					settings.getTransitionOption(),
					(int) settings.getTransitionDurationInMillis());
		}
		// Reached only when neither canvas supplies an active transition and settings is null.
		return null;
	}
}
