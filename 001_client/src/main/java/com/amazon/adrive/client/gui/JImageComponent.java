/*
 * Stretches one image over the whole component on each paint, so it acts as a background for
 * whatever the component paints.
 */
package com.amazon.adrive.client.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * A content pane that paints its image as the background.
 */
public class JImageComponent extends JComponent {
    private static final long serialVersionUID = 1L;
    private final Image image;

    public JImageComponent(Image image) {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        // This runs after the image is drawn, so anything the base class paints lands over the
        // image rather than under it.
        super.paintComponent(g);
    }
}
