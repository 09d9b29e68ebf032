/*
 * Stand-in for the imaging library's RenderedOp: it holds the image that JAI.create made.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

    private final BufferedImage image;

    RenderedOp(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }
}
