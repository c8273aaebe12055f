package com.amazon.adrive.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class JGradientImage extends JComponent {
    private static final long serialVersionUID = 2125384498458433307L;
    private Image image = null;
    private Color fill = null;

    public JGradientImage(Image image, Color fill) {
        this.image = image;
        this.fill = fill;
    }

    /**
     * @param image The image to set.
     */
    public void setImage(Image image) {
        this.image = image;
        this.invalidate();
    }

    /**
     * @param fill The fill to set.
     */
    public void setFill(Color fill) {
        this.fill = fill;
        this.invalidate();
    }

    /**
     * Tiles the image along the top edge and fills the area below it with the fill colour.
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (image == null)
            return;

        Dimension mySize = getSize();
        int imgWidth = image.getWidth(null);
        // Rounded up, so a part tile fills the strip left at the right.
        int repeatCount = (mySize.width + imgWidth - 1) / imgWidth;

        for (int i = 0; i < repeatCount; i++) {
            g.drawImage(image, i * imgWidth, 0, null);
        }
        g.setColor(fill);
        g.fillRect(0, image.getHeight(null), mySize.width, mySize.height - image.getHeight(null));
        super.paintComponent(g);
    }
}
