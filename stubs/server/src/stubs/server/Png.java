// Replacement for the app's server (stand-in for tests and local runs): raw image/png reply body.
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Png {
    public final byte[] bytes;

    public Png(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A small one-colour PNG (rgb like 0x3366CC). */
    public static Png solid(int size, int rgb) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Png(out.toByteArray());
    }
}
