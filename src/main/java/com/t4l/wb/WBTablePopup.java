/*
 * Shows a popup holding a 10 by 10 grid in which the user picks a table size, then asks the owning
 * frame to add a table of that size. Mouse movement or arrow keys set a selected row and column on
 * the grid, and each change repaints the grid and rewrites the label below it. Releasing the
 * mouse, Space or Enter commits the size through frame.addTable and hides the popup. Clicking the
 * label, Escape, Delete or Backspace hides it without adding anything. Each time the popup opens,
 * the selection is cleared and keyboard focus is moved to the grid.
 */
package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WBTablePopup extends JPopupMenu
{
    /**
     * Receives the addTable call when a size is committed.
     */
    WebBlenderFrame frame;
    /**
     * Shows the cancel prompt until both a row and a column are selected, then the chosen size;
     * its tooltip is placed by the popup's rule.
     */
    JLabel label = new JLabel(Strings.Get("tablePopupCancel"))
    {
        @Override
        public Point getToolTipLocation(MouseEvent e)
        {
            return WBTablePopup.this.getToolTipLocation(e);
        }
    };
    /**
     * Ten columns by ten rows, so the largest table offered is 10 by 10.
     */
    DimensionsPanel dimensions = new DimensionsPanel(10, 10);
    JPanel panel = new JPanel(new GridBagLayout());

    public WBTablePopup(WebBlenderFrame frame)
    {
        super();

        this.frame = frame;

        // The grid goes in row 0 and the label in row 1; both stretch horizontally to the panel
        // width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 2, 2, 2);
        panel.add(dimensions, c);
        c.gridy++;
        c.insets = new Insets(5, 5, 5, 5);
        panel.add(label, c);

        add(panel);

        label.setHorizontalAlignment(SwingConstants.CENTER);

        // Releasing the mouse over the label only hides the popup, which is how a mouse user
        // cancels.
        label.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                setVisible(false);
            }
        });

        addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Clearing both indices on every opening stops the previous hover from showing
                // again, and it also resets the label to the cancel prompt.
                dimensions.setSelectedRow(-1);
                dimensions.setSelectedColumn(-1);

                // Focus is requested through MiscAWT.invokeLater rather than inline, while the
                // popup is still only about to become visible.
                MiscAWT.invokeLater(focuser);
            }
        });

    }

    Runnable focuser = new Runnable()
    {
        public void run()
        {
            // The grid needs focus because its key listener handles all keyboard selection.
            dimensions.requestFocus();
            dimensions.grabFocus();
        }
    };

    /**
     * Places tooltips for the label and the grid at the bottom-left corner of the panel, converted
     * into the coordinates of whichever component raised the event.
     */
    @Override
    public Point getToolTipLocation(MouseEvent e)
    {
        Component source = (Component) e.getSource();
        Point point = new Point(0, panel.getHeight());
        return SwingUtilities.convertPoint(panel, point, source);
    }

    /**
     * Paints the cell grid, maps mouse and key input to a selected row and column, and commits the
     * selection.
     */
    class DimensionsPanel extends JPanel
    {
        final int columns;
        final int rows;
        Insets insets = new Insets(4, 4, 4, 4);
        int hPadding = 4;
        int vPadding = 4;
        int cellWidth = 20;
        int cellHeight = cellWidth;

        /**
         * A value of -1 means nothing is selected on that axis; commit and updateLabel treat any
         * negative value the same way.
         */
        int selectedRow = -1;
        int selectedColumn = -1;

        public void setSelectedRow(int y)
        {
            // Returning early when the value is unchanged skips a relabel and repaint on every
            // mouse move within the same cell; an index past the last row becomes -1.
            if (selectedRow == y)
                return;
            else if (y >= rows)
                y = -1;

            selectedRow = y;
            updateLabel();
            repaint();
        }

        public void setSelectedColumn(int x)
        {
            if (selectedColumn == x)
                return;
            if (x >= columns)
                x = -1;

            selectedColumn = x;
            updateLabel();
            repaint();
        }

        MouseInputListener mouseListener = new MouseInputListener()
        {
            public void mouseClicked(MouseEvent e)
            {
            }

            // Entering and leaving are handled like a move, so leaving past the right or bottom
            // edge gives an index at or beyond the limit, and that index is cleared to -1.
            public void mouseEntered(MouseEvent e)
            {
                mouseMoved(e);
            }

            public void mouseExited(MouseEvent e)
            {
                mouseMoved(e);
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseReleased(MouseEvent e)
            {
                commit();
            }

            public void mouseDragged(MouseEvent e)
            {
                mouseMoved(e);
            }

            public void mouseMoved(MouseEvent e)
            {
                // Each cell plus its gap is 24 pixels wide, so x = 53 gives (53 - 4) / 24 = 2,
                // which is column index 2 and a 3-column table.
                int x = (e.getX() - insets.left);
                int y = (e.getY() - insets.top);
                x /= (cellWidth + hPadding);
                y /= (cellHeight + vPadding);
                setSelectedRow(y);
                setSelectedColumn(x);
            }

        };

        public void commit()
        {
            // A table is added only when both axes are selected; the popup hides either way, so
            // committing with nothing selected acts as a cancel.
            if ((selectedColumn >= 0) && (selectedRow >= 0))
                frame.addTable(selectedColumn + 1, selectedRow + 1, null);
            WBTablePopup.this.setVisible(false);
        }

        public void updateLabel()
        {
            // The 1-based column count is passed first and the row count second, matching the
            // argument order of addTable.
            if ((selectedColumn >= 0) && (selectedRow >= 0))
                label.setText(Strings.Get("tablePopupLabel", selectedColumn + 1, selectedRow + 1));
            else
                label.setText(Strings.Get("tablePopupCancel"));
        }

        @Override
        public Point getToolTipLocation(MouseEvent e)
        {
            return WBTablePopup.this.getToolTipLocation(e);
        }

        @Override
        public boolean isFocusTraversable()
        {
            return true;
        }

        public DimensionsPanel(int columns, int rows)
        {
            this.columns = columns;
            this.rows = rows;

            setRequestFocusEnabled(true);

            // With 10 cells of 20 pixels, 9 gaps of 4 and insets of 4 on each side, both width and
            // height come to 240 pixels.
            setPreferredSize(new Dimension(columns * cellWidth + insets.left + insets.top + ((columns - 1) * hPadding), rows
                    * cellHeight + insets.top + insets.bottom + ((rows - 1) * vPadding)));

            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
            addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    // Left and Up just subtract one, so at index 0 they reach -1, which clears the
                    // selection and shows the cancel prompt.
                    int keyCode = e.getKeyCode();
                    if (keyCode == KeyEvent.VK_LEFT)
                        setSelectedColumn(selectedColumn - 1);
                    else if (keyCode == KeyEvent.VK_RIGHT)
                    {
                        // Right stops at the last column; from -1, Math.max turns the step into 0,
                        // and a missing row is set to 0 so the first press selects a 1 by 1 table.
                        if (selectedColumn + 1 < columns)
                            setSelectedColumn(Math.max(selectedColumn + 1, 0));
                        if (selectedRow < 0)
                            setSelectedRow(0);
                    }
                    else if (keyCode == KeyEvent.VK_UP)
                        setSelectedRow(selectedRow - 1);
                    else if (keyCode == KeyEvent.VK_DOWN)
                    {
                        // Down mirrors Right: it stops at the last row, and it sets column 0 if no
                        // column is selected yet.
                        if (selectedRow + 1 < rows)
                            setSelectedRow(Math.max(0, selectedRow + 1));
                        if (selectedColumn < 0)
                            setSelectedColumn(0);
                    }
                    else if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER)
                        commit();
                    else if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_BACK_SPACE)
                        WBTablePopup.this.setVisible(false);
                }
            });
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            boolean isSelected;
            Rectangle r = new Rectangle(0, 0, cellWidth, cellHeight);
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < columns; x++)
                {
                    r.x = insets.left + x * hPadding + x * cellWidth;
                    r.y = insets.top + y * vPadding + y * cellHeight;

                    // Cells are shaded when they lie within the rectangle from the top-left corner
                    // to the selected cell, so a -1 on either axis shades no cell.
                    isSelected = ((y <= selectedRow) && (x <= selectedColumn));

                    if (isSelected)
                    {
                        g.setColor(Color.gray);
                        g.fillRect(r.x, r.y, r.width, r.height);
                        g.setColor(Color.darkGray);
                        g.drawRect(r.x, r.y, r.width, r.height);
                    }
                    else
                    {
                        g.setColor(Color.lightGray);
                        g.fillRect(r.x, r.y, r.width, r.height);
                        g.setColor(Color.gray);
                        g.drawRect(r.x, r.y, r.width, r.height);
                    }
                }
        }

    }
}
