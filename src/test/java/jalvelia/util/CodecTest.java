/*
 * Unit tests that round-trip pixels through PngCodec and JpegEncoder, check the PNG decoder's
 * answer to a corrupt chunk length, pin FormEncoder's escaping and Tokenizer's splitting, and load
 * bundled icon strips through IcsImageLoader to check their counts and sizes.
 */
package jalvelia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The codecs and the icon loader that posting, downloading and the widgets rest on. */
public class CodecTest {

    @Test
    public void pngRoundTripKeepsOpaquePixels() {
        int[] pixels = new int[7 * 5];
        for (int i = 0; i < pixels.length; i++) {
            // The OR keeps alpha at 0xff even where the product carries into the top byte; for
            // example i = 34 gives 0x01557798, stored as 0xff557798.
            pixels[i] = 0xff000000 | (i * 0x0a0b0c);
        }
        PngCodec codec = new PngCodec();
        byte[] png = codec.encode(pixels, 7, 5, false, false);
        // A fresh decoder shows that width and height come from the decoded bytes, as public
        // fields set by decode.
        PngCodec decoder = new PngCodec();
        assertArrayEquals(pixels, decoder.decode(png));
        assertEquals(7, decoder.width);
        assertEquals(5, decoder.height);
    }

    @Test
    public void jpegIsReadableWithTheColoursNearlyKept() throws Exception {
        int[] pixels = new int[16 * 16];
        java.util.Arrays.fill(pixels, 0xff3366cc);
        byte[] jpeg = new JpegEncoder().encode(pixels, 16, 16, 80, false);
        // 0xff is the first byte of the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(16, image.getWidth());
        int rgb = image.getRGB(8, 8);
        // Lossy coding is allowed: only the green channel is checked, within 8 of 0x66, and the
        // message shows the colour in hex.
        assertTrue(Integer.toHexString(rgb), Math.abs(((rgb >> 8) & 0xff) - 0x66) < 8);
    }

    @Test
    public void jpegEncoderGivesTheSameBytesForTheSameImageEachTime() {
        JpegEncoder encoder = new JpegEncoder();
        // Compares a fresh encoder with one reused over sizes 8, 16 and 24, so any state left from
        // an earlier call would change the bytes.
        for (int size = 8; size <= 24; size += 8) {
            int[] pixels = new int[size * size];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | (i * 0x010305);
            }
            assertArrayEquals("size " + size, new JpegEncoder().encode(pixels, size, size, 80, false),
                    encoder.encode(pixels, size, size, 80, false));
        }
    }

    @Test
    public void pngDecoderRefusesAChunkLengthNearTheLargestInt() {
        byte[] png = new PngCodec().encode(new int[] {0xff000000}, 1, 1, false, false);
        // Bytes 8 to 11 follow the 8-byte PNG signature and hold the first chunk's length, here
        // set to 0x7ffffff8, within 8 of Integer.MAX_VALUE; decode must return null rather than
        // throw.
        png[8] = 0x7f;
        png[9] = png[10] = (byte) 0xff;
        png[11] = (byte) 0xf8;
        assertEquals(null, new PngCodec().decode(png));
    }

    @Test
    public void formEncoderEscapesAllButLettersDigitsAndFourMarks() {
        // The space becomes %20, not "+", and each byte of the UTF-8 character is escaped on its
        // own in upper-case hex.
        assertEquals("aZ09-_/*%20%2E%26%3D%E3%81%82", FormEncoder.encodeBytes("aZ09-_/* .&=\u3042".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    @Test
    public void tokenizerKeepsEmptyTokens() {
        // Two separators in a row give an empty token, and a trailing separator gives a trailing
        // empty token.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Tokenizer.split("a  b ", ' '));
    }

    @Test
    public void iconFilesHoldTheImagesTheirLoadersExpect() throws Exception {
        Image[] icons = IcsImageLoader.loadImages(zaldatra.PicApp.class, "image/icons.jpg");
        assertEquals(39, icons.length);
        assertSize(icons[38], 16, 16);
        Image[] arrows = IcsImageLoader.loadImages(jalvelia.colorpicker.ScrollBar.class, "image/sbicons.jpg");
        assertEquals(4, arrows.length);
        assertSize(arrows[0], 8, 6);
        assertSize(arrows[3], 6, 8);
        Image digits = IcsImageLoader.loadImages(jalvelia.colorpicker.ColorSlider.class, "image/number.jpg")[0];
        PixelGrabber grabber = new PixelGrabber(digits, 0, 0, -1, -1, true);
        grabber.grabPixels();
        assertEquals(0, grabber.getWidth() % 10);
        // A strip 80 wide, for example, gives 8 per digit and 24 for three, within the 26 that
        // integer division allows.
        assertTrue("three digits fit a slot of the 80x18 slider", 3 * grabber.getWidth() / 10 <= 80 / 3 && grabber.getHeight() <= 18);

        try {
            // A missing resource must raise FileNotFoundException rather than return an empty
            // array.
            IcsImageLoader.loadImages(CodecTest.class, "image/none.jpg");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private static void assertSize(Image image, int width, int height) throws Exception {
        // The -1 sizes grab the whole image, and grabPixels waits for loading, so the grabber
        // reports the real width and height.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        grabber.grabPixels();
        assertEquals(width, grabber.getWidth());
        assertEquals(height, grabber.getHeight());
    }
}
