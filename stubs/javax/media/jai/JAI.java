/*
 * Stand-in for the imaging library's JAI class, which no registry reachable here serves. Only the
 * "fileload" operation is here: it reads the file through javax.imageio.ImageIO.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

    private JAI() {
    }

    /**
     * Runs the named operation on param. Throws IllegalArgumentException for any operation other
     * than "fileload", and for a file that is missing or that no image reader knows.
     */
    public static RenderedOp create(String opName, Object param) {
        if (!"fileload".equals(opName)) {
            throw new IllegalArgumentException("Unknown operation: " + opName);
        }
        File file = new File(param.toString());
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Couldn't read: " + file, e);
        }
        if (image == null) {
            throw new IllegalArgumentException("No image reader for: " + file);
        }
        return new RenderedOp(image);
    }
}
