/*
 * Shows text as a clickable link. Hovering recolours the label blue, enlarges its font to 12
 * points and sets the underline flag. Leaving restores white 11-point text and clears the flag. A
 * click passes the stored link to Utility.launchUri. The hover handlers only set drawUnderline;
 * paintComponent reads it on the next repaint to decide whether to draw the line under the text.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.utils.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JHyperlinkLabel extends JLabel {
    private static Logger logger = LoggerFactory.getLogger(JHyperlinkLabel.class);
    private static final long serialVersionUID = -3853156420899043625L;

    public JHyperlinkLabel(String text, String link)
    {
        super(text);
        setLink(link);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.addMouseListener(new HyperlinkLabelMouseAdapter());
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * This adapter is added only to this label, so the cast of each event source back to
     * JHyperlinkLabel succeeds and the source is this same label.
     */
    private class HyperlinkLabelMouseAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            Utility.launchUri(JHyperlinkLabel.this.getLink());
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            JHyperlinkLabel linkLabel = (JHyperlinkLabel) e.getSource();
            linkLabel.drawUnderline = true;
            linkLabel.setForeground(new Color(51, 153, 255));
            linkLabel.setFont(JHyperlinkLabel.this.getFont().deriveFont(12f));
            super.mouseEntered(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JHyperlinkLabel linkLabel = (JHyperlinkLabel) e.getSource();
            linkLabel.drawUnderline = false;
            linkLabel.setFont(JHyperlinkLabel.this.getFont().deriveFont(11f));
            linkLabel.setForeground(new Color(255, 255, 255));
            super.mouseExited(e);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(getForeground());
        Insets insets = getInsets();
        int left = insets.left;
        if (getIcon() != null) {
            left += getIcon().getIconWidth() + getIconTextGap();
        }
        // The line sits 3 pixels above the bottom inset. It runs from where the text starts, past
        // any icon and its gap, to the preferred width minus the right inset.
        if (drawUnderline) {
            g.drawLine(left, getHeight() - 3 - insets.bottom, (int) getPreferredSize().getWidth() - insets.right, getHeight() - 3 - insets.bottom);
        }
    }

    private String link = null;
    private boolean drawUnderline = false;
}
