package jp.co.cyrera.commons.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * {@link ImageUtils}のテスト.
 */
public class ImageUtilsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 塗りつぶした画像を作り、指定形式のbyte配列にします. */
    private static byte[] image(int width, int height, int type, Color color, String formatName)
            throws IOException {
        BufferedImage image = new BufferedImage(width, height, type);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.write(image, formatName, out);
        return out.toByteArray();
    }

    private static byte[] png(int width, int height) throws IOException {
        return image(width, height, BufferedImage.TYPE_INT_RGB, Color.RED, "png");
    }

    private static void assertSize(int width, int height, byte[] data) throws IOException {
        BufferedImage image = ImageUtils.read(data);
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static String formatName(byte[] data) {
        return ImageUtils.getFormatName(ImageUtils.createImageInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void readsBytes() throws IOException {
        BufferedImage image = ImageUtils.read(png(3, 2));
        assertEquals(3, image.getWidth());
        // Point (2, 1) is the bottom-right pixel of the 3x2 image. PNG is lossless, so the red
        // must come back exactly.
        assertEquals(Color.RED.getRGB(), image.getRGB(2, 1));
    }

    @Test
    public void convertsJpegToPng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG source may shift colours, so only the output format and dimensions are checked.
        ImageUtils.write(image(20, 10, BufferedImage.TYPE_INT_RGB, Color.RED, "jpg"), "png", out);
        assertEquals("png", formatName(out.toByteArray()));
        assertSize(20, 10, out.toByteArray());

        try {
            // An unknown format name must raise IOException rather than silently write nothing.
            ImageUtils.write(png(2, 2), "nosuch", new ByteArrayOutputStream());
            fail();
        } catch (IOException expected) {
            // 書き出せないフォーマットは失敗として報告される
        }
    }

    @Test
    public void resizesInsideBoxKeepingAspectRatio() throws IOException {
        // 200x100 into a 100x100 box: the width limits, scale 0.5, giving 100x50.
        assertSize(100, 50, ImageUtils.resize(png(200, 100), 100, 100, "png"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtils.resize(new ByteArrayInputStream(png(100, 300)), out, 60, 60, "png");
        // 100x300 into 60x60: the height limits, scale 0.2, giving 20x60.
        assertSize(20, 60, out.toByteArray());
    }

    @Test
    public void zoomAndReduceFlagsKeepingAspectRatio() throws IOException {
        // These cases show the flags as keep ratio, allow enlarging and allow shrinking. A
        // forbidden direction leaves the original size.
        assertSize(400, 200, ImageUtils.resize(png(200, 100), 400, 400, "png", true, true, true));
        assertSize(200, 100, ImageUtils.resize(png(200, 100), 400, 400, "png", true, false, true));
        assertSize(200, 100, ImageUtils.resize(png(200, 100), 50, 50, "png", true, true, false));
    }

    @Test
    public void resizesToExactSize() throws IOException {
        // Without the ratio the box is used exactly, distorting the image. If the needed direction
        // is forbidden, the image stays 200x100.
        assertSize(30, 70, ImageUtils.resize(png(200, 100), 30, 70, "png", false, true, true));
        assertSize(200, 100, ImageUtils.resize(png(200, 100), 300, 700, "png", false, false, true));
        assertSize(200, 100, ImageUtils.resize(png(200, 100), 30, 70, "png", false, true, false));
    }

    @Test
    public void resizeKeepsTransparency() throws IOException {
        BufferedImage src = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = src.createGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(10, 10, 20, 20);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(src, "png", out);

        BufferedImage resized = ImageUtils.read(ImageUtils.resize(out.toByteArray(), 20, 20, "png"));
        // The shift by 24 isolates the alpha byte. The corner lay outside the blue square and must
        // remain fully transparent.
        assertEquals(0, resized.getRGB(0, 0) >>> 24);
        // Blue covered 10..29 of 40. Halved, it covers 5..14, so (10, 10) lies inside it.
        assertEquals(Color.BLUE.getRGB(), resized.getRGB(10, 10));

        try {
            ImageUtils.resize(out.toByteArray(), 20, 20, "jpg");
            fail();
        } catch (ImageRuntimeException expected) {
            // 透過画像はJPEGに書き出せず、空の結果を返さない
        }
    }

    @Test
    public void resizesIndexedGif() throws IOException {
        // An indexed palette exercises resizing of a non-RGB source. 40x20 into 20x20 gives 20x10.
        byte[] gif = image(40, 20, BufferedImage.TYPE_BYTE_INDEXED, Color.GREEN, "gif");
        byte[] resized = ImageUtils.resize(gif, 20, 20, "gif");
        assertEquals("gif", formatName(resized));
        assertSize(20, 10, resized);
    }

    @Test
    public void createsImageFromEachSource() throws IOException {
        byte[] png = png(5, 4);
        File file = folder.newFile("in.png");
        Files.write(file.toPath(), png);

        assertEquals(5, ImageUtils.createImage(file).getWidth());
        assertEquals(5, ImageUtils.createImage(new ByteArrayInputStream(png)).getWidth());
        assertEquals(5, ImageUtils.createImage(ImageIO.createImageInputStream(file)).getWidth());
        assertEquals(5, ImageUtils.createImage(png).getWidth());
        assertEquals(5, ImageUtils.createImage(file.toURI().toURL()).getWidth());
    }

    @Test(expected = ImageRuntimeException.class)
    public void createImageRejectsBytesThatAreNoImage() {
        ImageUtils.createImage("no image".getBytes());
    }

    @Test
    public void tellsFormatAndContentType() throws IOException {
        // One stream answers all three queries, so each call must leave it readable for the next.
        ImageInputStream png = ImageUtils.createImageInputStream(new ByteArrayInputStream(png(2, 2)));
        assertEquals("png", ImageUtils.getFormatName(png));
        assertTrue(ImageUtils.isSupported(png));
        assertEquals("image/png", ImageUtils.getContentType(png));

        byte[] jpeg = image(2, 2, BufferedImage.TYPE_INT_RGB, Color.RED, "jpg");
        ImageInputStream jpegInput = ImageUtils.createImageInputStream(new ByteArrayInputStream(jpeg));
        assertEquals("image/jpeg", ImageUtils.getContentType(jpegInput));
    }

    @Test
    public void bytesThatAreNoImageAreUnsupported() {
        ImageInputStream input = ImageUtils.createImageInputStream(new ByteArrayInputStream("no image".getBytes()));
        // Unrecognised bytes give null and false, but getContentType throws.
        assertNull(ImageUtils.getFormatName(input));
        assertFalse(ImageUtils.isSupported(input));
        try {
            ImageUtils.getContentType(input);
            fail();
        } catch (ImageRuntimeException expected) {
            // 期待どおり
        }
    }
}
