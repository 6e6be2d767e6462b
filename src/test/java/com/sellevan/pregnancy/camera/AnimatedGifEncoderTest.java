/*
 * Encodes three frames with AnimatedGifEncoder and reads the bytes back with the javax.imageio GIF
 * reader, checking frame count, size, pixel colours, frame delay and loop count. Each frame tests
 * something else: a 200×200 colour gradient that has to be reduced to a palette, hence a tolerance
 * of 20 per channel; random pixels from only eight colours, which must come back exactly; and a
 * 50×50 solid frame that must be scaled to the first frame's 200×200. Delay and looping are read
 * from the standard GIF image metadata tree.
 */
package com.sellevan.pregnancy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** The encoder's output read back by Java's own GIF reader: frames, colours, delay and looping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest {

    /**
     * Only eight colours, so a frame made of them fits one palette and can be compared exactly.
     */
    private static final int[] EIGHT = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

    /**
     * Returns the first direct child with that node name, or null; it does not search deeper.
     */
    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) return c;
        }
        return null;
    }

    @Test
    public void framesReadBackAsAnAnimatedGif() throws Exception {
        int n = 200;
        int[] gradient = new int[n * n], noise = new int[n * n];
        // Seed 1 makes the noise frame the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < n * n; i++) {
            int x = i % n, y = i / n;
            // Red follows x, green y and blue x+y, each scaled below 255; at x=100, y=50: red 127,
            // green 63, blue 150*255/400 = 95.
            gradient[i] = 0xFF000000 | (x * 255 / n) << 16 | (y * 255 / n) << 8 | ((x + y) * 255 / (2 * n));
            noise[i] = EIGHT[random.nextInt(8)];   // many LZW codes: the table fills and is cleared
        }
        Bitmap small = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        small.eraseColor(0xFF3366CC);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        // The delay is given in milliseconds and stored in hundredths of a second, so 2000 reads
        // back as delayTime "200".
        gif.setDelay(2000);
        // Repeat 0 asks for endless looping, written as a NETSCAPE application extension with loop
        // count 0.
        gif.setRepeat(0);
        // start, addFrame and finish each return true on success and are called in that order.
        assertTrue(gif.start(bytes));
        assertTrue(gif.addFrame(Bitmap.createBitmap(gradient, n, n, Bitmap.Config.ARGB_8888)));
        assertTrue(gif.addFrame(Bitmap.createBitmap(noise, n, n, Bitmap.Config.ARGB_8888)));
        assertTrue(gif.addFrame(small));   // scaled to the first frame's size
        assertTrue(gif.finish());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, reader.getNumImages(true));
        BufferedImage first = reader.read(0), second = reader.read(1), third = reader.read(2);
        // The 50×50 frame reads back 200 wide, scaled to the first frame.
        assertEquals(n, third.getWidth());
        for (int i = 0; i < n * n; i++) {
            int x = i % n, y = i / n, got = first.getRGB(x, y);
            for (int shift = 0; shift < 24; shift += 8) {
                // Each of the three 8-bit channels may be off by up to 20 after palette reduction.
                assertTrue(Math.abs(((got >> shift) & 0xFF) - ((gradient[i] >> shift) & 0xFF)) <= 20);
            }
            assertEquals(noise[i], second.getRGB(x, y));
            assertEquals(0xFF3366CC, third.getRGB(x, y));
        }

        Node frame = reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        assertEquals("200", ((IIOMetadataNode) child(frame, "GraphicControlExtension")).getAttribute("delayTime"));
        // The loop extension is read from the first frame's metadata.
        IIOMetadataNode loop = (IIOMetadataNode) child(child(reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"), "ApplicationExtensions"), "ApplicationExtension");
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        byte[] count = (byte[]) loop.getUserObject();
        // Bytes 1 and 2 of the extension data are the loop count, low byte first.
        assertEquals(0, count[1] | count[2] << 8);
    }
}
