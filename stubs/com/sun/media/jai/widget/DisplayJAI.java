/*
 * Stand-in for the imaging library's DisplayJAI widget: a panel with no layout manager that shows
 * an image at its own size, with the components added to it painted over the image.
 */
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel {

    private RenderedImage source;

    public DisplayJAI() {
        super(null);
    }

    /**
     * Shows the image; the panel takes its size, so that a scroll pane around it scrolls.
     */
    public void set(RenderedImage image) {
        source = image;
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (source != null) {
            ((Graphics2D) g).drawRenderedImage(source, new AffineTransform());
        }
    }
}
