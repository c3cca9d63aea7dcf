package com.t4l.export.html;

import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

/**
 * A javascript manager takes a collection of VisualMember
 * animations and converts them into a javascript block that
 * animates VisualMembers on an HTML page.
 *
 */
public class JavaScriptManager
{

    /**
     * CRLF line endings are used throughout the generated script and HTML.
     */
    static String lf = "\r\n";

    private final ResourceManager resourceManager;
    private int pageWidth, pageHeight, pageScaling;
    private final Vector animations;
    private Hyperlink delayLink;

    /**
     * Creates an empty JavaScriptManager.
     *
     * @param resourceManager used to add resources required for animations.
     */
    public JavaScriptManager(ResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
        animations = new Vector();
        addDefaultScript();
    }

    /**
     * Adds the default scripting used for all pages.
     * Creates a 'javascript.js' resource.
     * <p/>
     * Subclasses may override this method.
     */
    protected void addDefaultScript()
    {
        addResource("javascript.js");
    }

    /**
     * Add a javascript resource that will be output to the resourceDestination
     * when the page is saved out.
     *
     * @param name name of a js resource in the resources folder.
     */
    private void addResource(String name)
    {
        RemoteResourceWriter resourceWriter = new RemoteResourceWriter()
        {
            public void outputResource(OutputStream out)
            {
                try
                {
                    // Scripts load from the resources folder next to AbstractHTMLWriter. Any
                    // failure, including a missing resource, is swallowed, leaving a partial or
                    // empty file.
                    InputStream fis = AbstractHTMLWriter.class.getResourceAsStream("resources/" + name);
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = fis.read(buf)) != -1)
                    {
                        out.write(buf, 0, i);
                    }
                    fis.close();
                }
                catch (Exception e)
                {
                }
            }

            // Marked comparable, so the resource manager can compare output and skip unchanged
            // scripts between exports.
            public boolean isComparable()
            {
                return true;
            }
            
            @Override
            public boolean isRequiredResource()
            {
                return true;
            }
        };
        resourceManager.addResource(name, resourceWriter);
    }

    /**
     * Clears the internal animation cache.
     */
    public void reset()
    {
        animations.clear();
        delayLink = null;
    }

    /**
     * Sets the page dimensions and scaling used by the generated script.
     *
     * @param w page width
     * @param h page height
     * @param t page scaling
     */
    public void setScaling(int w, int h, int t)
    {
        this.pageWidth = w;
        this.pageHeight = h;
        this.pageScaling = t;
    }

    /**
     * Returns a script block that plays the given sound in an HTML document.
     */
    public static String soundScript(String src, boolean loop, String offset)
    {
        // A BGSOUND LOOP of 0 repeats forever and 1 plays once; the EMBED branch gets the boolean
        // itself as "true" or "false".
        int loopint = 1;
        if (loop) loopint = 0;

        String s = "";

        s += offset + "<SCRIPT LANGUAGE=\"JavaScript\">" + lf + "";

        s += offset + "<!--  Begin" + lf + "";

        s += offset + "\t" + "var MSIE=isMSIE();" + lf + "";
        s += offset + "\t" + "var NETS=navigator.userAgent.indexOf(\"Netscape\");" + lf + "";
        s += offset + "\t" + "var OPER=navigator.userAgent.indexOf(\"Opera\");" + lf + "";

        s += offset + "\t" + "if((MSIE) || (OPER>-1)) {" + lf + "";
        s += offset + "\t\t" + "document.write(\"<BGSOUND SRC='" + src + "' LOOP=" + loopint + ">\");" + lf + "";
        s += offset + "\t" + "} else {" + lf + "";
        s += offset + "\t\t" + "document.write(\"<EMBED SRC='" + src + "' AUTOSTART=true \");" + lf + "";
        s += offset + "\t\t" + "document.write(\"HIDDEN=true VOLUME=100 LOOP=" + loop + ">\");" + lf + "";
        s += offset + "\t" + "}" + lf + "";

        s += offset + "//End -->" + lf + "";
        s += offset + "</SCRIPT>" + lf + "";

        return s;
    }

    /**
     * An animation is added to the animation list.
     */
    public void addAnimation(VisualMember member)
    {
        // Members with no enabled animation sequence are skipped, and for those the animation
        // scripts are never added.
        if (!member.isObjectAnimationSupported() ||
                member.getObjectAnimationSequence() == null ||
                !member.getObjectAnimationSequence().isEnabled())
            return;

        addAnimationResources();
        animations.add(member);
    }

    /**
     * Track instances time delayed hyperlinks so that we can perform them during init.
     * We only need to track the link with the minimum delay.
     */
    public void addHyperlink(Hyperlink link)
    {
        if (!link.isDelayActive())
            return;
        // Only the earliest active delayed link is kept; with a tie the first one added wins,
        // because the comparison is strict.
        if (delayLink == null || link.getDelay() < delayLink.getDelay())
            delayLink = link;
    }

    /**
     * Add the required Javascript to support animations.
     * This method will only add the resources once using
     * an internal boolean value.
     */
    private void addAnimationResources()
    {
        // The flag keeps the three animation scripts from being registered more than once, even
        // across page resets, since reset() does not clear it.
        if (animationResourcesAdded) return;

        addResource("animation.js");
        addResource("animationmanager.js");
        addResource("animationutils.js");

        animationResourcesAdded = true;
    }

    private boolean animationResourcesAdded = false;

    /**
     * Returns a string containing the generated Javascript
     * for the collection of added animations.
     */
    public String toString()
    {
        String s = "";
        if (animationResourcesAdded)
        {
            // The animation manager script tag is emitted only once any animation has registered
            // the animation resources.
            s += "<script type=\"text/javascript\" src=\"scripts/animationmanager.js\"></script>" + lf + "";
        }
        s += "<script language=\"JavaScript\" type=\"text/javascript\" >" + lf + "";
        s += getScript();
        s += "</script>";

        return s;
    }

    public String getScript()
    {
        String s = "";
        s += "//initialize page variables" + lf + "";
        s += "initialize(" + pageWidth + "," + pageHeight + "," + pageScaling + ");" + lf + lf + "";

        String delayLinkJS = null;
        if (delayLink != null)
        {
            // Delays are in seconds and become milliseconds, so 2.5 gives 2500; the timeout
            // follows the link element's href by its id.
            int ms = (int) (1000 * delayLink.getDelay());
            delayLinkJS = "window.setTimeout(function() {location.href = document.getElementById('" + delayLink.id() + "').href;},"
                    + ms + ");";
        }

        if (animations.size() > 0)
        {
            int count = animations.size();
            for (int i = 0; i < count; i++)
            {
                VisualMember member = (VisualMember) animations.get(i);
                ObjectAnimationSequence sequence = member.getObjectAnimationSequence();
                JavaScriptAnimation jsa = new JavaScriptAnimation();
                jsa.target = "image." + member.getID();

                jsa.setScalingPath(member, sequence.getPath(), pageWidth, pageHeight);
                jsa.duration = "" + sequence.getDuration(member.getCanvas().getDuration()) * 1000.0;

                DomDocument doc = member.getDocument();
                VisualComponent trigger = sequence.getTriggerComponent(doc);
                if (sequence.isTriggeredByClick() && trigger != null)
                {
                    jsa.trigger = "image." + trigger.getID();
                }

                jsa.delay = "" + sequence.getInitialDelay(member.getCanvas().getDuration()) * 1000.0;
                // Timing indices 0, 2, 3 and 4 pass through unchanged; index 1 and any unknown
                // value both become motion 1.
                switch (sequence.getTimingIdx())
                {
                    case 0:
                        jsa.motion = "0";
                        break;
                    case 2:
                        jsa.motion = "2";
                        break;
                    case 3:
                        jsa.motion = "3";
                        break;
                    case 4:
                        jsa.motion = "4";
                        break;
                    default:
                        jsa.motion = "1";
                }
                jsa.loopCycles = "" + sequence.getLoopCycles();
                jsa.reverse = "" + sequence.isOscillating();
                jsa.scalex = "" + sequence.getScaleX();
                jsa.scaley = "" + sequence.getScaleY();
                jsa.initialOpacity = "" + sequence.getInitialOpacity();
                jsa.finalOpacity = "" + sequence.getFinalOpacity();

                s += jsa.toString();
                s += lf + lf;
            }
            s += "//layout the page" + lf + "";
            s += "window.onload = function() {" + lf + "";
            s += "\tlayout();" + lf + "";
            // The animations are started only after layout() has placed the page elements.
            s += "\tinitializeAnimations(false);" + lf + "";
            if (delayLinkJS != null)
                s += "\t" + delayLinkJS + lf;
            s += "}" + lf + "";
        }
        else
        {
            // No Animations so just do page layout
            s += "//layout the page" + lf + "";
            s += "window.onload = function() {" + lf + "";
            s += "\tlayout();" + lf + "";
            if (delayLinkJS != null)
                s += "\t" + delayLinkJS + lf;
            s += "}" + lf + "";
        }
        return s;
    }


    private class JavaScriptAnimation
    {

        String target; // String, element to animate
        String path; // String, array of points
        String duration; // String, milliseconds
        String trigger; // String, element
        String delay; // String, milliseconds
        String motion; // String, timing index
        String loopCycles; // String
        String reverse; // String "true" or "false"
        String scalex; // String scalex
        String scaley; // String scaley
        String initialOpacity; // String
        String finalOpacity; // String

        /**
         * Convert a Shape into a JavaScript path
         *
         * @param member VisualMember
         * @param shape  Shape
         */
        public void setPath(VisualMember member, Shape shape)
        {
            setScalingPath(member, shape, -1, -1);
        }

        /**
         * Converts a Shape into a JavaScript path. This method is different than setPath
         * as it allows the shape to be scaled to a size
         *
         * @param member VisualMember
         * @param shape  Shape
         * @param width  used to scale the path
         * @param height used to scale the path
         */
        public void setScalingPath(VisualMember member, Shape shape, int width, int height)
        {
            float shapeX = 0f;
            float shapeY = 0f;
            // Only the first segment is read, and only a MOVETO sets the origin; otherwise the
            // path is translated from (0,0).
            PathIterator iter = shape.getPathIterator(null);
            if (!iter.isDone())
            {
                float[] coords = new float[6];
                int type = iter.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO)
                {
                    shapeX = coords[0];
                    shapeY = coords[1];
                }
            }
            Rectangle2D mb = member.getBounds();
            // The path is shifted so its starting point lands on the member's top-left corner, so
            // the motion is relative to the member's own position.
            AffineTransform at = AffineTransform.getTranslateInstance(mb.getX() - shapeX, mb.getY() - shapeY);
            Shape tshape = at.createTransformedShape(shape);
            AffineTransform pscale = null;
            if (width > 0 && height > 0)
            {
                // This scales page coordinates to percentages; with an 800 by 600 page, the point
                // (400,300) becomes (50,50). Without a positive size the coordinates stay as they
                // are.
                pscale = AffineTransform.getScaleInstance(100. / width, 100. / height);
            }
            // A flattening iterator with a flatness of 1.0 turns curves into line segments, so
            // each segment's first coordinate pair is an end point.
            setPath(tshape.getPathIterator(pscale, 1.0));
        }


        private void setPath(PathIterator pi)
        {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // A '.' decimal separator is forced so locales that use a comma still produce valid
            // JavaScript numbers; "#.##" keeps at most two decimals.
            symbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#.##", symbols);
            float[] coords = new float[6];
            int segment = -1;
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            while (!pi.isDone())
            {
                segment = pi.currentSegment(coords);
                sb.append("[");
                sb.append(df.format(coords[0]));
                sb.append(",");
                sb.append(df.format(coords[1]));
                sb.append("]");
                pi.next();
                if (!pi.isDone())
                    sb.append(",");
            }
            sb.append("]");
            path = sb.toString();
        }

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("addAnimation(new animation(");
            buffer.append("\"" + target + "\"");
            buffer.append(",");
            buffer.append(path);
            buffer.append(",");
            buffer.append(duration);
            buffer.append(",");
            // An untriggered animation passes a JavaScript null rather than a quoted string.
            if (trigger == null)
                buffer.append("null");
            else
                buffer.append("\"" + trigger + "\"");
            buffer.append(",");
            buffer.append(delay);
            buffer.append(",");
            buffer.append(motion);
            buffer.append(",");
            buffer.append(loopCycles);
            buffer.append(",");
            buffer.append(reverse);
            buffer.append(",");
            buffer.append(scalex);
            buffer.append(",");
            buffer.append(scaley);
            buffer.append(",");
            buffer.append(initialOpacity);
            buffer.append(",");
            buffer.append(finalOpacity);
            buffer.append("));");
            return buffer.toString();
        }
    }
}
