/*
 * Keeps the dialog's print settings (format, page index, border, page numbers, hidden names,
 * repeating) as properties on a shared PrintLayout and turns a document's pages into tiles for
 * that layout. A listener held through a weak reference reacts to format and flipped-card changes
 * by calling updateLayout, which sets columns, rows, flip pattern, insets and orientation for the
 * chosen format. To print or preview, createPaintables makes a PagePaintable per page, repeated
 * when repeating is on, and reorderForLayout rearranges them and pads gaps with EmptyTile blanks.
 * doPrint sends the tiles either through the Print helper or through a PrinterJob. PagePaintable
 * paints a page directly, or renders a cached preview image once on a shared four-thread pool and
 * repaints a given component when that image is ready.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.DemoPaintable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.LayoutPaintable;
import com.t4l.print.Print;
import com.t4l.print.Print.Format;
import com.t4l.print.PrintLayout;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.HiddenNamePaintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class AbstractPrintDialog extends JDialog{
    private static final long serialVersionUID = 1L;

    /**
     * Same value that getPrintPageIndex returns when no page index has been stored, so an unset
     * index means every page.
     */
    public static final int PRINT_ALL_PAGES = -1;

    /**
     * This key and the ones below name properties stored on the PrintLayout, so every setting
     * lives on the layout rather than in the dialog.
     */
    public static final String PAGE_INDEX = "t4l.pageIndex";
    
    public static final String HIDE_STUDENT_NAME = "t4l.hideStudentName";
    
    public static final String REPEAT_PAGES = "t4l.repeatPages";
    
    public static final String PRINT_BORDER = "t4l.printBorder";
    
    public static final String PRINT_PAGE_NUMBERS = "t4l.pringPageNumbers";
    
    public static final String FORMAT = "format";

    public static final String PRINT_FLIPPED_CARD = "t4l.printFlippedCard";
    
    /**
     * Holds value of property documentEditor.
     */
    protected DocumentEditor docEditor;

    /**
     * Printer PageLayout.
     */
    protected final PrintLayout printLayout;

    protected ApplicationFrame<?> appFrame;

    /**
     * Registered on the print layout by the constructor; it re-runs updateLayout when the format
     * or the flipped-card setting changes.
     */
    private static class PrintLayoutListener implements PropertyChangeListener{

        /**
         * The dialog is held weakly so that the layout's listener list alone does not keep the
         * dialog reachable; once it is collected, events are ignored.
         */
        WeakReference<AbstractPrintDialog> reference;
        
        PrintLayoutListener(AbstractPrintDialog dialog){
            reference = new WeakReference<AbstractPrintDialog>(dialog);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            AbstractPrintDialog dialog = reference.get();
            if (dialog == null){
                return;
            }
            PrintLayout printLayout = dialog.printLayout;

            // Orientation is taken from the document instead of the layout only when the dialog is
            // a PrintDialog whose portrait control is not on screen.
            boolean overrideOrientation = false;
            if (dialog instanceof PrintDialog){
                overrideOrientation = ! ((PrintDialog)dialog).portrait.isShowing();
            }
            // The FORMAT event carries the new format itself; a flipped-card change keeps the
            // current format but must rebuild the flip pattern, which for AVERY5315 depends on
            // that flag.
            if (evt.getPropertyName().equals(FORMAT)){
                updateLayout(printLayout, (Format)evt.getNewValue(), dialog.docEditor, overrideOrientation);
            }else if (evt.getPropertyName().equals(PRINT_FLIPPED_CARD)){
                updateLayout(printLayout, dialog.getPrintFormat(), dialog.docEditor, overrideOrientation);
            }
        }
    };
    
    /**
     * Number of copies.
     */
    private int numCopies = 1;

    /**
     * Static and shared by every dialog: the user's insets and inner padding, saved when AVERY5315
     * first overrides them and restored on the next format that keeps user insets.
     */
    private static Insets normalInsets;

    private static int normalInnerPadding;

    /**
     * Each format branch sets the column and row counts, the flip pattern and sometimes fixed
     * insets, and then the orientation is written back. Example: overrideOrientation with a 600 by
     * 800 page gives portrait, COMICBOOK6 flips that to landscape, so the layout gets 3 columns, 2
     * rows and orientation 0. Any format without a branch, null included, ends in
     * IllegalArgumentException.
     */
    public static void updateLayout(PrintLayout printLayout,
                                    Format format,
                                    DocumentEditor docEditor,
                                    boolean overrideOrientation){

        boolean portrait;

        if (overrideOrientation){
            portrait = true; //Default to this.
            if (docEditor != null){
                // Portrait only when height is strictly larger, so a square page counts as
                // landscape.
                portrait = docEditor.getPageHeight() > docEditor.getPageWidth();
            }

            //For these formats the sheet orientation is the opposite of the page orientation.
            if (Format.COMICBOOK6.equals(format) ||
                Format.TABLETENT.equals(format) ||
                Format.PROGRAM.equals(format) ||
                Format.THUMBNAILS.equals(format) ||
                Format.AVERY5871.equals(format) ||
                Format.AVERY74549.equals(format) ||
                Format.AVERY74552.equals(format) ||
                Format.AVERY74553.equals(format) ||
                Format.AVERY8386.equals(format)){
                // These formats tile the page sideways on the sheet, so a portrait page needs a
                // landscape sheet and the other way round.
                portrait = !portrait;
            }
        } else {
            // Orientation 1 is portrait and 0 is landscape, the same encoding written back at the
            // end of this method.
            portrait = printLayout.getOrientation() == 1;
        }

        // Label formats clear this flag because they install fixed insets that must not be
        // overwritten by the restore step at the end.
        boolean restoreUserInsets = true;
        
        if (Format.COMICBOOK6.equals(format)){
            if (portrait){
                printLayout.setColumns(2);
                printLayout.setRows(3);
            }else{
                printLayout.setColumns(3);
                printLayout.setRows(2);
            }
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.TABLETENT.equals(format)){
            if (portrait){
                printLayout.setColumns(1);
                printLayout.setRows(2);
                printLayout.setFlipPattern(new int[]{1, 0});
            } else {
                printLayout.setColumns(2);
                printLayout.setRows(1);
                printLayout.setFlipPattern(new int[]{0});
            }
        }else if (Format.PROGRAM.equals(format)){
            if (portrait){
                printLayout.setColumns(1);
                printLayout.setRows(2);
                printLayout.setFlipPattern(new int[]{1, 0});
            } else {
                printLayout.setColumns(2);
                printLayout.setRows(1);
                printLayout.setFlipPattern(new int[]{1, 0});
            }
        }else if (Format.COMICBOOK4.equals(format)){
            printLayout.setColumns(2);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.TRADINGCARDS.equals(format)){
            printLayout.setColumns(3);
            printLayout.setRows(3);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.THUMBNAILS.equals(format)){
            if (portrait){
                printLayout.setColumns(3);
                printLayout.setRows(4);
            }else{
                printLayout.setColumns(4);
                printLayout.setRows(3);
            }
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.GREETINGCARD.equals(format)){
            printLayout.setColumns(2);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[]{1, 1, 0, 0});
        }else if (Format.BOOKLET.equals(format)){
            printLayout.setColumns(2);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[]{1, 1, 0, 0});
        }else if (Format.NORMAL.equals(format)){
            printLayout.setFlipPattern(new int[]{0});
            printLayout.setColumns(1);
            printLayout.setRows(1);
        }else if (Format.AVERY5315.equals(format)){
            printLayout.setColumns(2);
            printLayout.setRows(2);
            // The flipped-card flag is read from the layout, and a missing value counts as false.
            Boolean printFlippedCard = (Boolean)printLayout.getProperty(PRINT_FLIPPED_CARD);
            if (printFlippedCard != null && printFlippedCard){
               printLayout.setFlipPattern(new int[]{1, 1, 0, 0});
            }else{
                printLayout.setFlipPattern(new int[]{0, 0, 0, 0});
            }
            restoreUserInsets = false;
            // Only the first override is recorded, so switching between label formats does not
            // save label insets as if they were the user's.
            if (normalInsets == null){
                normalInsets = printLayout.getInsets();
                normalInnerPadding = printLayout.getInnerPadding();
            }
            // Insets are given in the order top, left, bottom, right, as java.awt.Insets takes
            // them.
            printLayout.setInsets(new Insets(2, 2, 2, 0));
            printLayout.setInnerPadding(0);
        }else if (Format.AVERY5871.equals(format)){
             // The label formats below swap their inset pairs with orientation, so the same
             // margins stay on the same physical sheet edges.
             if (portrait){
                 printLayout.setColumns(2);
                 printLayout.setRows(5);
                 printLayout.setInsets(new Insets(36, 54, 36, 54));
             }else{
                 printLayout.setColumns(5);
                 printLayout.setRows(2);
                 printLayout.setInsets(new Insets(54, 36, 54, 36));
             }
             restoreUserInsets = false;
             printLayout.setInnerPadding(0);
             printLayout.setFlipPattern(new int[]{0});
        }else if (Format.AVERY74549.equals(format)){
            if (portrait){
                printLayout.setColumns(2);
                printLayout.setRows(4);
                printLayout.setInsets(new Insets(77, 54, 77, 54));
            }else{
                printLayout.setColumns(4);
                printLayout.setRows(2);
                printLayout.setInsets(new Insets(54, 77, 54, 77));
            }
            restoreUserInsets = false;
            printLayout.setInnerPadding(0);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.AVERY74552.equals(format)){
            if (portrait){
                printLayout.setColumns(2);
                printLayout.setRows(5);
                printLayout.setInsets(new Insets(32, 90, 32, 90));
            }else{
                printLayout.setColumns(5);
                printLayout.setRows(2);
                printLayout.setInsets(new Insets(90, 32, 90, 32));
            }
            restoreUserInsets = false;
            printLayout.setInnerPadding(0);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.AVERY74553.equals(format)){
            if (portrait){
                printLayout.setColumns(2);
                printLayout.setRows(3);
                printLayout.setInsets(new Insets(36, 18, 36, 18));
            }else{
                printLayout.setColumns(3);
                printLayout.setRows(2);
                printLayout.setInsets(new Insets(18, 36, 18, 36));
            }
            restoreUserInsets = false;
            printLayout.setInnerPadding(0);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.AVERY4780.equals(format)){
            printLayout.setColumns(2);
            printLayout.setRows(2);
            if (portrait){
                printLayout.setInsets(new Insets(0, 63, 0, 63));
            }else{
                printLayout.setInsets(new Insets(63, 0, 63, 0));
            }
            restoreUserInsets = false;
            printLayout.setInnerPadding(63);
            printLayout.setFlipPattern(new int[]{0});
        }else if (Format.AVERY8386.equals(format)){
            if (portrait){
                printLayout.setColumns(1);
                printLayout.setRows(2);
                printLayout.setInsets(new Insets(90, 90, 90, 90));
            }else{
                printLayout.setColumns(2);
                printLayout.setRows(1);
                printLayout.setInsets(new Insets(90, 90, 90, 90));
            }
            restoreUserInsets = false;
            printLayout.setInnerPadding(36);
            printLayout.setFlipPattern(new int[]{0});
        }else{
            throw new IllegalArgumentException("unsupported format: " + format);
        }

        // Written after the format branches because those branches may change the orientation; in
        // the override case the document's orientation replaces the layout's.
        if (portrait){
            printLayout.setOrientation(1);
        }else{
            printLayout.setOrientation(0);
        }
        // Restores only when AVERY5315 saved insets earlier; clearing the saved value afterwards
        // lets the next AVERY5315 selection save fresh user insets.
        if (restoreUserInsets && normalInsets != null){
            printLayout.setInsets(normalInsets);
            printLayout.setInnerPadding(normalInnerPadding);
            normalInsets = null;
        }
    }

    /**
     * The title comes from the default string table; the listener is added last so that the fields
     * it reads are already set.
     */
    public AbstractPrintDialog(ApplicationFrame<?> parent,
                               DocumentEditor docEditor,
                               PrintLayout printLayout){
        super(parent, Strings.getDefaultStrings().get("PrintDialog.dialogTitle"));
        this.appFrame = parent;
        this.printLayout = printLayout;
        this.docEditor = docEditor;
        printLayout.addPropertyChangeListener(new PrintLayoutListener(this));
    }


    /**
     * Setter for property documentEditor.
     * @param docEditor New value of property documentEditor.
     */
    public void setDocumentEditor(DocumentEditor docEditor) {
        this.docEditor = docEditor;
    }

    /**
     * A format that was never stored reads as NORMAL.
     */
    public Format getPrintFormat(){
        Format format = (Format)printLayout.getProperty(FORMAT);
        if (format == null){
            return Format.NORMAL;
        }
        return format;
    }

    /**
     * Null is rejected before reaching the layout; storing a new format is what the layout
     * listener turns into an updateLayout call.
     */
    public boolean setPrintFormat(Format format){
        if (format == null){ throw new NullPointerException(); };
        return printLayout.setProperty(FORMAT, format);
    }

    /**
     * @return whether the page border should be printed
     */
    public boolean isPrintBorder(){
        Boolean b = (Boolean)printLayout.getProperty(PRINT_BORDER);
        if (b == null){
            return false;
        }
        return b.booleanValue();
    }

    /**
     * @param printBorder set whether the page border should be printed
     * @return whether the setting was successfully installed
     */
    public boolean setPrintBorder(boolean printBorder){
        return printLayout.setProperty(PRINT_BORDER, new Boolean(printBorder));
    }

    /**
     * @param printPageNumbers set whether page numbers should be drawn on pages
     * @return whether the setting was successfully installed
     */
    public boolean setPrintPageNumbers(boolean printPageNumbers){
        return printLayout.setProperty(PRINT_PAGE_NUMBERS, printPageNumbers);
    }

    /**
     * @return whether page numbers should be drawn
     */
    public boolean isPrintPageNumbers(){
        // A missing property reads as false, as in the other boolean getters.
        Boolean b = (Boolean)printLayout.getProperty(PRINT_PAGE_NUMBERS);
        if (b == null){
            b = false;
        }
        return b;
    }

    /**
     * @return whether student names are hidden when printing.
     */
    public boolean isHidingStudentName() {
        Boolean b = (Boolean)printLayout.getProperty(HIDE_STUDENT_NAME);
        if (b == null){
            return false;
        }
        return b.booleanValue();
    }

    /**
     * @param hideStudentName whether student names should be hidden when printing.
     */
    public boolean setHidingStudentName(boolean hideStudentName) {
        return printLayout.setProperty(HIDE_STUDENT_NAME, new Boolean(hideStudentName));
    }

    public boolean setRepeating(boolean isRepeating){
        return printLayout.setProperty(REPEAT_PAGES, isRepeating);
    }
    public boolean isRepeating(){
        Boolean b = (Boolean)printLayout.getProperty(REPEAT_PAGES);
        if (b == null){
            return false;
        }
        return b.booleanValue();
    }
    /**
     * Setter for property numCopies.
     * @param numCopies New value of property numCopies.
     */
    public void setNumberOfCopies(int numCopies){
        // No range check is made; the value reaches printing only through the copies preference
        // written in doPrint.
        this.numCopies = numCopies;
    }
    /**
     * Getter for property numCopies.
     * @return Value of property numCopies.
     */
    public int getNumberOfCopies(){
        return numCopies;
    }

    public int getPrintPageIndex(){
        Number n = (Number)printLayout.getProperty(PAGE_INDEX);
        if (n == null){
            return -1;
        }
        return n.intValue();
    }

    /**
     * Accepts PRINT_ALL_PAGES or any index of 0 or more; for example, -2 throws, and indexes past
     * the last page are not checked here.
     */
    public boolean setPrintPageIndex(int pageIndex){
        if (pageIndex != PRINT_ALL_PAGES && pageIndex < 0){
            throw new IllegalArgumentException("pageIndex (" + pageIndex + ") must be non-negative, or " + PRINT_ALL_PAGES);
        }
        return printLayout.setProperty(PAGE_INDEX, new Integer(pageIndex));
    }

    /**
     * Used as the repeat count when repeating is on. GREETINGCARD and PROGRAM fill a sheet with
     * fewer distinct pages than grid cells, because reorderForLayout adds blank cells around each
     * page.
     */
    protected int getProjectTilesPerPage(){
        int numTiles = printLayout.getColumns() * printLayout.getRows();
        if (getPrintFormat() == Format.GREETINGCARD){
            numTiles = 2;
        }else if (getPrintFormat() == Format.PROGRAM){
            numTiles = 1;
        }
        return numTiles;
    }

    /**
     * Returns null when there is no editor, so callers such as doPrint need an editor set first.
     * Example: 2 pages with repeating on and TRADINGCARDS (3 by 3) gives 18 entries, page 1 at
     * indexes 0 to 8 and page 2 at 9 to 17, before reordering.
     */
    protected Paintable[] createPaintables(int tilesPerPage, JComponent callbackPainter){

        if (docEditor == null){
            return null;
        }
        int pageIndex = getPrintPageIndex();
        boolean printBorder = isPrintBorder();
        boolean hideName = isHidingStudentName();
        boolean printPageNumber = isPrintPageNumbers();

        Paintable[] documentPaintables = null;

        // With a single page index, only that page is tiled, whatever the document's page count.
        if (pageIndex == PRINT_ALL_PAGES){
            documentPaintables = new Paintable[docEditor.getPageCount()];
            for (int a = 0; a < docEditor.getPageCount(); a++){
                documentPaintables[a] =
                    new PagePaintable(docEditor, a, printBorder, hideName, printPageNumber, callbackPainter);
            }
        } else{
            documentPaintables = new Paintable[1];
            documentPaintables[0] = new PagePaintable(docEditor, pageIndex, printBorder, hideName, printPageNumber, callbackPainter);
        }

        Paintable[] paintablesToSet = null;

        // Without repeating, each page appears once; with it, a page fills as many consecutive
        // cells as getProjectTilesPerPage reports.
        int repeatCount = 1;
        if (isRepeating()){
            repeatCount = tilesPerPage;
        }

        Paintable[] paintables =
            new Paintable[repeatCount * documentPaintables.length];
        for (int i = 0; i < documentPaintables.length; i++){
            for (int j = 0; j < repeatCount; j++){
                paintables[i * repeatCount + j] = documentPaintables[i];
            }
        }
        paintablesToSet = paintables;
        // The reordering is applied last, so repeated copies are rearranged together with the
        // other tiles.
        paintablesToSet = reorderForLayout(paintablesToSet);

        return paintablesToSet;

    }

    /**
     * Regroups tiles into the order the sheet grid needs and fills missing positions with
     * EmptyTile blanks; formats without a case come back unchanged. Blanks made by safelyAddTile
     * take the first tile's size, while padding at the end of a sheet takes the editor's default
     * page size.
     */
    protected Paintable[] reorderForLayout(Paintable[] tiles){

        // Booklet order per group of four is a, a+3, a+1, a+2. Example: pages p1..p6 give p1, p4,
        // p2, p3, p5, blank, p6, blank.
        if (Format.BOOKLET.equals(getPrintFormat())){

            Vector<Paintable> newTiles = new Vector<Paintable>();
            for (int a = 0; a < tiles.length; a += 4){
                newTiles.add(tiles[a + 0]);
                safelyAddTile(a + 3, tiles, newTiles);
                safelyAddTile(a + 1, tiles, newTiles);
                safelyAddTile(a + 2, tiles, newTiles);
            }

            tiles = newTiles.toArray(new Paintable[newTiles.size()]);
        }else if (Format.AVERY5315.equals(getPrintFormat()) &&
                  printLayout.getOrientation() == 0){
            Vector<Paintable> newTiles = new Vector<Paintable>();
            for (int a = 0; a < tiles.length; a += 4){
                newTiles.add(tiles[a + 0]);
                safelyAddTile(a + 2, tiles, newTiles);
                safelyAddTile(a + 1, tiles, newTiles);
                safelyAddTile(a + 3, tiles, newTiles);
            }

            tiles = newTiles.toArray(new Paintable[newTiles.size()]);
        }else if (Format.GREETINGCARD.equals(getPrintFormat())){
            Vector<Paintable> newTiles = new Vector<Paintable>();
            for (int a = 0; a < tiles.length; a++){

                // Existing blanks are dropped, but the index a still counts them, so the even or
                // odd side is chosen by the input position.
                if (tiles[a] instanceof EmptyTile){
                    continue;
                }

                if (a%2 == 1){
                    newTiles.add(new EmptyTile(tiles[a].getWidth(), tiles[a].getHeight()));
                }

                newTiles.add(tiles[a]);

                if (a%2 == 0){
                    newTiles.add(new EmptyTile(tiles[a].getWidth(), tiles[a].getHeight()));
                }

            }

            // The result is padded to a whole number of sheets so that the last sheet has every
            // cell filled.
            int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
            while (newTiles.size()%tilesPerPage != 0){
                newTiles.add(new EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight()));
            }

            tiles = newTiles.toArray(new Paintable[newTiles.size()]);
        }else if (Format.TABLETENT.equals(getPrintFormat())){

            Vector<Paintable> newTiles = new Vector<Paintable>();
            // Swaps each pair, putting the second page in the first cell. Example: 3 pages give
            // p2, p1, blank, p3.
            for (int i = 0; i < tiles.length; i += 2){
                safelyAddTile(i + 1, tiles, newTiles);
                safelyAddTile(i, tiles, newTiles);
            }
            tiles = newTiles.toArray(new Paintable[newTiles.size()]);

        }else if (Format.PROGRAM == getPrintFormat()){
            // Mirror of the greeting card case: even positions put the blank first, odd positions
            // put it after. Example: 2 pages give blank, p1, p2, blank.
            Vector<Paintable> newTiles = new Vector<Paintable>();
            for (int a = 0; a < tiles.length; a++){
                if (tiles[a] instanceof EmptyTile){
                    continue;
                }

                if (a%2 == 0){
                    newTiles.add(new EmptyTile(tiles[a].getWidth(), tiles[a].getHeight()));
                }

                newTiles.add(tiles[a]);

                if (a%2 == 1){
                    newTiles.add(new EmptyTile(tiles[a].getWidth(), tiles[a].getHeight()));
                }

            }

            int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
            while (newTiles.size()%tilesPerPage != 0){
                newTiles.add(new EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight()));
            }

            tiles = newTiles.toArray(new Paintable[newTiles.size()]);
        }

        return tiles;
    }

    /**
     * Only called inside loops that have already read tiles[a], so tiles[0] exists when a blank is
     * sized from it.
     */
    private void safelyAddTile(int index, Paintable[] tiles, Vector<Paintable> newTiles){
    if (index < tiles.length){
            newTiles.add(tiles[index]);
        }else{ //No more tiles.  Stuff in a blank tile.
            newTiles.add(new EmptyTile(tiles[0].getWidth(), tiles[0].getHeight()));
        }
    }

    /**
     * Tiles are built without a repaint component, so each PagePaintable paints synchronously with
     * clip-art flattening allowed. The roaming preference print.backupModel selects the path: by
     * default the Print helper; otherwise a plain PrinterJob.
     */
    protected void doPrint(boolean showOSDialog){
        int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
        Paintable[] tiles = createPaintables(getProjectTilesPerPage(), null);
        // Sheets needed, rounded up. Example: 5 tiles at 4 per sheet gives 5/4 = 1.25, ceil 2.0,
        // plus .5 is 2.5, and the cast truncates to 2.
        int pageCount = (int)(Math.ceil((float)tiles.length/tilesPerPage) + .5);
        if (! PreferenceManager.roaming.getBoolean("print.backupModel", false)){
            Paintable[] paintables = printLayout.createPaintables(tiles,
                0, pageCount);
            // The orientation, zero margins, copy count and page index are written after
            // Print.resetPrefs and before printPaintable; numCopies reaches printing only through
            // this preference on this path.
            Print.resetPrefs();

            PreferenceManager.roaming.setInt("print.pageformat.orientation", printLayout.getOrientation());

            PreferenceManager.roaming.setFloat("print.pageformat.margin.left", 0.0f);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top", 0.0f);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right", 0.0f);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", 0.0f);
            PreferenceManager.roaming.setInt("print.numberofcopies", numCopies);
            // The stored page index, which is -1 when all pages are printed.
            PreferenceManager.roaming.setInt("print.pageNumbers", getPrintPageIndex());

            try {
                Print.printPaintable(appFrame, paintables, true, showOSDialog);
            } catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // On this path the page format also comes from the layout, and the layout's printable
            // is given the same tiles and sheet count.
            PrinterJob job = PrinterJob.getPrinterJob();

            //Create PageFormat via PrintLayout.
            PageFormat pageFormat = printLayout.createPageFormat();

            job.setPrintable(printLayout.createPrintable(tiles, 0, pageCount), pageFormat);

            //Prompt user.
            if (showOSDialog){
                // A cancelled system dialog ends the method without printing.
                if(! job.printDialog()){
                    return;
                }
            }

            try {
                job.print();
            }catch (PrinterException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Placeholders labelled with 1-based page numbers, or with the chosen page's number in every
     * cell, reordered like real tiles so the preview matches the final arrangement. Without an
     * editor the array is returned with every entry null and not reordered.
     */
    protected Paintable[] createDemoTiles(int size){
        Paintable[] p = new Paintable[size];

        if (docEditor != null){
            for (int a = 0; a < p.length; a++){

                String text;

                if (getPrintPageIndex() == PRINT_ALL_PAGES){
                    text = Integer.toString(a + 1);
                }else{
                    text = Integer.toString(getPrintPageIndex() + 1);
                }

                p[a] = new DemoPaintable(docEditor.getPageWidth(), docEditor.getPageHeight(), text);

            }
            p = reorderForLayout(p);
        }

        return p;
    }


    /**
     * One pool shared by every dialog and PagePaintable, so at most four preview images render at
     * once.
     */
    static ExecutorService previewGenerationES =
        Executors.newFixedThreadPool(4, new NamedThreadFactory("PrintDialog:preview"));

    /**
     * Paints one document page as a tile. The settings given at construction are fixed for its
     * lifetime, and the page's visual components are built on first paint and reused after that.
     */
    static protected class PagePaintable implements Paintable, Cacheable{

        DocumentEditor docEditor;
        int pageIndex;
        boolean paintBorder;
        boolean hideStudentName;
        boolean printPageNumbers;
        JComponent component;


        /**
         * Temporary file holding the rendered preview, written by the background task and deleted
         * in finalize.
         */
        File cachedImage;
        /**
         * Queue state of the editor's action manager when this tile was made, or null when there
         * is no editor or manager; equals compares it, so tiles made before and after an edit are
         * not equal.
         */
        String actionQueuestate;

        public PagePaintable(DocumentEditor docEditor,
                             int pageIndex,
                             boolean paintBorder,
                             boolean hideStudentName,
                             boolean printPageNumbers,
                             JComponent callbackRepaint){
            this.docEditor = docEditor;
            this.pageIndex = pageIndex;
            this.paintBorder = paintBorder;
            this.hideStudentName = hideStudentName;
            this.printPageNumbers = printPageNumbers;
            this.component = callbackRepaint;

            actionQueuestate = (docEditor == null || docEditor.getActionManager() == null)?
                null : docEditor.getActionManager().getQueueStateID();

        }

        /**
         * Equal only for the same editor instance, the same page, the same three flags and the
         * same queue state; the repaint component and any cached image are not compared.
         */
        public boolean equals (Object obj){
            if (! (obj instanceof PagePaintable)){
                return false;
            }
            PagePaintable p = (PagePaintable)obj;

            if (docEditor != p.docEditor){
                return false;
            }
            if (pageIndex != p.pageIndex){
                return false;
            }
            if (paintBorder != p.paintBorder){
                return false;
            }
            if (hideStudentName != p.hideStudentName){
                return false;
            }
            if (printPageNumbers != p.printPageNumbers){
                return false;
            }
            if (! Objects.equals(actionQueuestate, p.actionQueuestate)){
                return false;
            }

            return true;
        }

        /**
         * Deletes the preview file once this object is finalized, so the temporary file lasts as
         * long as the tile.
         */
        protected void finalize() throws Throwable{
            if (cachedImage != null){
                cachedImage.delete();
            }
            super.finalize();
        }

        public String toString(){
            return "\"" + docEditor.getPageName(pageIndex) + "\"";
        }

        public int getHeight(){
            return docEditor.getPageHeight(pageIndex);
        }

        public int getWidth(){
            return docEditor.getPageWidth(pageIndex);
        }

        private VisualComponent[] page = null;

        /**
         * With a repaint component, painting is asynchronous and uses the cached preview; without
         * one, the page is painted at once with flattening allowed, which is the print path.
         */
        public void paint(Graphics g, boolean topLeft){
            if (component != null){
                paintWithCallback((Graphics2D)g);
            }else{
                paintWithoutCallback((Graphics2D)g, true);
            }

        }

        /**
         * Guarded by this object's monitor and never cleared, so each tile starts its background
         * render at most once, even if painted from several threads.
         */
        boolean dispatchedPaintingRunnable = false;

        /**
         * Until the preview file exists, this paints a numbered DemoPaintable placeholder; the
         * background task then fills cachedImage and asks the component to repaint, so a later
         * call draws the image.
         */
        protected void paintWithCallback(Graphics2D g){

            final int width = getWidth();
            final int height = getHeight();

            synchronized(this){
                if (! dispatchedPaintingRunnable){
                    dispatchedPaintingRunnable = true;
                    // Renders at page size in page units, without flattening, then writes the
                    // image to a file through MiscAWT.cache and returns the buffer to
                    // ImageUtilities in any case.
                    previewGenerationES.execute(new Runnable(){
                        public void run(){
                            int width = getWidth();
                            int height = getHeight();

                            BufferedImage img = ImageUtilities.checkoutImage(width, height);
                            Graphics2D g = img.createGraphics();
                            paintWithoutCallback(g, false);
                            g.dispose();
                            try{
                                cachedImage = MiscAWT.cache(-1L, img);
                            }catch(Exception e){
                                e.printStackTrace();
                            }finally{
                                ImageUtilities.checkinImage(img);
                            }

                            //Release page resources once the preview image is cached.
                            for (VisualComponent vc : page){
                                vc.cache();
                            }

                            // Repainting is posted to the Swing event thread, as Swing components
                            // require.
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    component.repaint();
                                }
                            });
                        }
                    });
                }
            }
            boolean painted = false;
            // cachedImage is set by the pool thread, so it may still be null here, and the
            // placeholder is used instead.
            if (cachedImage != null){


                Graphics2D gprime = (Graphics2D)g.create();
                try{
                    //Perform an inverse transformation to make sure the image can be drawn at precisely the proper coordinates.
                    //Otherwise, 2 coordinates which technically should be the same (because they are produced by the same formula)
                    //may end up a pixel apart as they come from 2 different computation sources.
                    Point2D p1 = g.getTransform().transform(new Point2D.Double(0, 0), null);
                    Point2D p2 = g.getTransform().transform(new Point2D.Double(getWidth(), 0), null);
                    // Device-space size of the page. Example: with a 0.5 scale, an 800 by 600 page
                    // maps corners (0,0) and (800,0) to (0,0) and (400,0), so the image is read
                    // back at 400 by 300.
                    int scaledWidth = (int)p1.distance(p2);
                    Point2D p3 = g.getTransform().transform(new Point2D.Double(0, getHeight()), null);
                    int scaledHeight = (int)p1.distance(p3);

                    BufferedImage scaled = ImageUtilities.checkoutImage(scaledWidth, scaledHeight);
                    MiscAWT.uncache(scaled, cachedImage);
                    // Maps the scaled image's pixel corners back onto the page's corners; for the
                    // 400 by 300 example this scales by 2, which cancels the graphics' 0.5, so
                    // each image pixel lands on one device pixel.
                    AffineTransform tx = AffineTransformUtils.createTransform(new Point2D.Double(0, 0),
                                                                              new Point2D.Double(scaledWidth, 0),
                                                                              new Point2D.Double(0, scaledHeight),
                                                                              new Point2D.Double(0, 0),
                                                                              new Point2D.Double(getWidth(), 0),
                                                                              new Point2D.Double(0, getHeight()));
                    gprime.transform(tx);
                    gprime.drawImage(scaled, 0,0,null);
                    ImageUtilities.checkinImage(scaled);
                    painted = true;
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    gprime.dispose();
                }
            }
            // Also covers a failed read or transform, since painted stays false when the try block
            // throws.
            if (! painted){
                DemoPaintable.paint(g, width, height, null, "" + (pageIndex + 1));
            }
        }

        /**
         * Paints the page's components inside a page-sized clip, then draws the page number and
         * border if those flags are set. flattenIfNecessary only matters on the first call,
         * because page is built once and kept.
         */
        protected void paintWithoutCallback(Graphics2D g, boolean flattenIfNecessary){

            int width = getWidth();
            int height = getHeight();

            // The clip in place before this method is kept so that it can be put back after
            // drawing the page number.
            Shape oldClip = g.getClip();
            g.clipRect(0,0,width,height);


            if (page == null){
                page = createPages(flattenIfNecessary);
            }

            // Marks the graphics as printing for the components that read
            // VisualComponent.KEY_PRINTING.
            g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);


            for (int a = 0; a < page.length; a++){
                // Each component is uncached to paint and then cached again only if it was cached
                // before, so painting leaves its cache state as it found it.
                boolean wasCached = page[a].isCached(-1);
                page[a].uncache();
                // When names are hidden, canvases go through HiddenNamePaintable instead of
                // painting themselves; other components paint normally.
                if (page[a] instanceof VisualCanvas && hideStudentName){

                    VisualCanvas canvas = (VisualCanvas)page[a];
                    HiddenNamePaintable.paintCanvas(g, canvas);

                } else{
                    page[a].paint(g, false);
                }
                if (wasCached){
                    page[a].cache();
                }
            }

            if (printPageNumbers){
                g.setClip(null);
                g.setStroke(new BasicStroke(1));
                g.setColor(Color.black);
                int lineHeight = g.getFontMetrics().getHeight();
                // Gap between the page bottom and the text line: 2 on Mac, 4 elsewhere. Example:
                // height 792 and line height 15 off Mac puts the baseline at 792 - 15 - 4 = 773.
                int padding = OSTricks.usingMac ? 2 : 4;
                // The string starts at the horizontal midpoint, so its left edge is centred rather
                // than the text itself.
                g.drawString(String.valueOf(pageIndex + 1), width/2, height - lineHeight - padding);
                g.setClip(oldClip);
            }

            if (paintBorder){
                // A copy of the graphics is used so that the cleared clip, hints, colour and
                // stroke do not reach the caller.
                g = (Graphics2D)g.create();
                try{
                    g.setClip(null);
                    g.setRenderingHints(MiscAWT.getQualityHints());
                    g.setColor(Color.black);
                    g.setStroke(new BasicStroke(1));
                    // Width and height are reduced by one so that the one-pixel stroke stays
                    // inside the page.
                    g.draw(new Rectangle(0, 0, width-1, height-1));
                }finally{
                    g.dispose();
                }
            }

        }

        /**
         * Builds the components to paint: the page's root objects, with some canvases replaced by
         * flattened copies. A canvas is copied when it holds clip art at any depth or has a fill
         * that is not a plain Color, and the roaming preference print.rasterizeClipArt, defaulting
         * to flattenIfNecessary, is true.
         */
        private VisualComponent[] createPages(boolean flattenIfNecessary){
            VisualComponent[] page = (VisualComponent[])docEditor.getPage(pageIndex);
            // Only root objects are kept, so nested members are painted by their parents and not a
            // second time.
            page = (VisualComponent[])DocumentNodeUtils.filterRootObjects(page);

            for (int a = 0; a < page.length; a++){
                Paint nonstandardFill = page[a] instanceof VisualCanvas ? getNonstandardFill((VisualCanvas)page[a]): null;
                if (page[a] instanceof VisualCanvas &&
                    (containsClipArt(page[a]) || nonstandardFill != null) &&
                    PreferenceManager.roaming.getBoolean("print.rasterizeClipArt", flattenIfNecessary)){

                    VisualCanvas origCanvas = (VisualCanvas)page[a];

                    // The copy starts white at the same size, and assignValues then copies the
                    // original canvas's settings onto it.
                    VisualCanvas newCanvas = new VisualCanvas(
                        Color.white,
                        origCanvas.getWidth(),
                        origCanvas.getHeight()
                    );

                    newCanvas.setLocked(false);
                    newCanvas.assignValues(origCanvas, true, true);

                    Vector<VisualMember> clipArtQueue = new Vector<VisualMember>();
                    // The non-Color fill becomes a full-canvas shape at the front of the queue and
                    // the canvas fills are turned off, so the fill is rasterized under the first
                    // clip-art run.
                    if (nonstandardFill != null){
                        VisualShape shape = new VisualShape();
                        shape.setShape(new Rectangle(0, 0, origCanvas.getWidth(), origCanvas.getHeight()), false);
                        shape.setFill(nonstandardFill);
                        shape.setStrokeActive(false);
                        newCanvas.setFillActive(false);
                        newCanvas.setBackgroundFillActive(false);
                        clipArtQueue.add(shape);
                    }

                    // Walks the direct children in order; consecutive clip art collects in the
                    // queue, and any other member first flushes the queue and is then cloned,
                    // which keeps stacking order. Example: clip A, clip B, text, clip C become
                    // image of A and B, text copy, image of C.
                    for (int b = 0; b < origCanvas.getChildCount(); b++){

                        VisualMember member = (VisualMember)origCanvas.getChildAt(b);

                        if (isClipArt(member)){
                            clipArtQueue.add(member);
                        }else{
                            flushClipArtQueueToImage(newCanvas, clipArtQueue);
                            newCanvas.add(member.cloneNode());
                        }

                    }
                    // Flushes clip art left at the end; a canvas with nothing queued gains no
                    // image.
                    flushClipArtQueueToImage(newCanvas, clipArtQueue);
                    page[a] = newCanvas;
                    page[a].uncache();

                }
            }
            return page;
        }

        /**
         * Paints the queued members into one ARGB image covering their bounds cut to the canvas,
         * adds it to the canvas at that position and empties the queue. Example: bounds (-10, 20,
         * 100, 50) on a 612 by 792 canvas give an image of 90 by 50 placed at (0, 20).
         */
        private void flushClipArtQueueToImage(VisualCanvas destCanvas, Vector<VisualMember> clipArtList){
            if (clipArtList.size() == 0){
                return;
            }

            VisualMember[] members = clipArtList.toArray(new VisualMember[clipArtList.size()]);

            Rectangle2D rect2d = MiscAWT.getBounds(members);
            Rectangle rect = rect2d.getBounds();
            Rectangle pageRect = new Rectangle(0,0, destCanvas.getWidth(), destCanvas.getHeight());
            Rectangle imageBounds = rect.createIntersection(pageRect).getBounds();

            BufferedImage img =
                ImageUtilities.createBufferedImage(imageBounds.width, imageBounds.height, BufferedImage.TYPE_INT_ARGB, false);

            Graphics2D g = img.createGraphics();
            // The translation maps the image's top-left to the cut bounds' corner, so members
            // paint at their own coordinates.
            g.translate(-imageBounds.x, -imageBounds.y);
            g.setRenderingHints(VisualComponent.qualityHints);
            for (int a = 0; a < members.length; a++){
                members[a].paint(g, false);
            }
            g.dispose();


            VisualImage image = new VisualImage(img);
            image.translate(imageBounds.x, imageBounds.y);
            destCanvas.add(image);
            clipArtList.clear();
        }


        /**
         * Only groups that report isClipArt count; other node types never do.
         */
        private boolean isClipArt(DocumentNode n){
            if (n instanceof VisualGroup){
                VisualGroup group = (VisualGroup)n;
                return group.isClipArt();
            }
            return false;
        }

        /**
         * The fill is checked before the background fill, and the first one that is active and not
         * a plain Color is returned.
         */
        private Paint getNonstandardFill(VisualCanvas canvas){
            if (canvas.isFillActive()){
                Paint paint = canvas.getFill();
                if (isNonstandardFill(paint)){
                    return paint;
                }
            }
            if (canvas.isBackgroundFillActive()){
                Paint paint = canvas.getBackgroundFill();
                if (isNonstandardFill(paint)){
                    return paint;
                }
            }
            return null;
        }
        private boolean isNonstandardFill(Paint paint){
            if (paint instanceof Color){ return false; }
            return true;
        }

        /**
         * Depth-first over all descendants, returning at the first clip-art group found.
         */
        private boolean containsClipArt(DocumentNode n){
            for (int a = 0; a < n.getChildCount(); a++){
                DocumentNode child = (DocumentNode)n.getChildAt(a);
                if (isClipArt(child) || containsClipArt(child)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Does nothing before the first paint, since page is built lazily.
         */
        public void cache(){

            for (int a = 0; page != null && a < page.length; a++){
                page[a].cache();
            }
        }
        public void uncache(){
            for (int a = 0; page != null && a < page.length; a++){
                page[a].uncache();
            }
        }
        public Cacheable.CacheState getCacheState(){
            return CacheableCommons.getCacheState(page);
        }
    }

    /**
     * Blank cell with a size, used by reorderForLayout to fill grid positions; the greeting card
     * and program orderings skip existing ones.
     */
    public static class EmptyTile implements Paintable{
        final int width;
        final int height;
        public EmptyTile(int w, int h){
            width = w;
            height = h;
        }

        public String toString(){
            return "(Empty)";
        }
        public int getHeight(){
            return height;
        }
        public int getWidth(){
            return width;
        }

        /**
         * Draws nothing, so the cell stays empty on the sheet.
         */
        public void paint(Graphics g, boolean topLeft){}
    }

    /**
     * Utility class which wraps Paintables so they can be Cacheable.
     */
    static public class PaintableConverter implements Paintable, Cacheable{
        /**
         * Adds Cacheable behaviour to any Paintable by forwarding calls to what it wraps.
         */
        Paintable p;
        public PaintableConverter(Paintable paintable){
            this.p = paintable;
        }
        public int getHeight(){ return p.getHeight(); }
        public int getWidth(){ return p.getWidth(); }
        public void paint(Graphics g, boolean topLeft){
            p.paint(g, topLeft);
        }
        public Paintable getPaintable(){
            return p;
        }
        /**
         * Collects the wrapped paintable if it is Cacheable and, if it is a LayoutPaintable, each
         * Cacheable it lays out, one level deep. The list is rebuilt on every call, so it follows
         * the layout's current paintables.
         */
        Cacheable[] getInnerCacheables(){
            Vector<Cacheable> cacheables = new Vector<Cacheable>();
            if (p instanceof Cacheable){
                cacheables.add( (Cacheable)p);
            }
            if (p instanceof LayoutPaintable){
                LayoutPaintable lp = (LayoutPaintable)p;
                Paintable[] array = lp.getPaintables();
                for (int a = 0; a < array.length; a++ ){
                    if (array[a] instanceof Cacheable){
                        cacheables.add( (Cacheable)array[a]);
                    }
                }
            }
            return (Cacheable[])cacheables.toArray(new Cacheable[cacheables.size()]);
        }
        public void cache(){
            Cacheable[] c = getInnerCacheables();
            for (int a = 0; a < c.length; a++){
                c[a].cache();
            }
        }
        public void uncache(){
            Cacheable[] c = getInnerCacheables();
            for (int a = 0; a < c.length; a++){
                c[a].uncache();
            }
        }
        public Cacheable.CacheState getCacheState(){
            Cacheable[] c = getInnerCacheables();
            return CacheableCommons.getCacheState(c);
        }
    }

}
