package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swf.SWFUtilities;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Tech4Learning class contains the list of supported file suffixes.
 */
public class Tech4Learning {

//----------------------------------------------------------------------------------------------------------------------------
    // Supported file suffixes
//----------------------------------------------------------------------------------------------------------------------------
    public static String SHARE_3_FILE           = "s3s";
    public static String SHARE_3_TEMPLATE       = "s3t";
    public static String SHARE_4_FILE           = "s4s";
    public static String SHARE_4_TEMPLATE       = "s4t";
    public static String WEBBLENDER_FILE        = "wbs";
    public static String WEBBLENDER_TEMPLATE    = "wbx";
    public static String WEBBLENDERSHARE_FILE   = "wbl";
    public static String TXT_FILE               = "txt";
    public static String RTF_FILE               = "rtf";
    public static String BUTTON_FILE            = "button";
    public static String TWIST_FILE             = "twi";
    public static String TWIST_TEMPLATE         = "twx";
    public static String IMAGEBLENDER_FILE      = "ibf";
    public static String IMAGEBLENDER_TEMPLATE  = "ibx";
    public static String PIXIE_2_FILE           = "pxi";
    public static String PIXIE_2_TEMPLATE       = "pxt";
    public static String PIXIE_3_FILE           = "p3i";
    public static String PIXIE_3_TEMPLATE       = "p3t";
    public static String PIXIE_4_FILE           = "p4i";
    public static String PIXIE_4_TEMPLATE       = "p4t";
    public static String PIXIE_MOBILE_FILE      = "p3m";
    public static String PIXIE_MOBILE_TEMPLATE  = "p3mt";
    public static String WIXIE_FILE      = "wxi";
    public static String WIXIE_TEMPLATE  = "wxt";
    public static String F5D_FILE               = "f5d";
    public static String FRV_FILE               = "frv";
    public static String FRA_FILE               = "fra";
    public static String VBD_FILE               = "vbd";
    
    
    /**
     * Each filter below is built on the first call to its getter, and that same instance is
     * returned from then on. Suffix fields changed after that first call are not seen by a filter
     * that is already cached.
     */
    private static SuffixFileFilter T4L_FILEFILTER;
    private static SuffixFileFilter T4L_TEMPLATE_FILEFILTER;
    private static SuffixFileFilter TWIST_FILEFILTER;
    private static SuffixFileFilter IB_FILEFILTER;
    private static SuffixFileFilter PIXIE_2_FILEFILTER;
    private static SuffixFileFilter PIXIE_3_FILEFILTER;
    private static SuffixFileFilter PIXIE_4_FILEFILTER;
    private static SuffixFileFilter PIXIE_MOBILE_FILEFILTER;
    private static SuffixFileFilter WIXIE_FILEFILTER;
    private static SuffixFileFilter WB_FILEFILTER;
    private static SuffixFileFilter WB_TEMPLATE_FILEFILTER;
    private static SuffixFileFilter FR_VBD_FILEFILTER;

    private static SuffixFileFilter WBSHARE_FILEFILTER;
    private static SuffixFileFilter BUTTON_FILEFILTER;
    private static SuffixFileFilter SNIPPET_FILEFILTER;
    private static SuffixFileFilter BLENDER_FILEFILTER;
    private static SuffixFileFilter GRAPHIC_FILEFILTER;
    private static SuffixFileFilter GRAPHIC_AND_IMAGE_FILEFILTER;
    private static SuffixFileFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
    private static SuffixFileFilter GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;
    private static SuffixFileFilter TEXT_FILEFILTER;
    
    
    /**
     * Picks a filter from the abbreviated application ID. "FR", "IB" and "SH" match as prefixes,
     * while the Pixie IDs must match exactly, so an ID such as "PX2b" falls through. Returns null
     * when the ID is null or matches no branch, so callers must handle a missing filter.
     */
    public static SuffixFileFilter getCurrentApplicationFileFilter() {
        String appid = Application.getAbbreviatedApplicationID();
        
        if (appid == null) {
            return null;
            
        } else if (appid.startsWith("FR")) {
            return getFRVBDFileFilter();
            
        } else if (appid.startsWith("IB")) {
            return getIBFileFilter();
            
        } else if (appid.equals("PX2")) {
            return getPixie2FileFilter();
            
        } else if (appid.equals("PX3")) {
            return getPixie3FileFilter();
            
        } else if (appid.equals("PX4")) {
            return getPixie4FileFilter();
            
        } else if (appid.startsWith("SH")) {
            return getWBFileFilter();
        }
        
        return null;
    }

    
    /**
     * Returns a FileFilter for the Twist suffixes.
     *
     * @return the Twist FileFilter
     */
    public static SuffixFileFilter getTwistFileFilter() {
        // The suffix strings are read only here, so reassigning TWIST_FILE later leaves this
        // cached filter unchanged. The other getters below follow the same rule.
        if (TWIST_FILEFILTER == null) {
            TWIST_FILEFILTER = new SuffixFileFilter(TWIST_FILE, TWIST_TEMPLATE);
        }
        return TWIST_FILEFILTER;
    }

    
    /**
     * Returns a FileFilter for the Imageblender suffixes.
     *
     * @return the Imageblender FileFilter
     */
    public static SuffixFileFilter getIBFileFilter() {
        if (IB_FILEFILTER == null) {
            IB_FILEFILTER = new SuffixFileFilter(IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE);
        }
        return IB_FILEFILTER;
    }

    
    /**
     * Returns a FileFilter for the Button suffixes.
     *
     * @return the Button FileFilter
     */
    public static SuffixFileFilter getButtonFileFilter() {
        if (BUTTON_FILEFILTER == null) {
            BUTTON_FILEFILTER = new SuffixFileFilter(BUTTON_FILE);
        }
        return BUTTON_FILEFILTER;
    }
    

    /**
     * Returns a FileFilter for the Pixie 2 suffixes.
     *
     * @return the Pixie 2 FileFilter
     */
    public static SuffixFileFilter getPixie2FileFilter() {
        if (PIXIE_2_FILEFILTER == null) {
            PIXIE_2_FILEFILTER = new SuffixFileFilter(PIXIE_2_FILE, PIXIE_2_TEMPLATE);
        }
        return PIXIE_2_FILEFILTER;
    }
    

    /**
     * Returns a FileFilter for the Pixie 3 suffixes.
     *
     * @return the Pixie 3 FileFilter
     */
    public static SuffixFileFilter getPixie3FileFilter() {
        if (PIXIE_3_FILEFILTER == null) {
            PIXIE_3_FILEFILTER = new SuffixFileFilter(PIXIE_3_FILE, PIXIE_3_TEMPLATE);
        }
        return PIXIE_3_FILEFILTER;
    }

    
    /**
     * Returns a FileFilter for the Pixie 4 suffixes.
     *
     * @return the Pixie 4 FileFilter
     */
    public static SuffixFileFilter getPixie4FileFilter() {
        if (PIXIE_4_FILEFILTER == null) {
            PIXIE_4_FILEFILTER = new SuffixFileFilter(PIXIE_4_FILE, PIXIE_4_TEMPLATE);
        }
        return PIXIE_4_FILEFILTER;
    }
    
    
    /**
     * Returns a FileFilter for the Pixie Mobile suffixes.
     *
     * @return the Pixie Mobile FileFilter
     */
    public static SuffixFileFilter getPixieMobileFileFilter() {
        if (PIXIE_MOBILE_FILEFILTER == null) {
            PIXIE_MOBILE_FILEFILTER = new SuffixFileFilter(PIXIE_MOBILE_FILE, PIXIE_MOBILE_TEMPLATE);
        }
        return PIXIE_MOBILE_FILEFILTER;
    }
    
    
    /**
     * Returns a FileFilter for the Wixie suffixes.
     *
     * @return the Wixie FileFilter
     */
    public static SuffixFileFilter getWixieFileFilter() {
        if (WIXIE_FILEFILTER == null) {
            WIXIE_FILEFILTER = new SuffixFileFilter(WIXIE_FILE, WIXIE_TEMPLATE);
        }
        return WIXIE_FILEFILTER;
    }
    
    /**
     * Returns a FileFilter for the Share 3, Share 4 and Webblender suffixes.
     *
     * @return the WB FileFilter
     */
    public static SuffixFileFilter getWBFileFilter() {
        if (WB_FILEFILTER == null) {
            // This filter covers Share 4, Share 3 and Webblender documents together with their
            // templates, so every "SH" application opens all three families.
            WB_FILEFILTER = new SuffixFileFilter(SHARE_4_FILE,
                                                 SHARE_4_TEMPLATE,
                                                 SHARE_3_FILE,
                                                 SHARE_3_TEMPLATE,
                                                 WEBBLENDER_FILE,
                                                 WEBBLENDER_TEMPLATE,
                                                 WEBBLENDERSHARE_FILE);
        }
        return WB_FILEFILTER;
    }
    
    
    /**
     * Returns a FileFilter for the Share 3, Share 4 and Webblender templates.
     *
     * @return the WBTemplate FileFilter
     */
    public static SuffixFileFilter getWBTemplateFileFilter() {
        if (WB_TEMPLATE_FILEFILTER == null) {
            WB_TEMPLATE_FILEFILTER = new SuffixFileFilter(SHARE_4_TEMPLATE,
                                                          SHARE_3_TEMPLATE,
                                                          WEBBLENDER_TEMPLATE);
        }
        return WB_TEMPLATE_FILEFILTER;
    }
    
    /**
     * Returns a FileFilter for the F5D, FRV, FRA and VBD files.
     *
     * @return the FRVBD FileFilter
     */
    public static SuffixFileFilter getFRVBDFileFilter() {
        if (FR_VBD_FILEFILTER == null) {
            FR_VBD_FILEFILTER = new SuffixFileFilter(F5D_FILE,
                                                    FRV_FILE,
                                                    FRA_FILE,
            									    VBD_FILE);
        }
        return FR_VBD_FILEFILTER;
    }
    
    
    /**
     * Returns a FileFilter for the Webblender share files along with Webblender templates.
     *
     * @return the WBShare FileFilter
     */
    public static SuffixFileFilter getWBShareFileFilter() {
        if (WBSHARE_FILEFILTER == null) {
            // This pairs the Webblender template with the Webblender share file. It is the only
            // filter that includes "wbl" apart from the WB filter and the combined filters built
            // from it.
            WBSHARE_FILEFILTER = new SuffixFileFilter(WEBBLENDER_TEMPLATE,
                                                      WEBBLENDERSHARE_FILE);
        }
        return WBSHARE_FILEFILTER;
    }

    
    /**
     * Returns a FileFilter for the Snippet suffixes.
     *
     * @return the Snippet FileFilter
     */
    public static SuffixFileFilter getSnippetFileFilter() {
        if (SNIPPET_FILEFILTER == null) {
            SNIPPET_FILEFILTER = new SuffixFileFilter("snippet", "snippets");
        }
        return SNIPPET_FILEFILTER;
    }


    /**
     * Returns a FileFilter for the Blender suffix.
     *
     * @return the Blender FileFilter
     */
    public static SuffixFileFilter getBlenderFileFilter() {
        if (BLENDER_FILEFILTER == null) {
            BLENDER_FILEFILTER = new SuffixFileFilter("blender");
        }
        return BLENDER_FILEFILTER;
    }


    /**
     * Graphic export-able Suffixes
     */
    public static final String[] GRAPHIC_SUFFIXES = {
                                            Tech4Learning.TWIST_FILE,
                                            Tech4Learning.TWIST_TEMPLATE,
                                            Tech4Learning.IMAGEBLENDER_FILE,
                                            Tech4Learning.IMAGEBLENDER_TEMPLATE,
                                            Tech4Learning.PIXIE_2_FILE,
                                            Tech4Learning.PIXIE_2_TEMPLATE,
                                            Tech4Learning.PIXIE_3_FILE,
                                            Tech4Learning.PIXIE_3_TEMPLATE,
                                            Tech4Learning.PIXIE_4_FILE,
                                            Tech4Learning.PIXIE_4_TEMPLATE,
                                            "snippet",
                                            "snippets",
                                            "button"
                                        };

    /**
     * Returns a FileFilter for the Tech4Learning graphic suffixes.
     *
     * @return the graphic FileFilter
     */
    public static SuffixFileFilter getGraphicFileFilter() {
        if (GRAPHIC_FILEFILTER == null) {
            // Twist, Snippet, Pixie 2 and ImageBlender make up the graphic set. Button and the
            // Pixie 3 and 4 suffixes are in GRAPHIC_SUFFIXES but are not part of this filter.
            GRAPHIC_FILEFILTER = getTwistFileFilter().merge(getSnippetFileFilter())
                                                     .merge(getPixie2FileFilter())
                                                     .merge(getIBFileFilter());
            // The description is applied to the merged filter, so it does not come from any of the
            // inputs.
            GRAPHIC_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedImages"));
        }

        return GRAPHIC_FILEFILTER;
    }

    /**
     * Returns a FileFilter for all Tech4Learning suffixes.
     *
     * @return the Tech4Learning FileFilter
     */
    public static SuffixFileFilter getTech4LearningFileFilter() {
        if (T4L_FILEFILTER == null) {
            // This filter merges every product filter, so adding a new product filter means adding
            // it to this chain as well.
            T4L_FILEFILTER = getTwistFileFilter().merge(getSnippetFileFilter())
                                                 .merge(getButtonFileFilter())
                                                 .merge(getBlenderFileFilter())
                                                 .merge(getPixie2FileFilter())
                                                 .merge(getPixie3FileFilter())
                                                 .merge(getPixie4FileFilter())
                                                 .merge(getIBFileFilter())
                                                 .merge(getWBFileFilter())
                                                 .merge(getFRVBDFileFilter())
                                                 .merge(getPixieMobileFileFilter())
                                                 .merge(getWixieFileFilter());
            // This uses the same description key as the graphic filter, so both show the same text
            // in a file chooser.
            T4L_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedImages"));
        }

        return T4L_FILEFILTER;
    }


    /**
     * Returns a FileFilter for all Tech4Learning templates.
     *
     * @return the Tech4Learning template filter
     */
    public static SuffixFileFilter getTech4LearningTemplateFileFilter() {
        if (T4L_TEMPLATE_FILEFILTER == null) {
            // Only template suffixes are listed here. Pixie Mobile and Wixie templates are not
            // included.
            T4L_TEMPLATE_FILEFILTER = new SuffixFileFilter(SHARE_4_TEMPLATE,
                                                           SHARE_3_TEMPLATE,
                                                           WEBBLENDER_TEMPLATE,
                                                           IMAGEBLENDER_TEMPLATE,
                                                           PIXIE_2_TEMPLATE,
                                                           PIXIE_3_TEMPLATE,
                                                           PIXIE_4_TEMPLATE,
                                                           TWIST_TEMPLATE);
        }

        return T4L_TEMPLATE_FILEFILTER;
    }


    /**
     * Returns a FileFilter for Tech4Learning and supported normal graphic image suffixes.
     *
     * @return the Tech4Learning and normal graphic image suffixes filter
     */
    public static SuffixFileFilter getGraphicImageFileFilter() {
        if (GRAPHIC_AND_IMAGE_FILEFILTER == null) {
            // Each of the wider filters builds on the one before it: graphic, then image, then
            // movie, then SWF. The first call to the widest getter therefore builds and caches
            // every narrower filter too.
            GRAPHIC_AND_IMAGE_FILEFILTER = getGraphicFileFilter()
                                                        .merge(ImageUtilities.getFilenameFilter());
            GRAPHIC_AND_IMAGE_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
        }

        return GRAPHIC_AND_IMAGE_FILEFILTER;
    }
    
    
    public static String getSupportedFilesText() {
        return Strings.Get("Tech4Learning.SupportedFiles");
    }


    /**
     * Returns a FileFilter for Tech4Learning, supported normal graphic image and video suffixes.
     *
     * @return the Tech4Learning, normal graphic image and video suffixes filter
     */
    public static SuffixFileFilter getGraphicImageMovieFileFilter() {
        if (GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null) {
            GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = getGraphicImageFileFilter()
                                                            .merge(MovieUtilities.getFilenameFilter());
            GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
        }

        return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
    }


    /**
     * Returns a FileFilter for Tech4Learning, supported normal graphic image and
     * video and SWF suffixes.
     *
     * @return the Tech4Learning, normal graphic image and video and SWF suffixes filter
     */
    public static SuffixFileFilter getGraphicImageMovieSWFFileFilter() {
        if (GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER == null) {
            GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = getGraphicImageMovieFileFilter()
                                                                .merge(SWFUtilities.getFilenameFilter());
            GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER.setDescription(Strings.Get("Tech4Learning.SupportedFiles"));
        }

        return GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;
    }
    
    
    /**
     * Returns a FileFilter for text files
     *
     * @return the text FileFilter
     */
    public static SuffixFileFilter getTextFileFilter() {
        if (TEXT_FILEFILTER == null) {
            TEXT_FILEFILTER = new SuffixFileFilter(TXT_FILE, RTF_FILE);
        }
        
        return TEXT_FILEFILTER;
    }


    private static SuffixFileFilter SUPPORTED_PODCAST_FILES;
    public static SuffixFileFilter getPodcastFileFilter() {
        if (SUPPORTED_PODCAST_FILES == null) {
            // This filter is created with its description set at construction, unlike the merged
            // filters, which set it afterwards.
            SUPPORTED_PODCAST_FILES = new SuffixFileFilter(new String[] { "m4a", "mp3", "mov", "mp4", "m4v", "pdf" }, Strings.Get("netcastChannelEditorSupportedFiles"));
        }
        
        return SUPPORTED_PODCAST_FILES;
    }
    
    
    /**
     * This is a public, mutable field that starts as null. Anything that reads it must handle the
     * case where nothing has assigned it yet.
     */
    public static Image frameIconImage = null;
    
    
    /**
     * This flag starts false and is updated only by setDebugging or by the listener below.
     */
    private static boolean debugging;
    public static boolean isDebugging() {
        return debugging;
    }
    
    
    public static void setDebugging(boolean enabled) {
        debugging = enabled;
    }
    
    
    static {
        // This keeps the flag in step with the DEBUG mask whenever the mask reports a change. The
        // mask's state at class load is not copied until the first change event.
        Debugger.Mask.DEBUG.addStaticChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                setDebugging(Debugger.Mask.DEBUG.isActive());
            }
        });
    }
    
    
    /**
     * Resources are resolved through Tech4Learning.class. A path without a leading "/" is
     * therefore looked up relative to the com/t4l package.
     */
    public static BufferedImage getImage(String path) {
        // A null path and a missing resource are both reported as NullPointerException rather than
        // returning null. Only the missing-resource message includes the path.
        if (path == null) {
            throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError"));
        }
        URL url = Tech4Learning.class.getResource(path);
        if (url == null) {
            throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError")+": \""+path+"\"");
        }
        return ImageUtilities.createBufferedImage(url);
    }


    /**
     * Returns null in a headless environment, where no cursor can be created. Callers must accept
     * a null cursor.
     */
    public static Cursor createCursor(String path, Point hotspot, String name)
    {
        BufferedImage im = getImage(path);
        if (im == null) {
            throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError")+": \""+path+"\"");
        }
        Cursor out = null;
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        if (!GraphicsEnvironment.isHeadless())
        {
            // The toolkit may return a size different from the image's own size. The image is then
            // copied onto a canvas of that size.
            Dimension bestSize = toolkit.getBestCursorSize(im.getWidth(), im.getHeight());

            // Copy the image onto a canvas of the best cursor size
            BufferedImage newIm = ImageUtilities.checkoutImage(bestSize.width,
                                                               bestSize.height,
                                                               BufferedImage.TYPE_INT_ARGB,
                                                               true);
            Graphics2D g = newIm.createGraphics();
            // The image is drawn at the origin. Any part larger than the best size is clipped, and
            // smaller images leave a transparent margin. The hotspot therefore keeps its meaning
            // in the original image's coordinates.
            g.drawImage(im, 0, 0, null);
            g.dispose();
            im = newIm;

            out = toolkit.createCustomCursor(im, hotspot, name);
        }

        return out;
    }

    
    /**
     * Returns an icon for an image resource.
     *
     * @param path the path to the resource, i.e., "/com/t4l/icons/rte/redo.gif"
     * @return an icon showing the resource's image
     */
    public static LocalizedImageIcon getIcon(String path) {
        BufferedImage image = getImage(path);
        return new LocalizedImageIcon(image);
    }

    
    /**
     * Returns an icon for the Mac or the Windows image resource, depending on the platform.
     *
     * @param macPath the path to the resource used on the Mac
     * @param winPath the path to the resource used elsewhere
     * @return an icon showing the platform's image
     */
    public static ImageIcon getPIcon(String macPath, String winPath) {
        // OSTricks.usingMac chooses the resource, and every other platform uses winPath. Only the
        // chosen path is loaded, so a missing file for the other platform is never noticed here.
        if(OSTricks.usingMac) return new ImageIcon(getImage(macPath));
        else return new ImageIcon(getImage(winPath));
    }

}
