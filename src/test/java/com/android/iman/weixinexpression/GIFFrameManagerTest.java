/*
 * Tests GIFFrameManager.CreateGifImage with GIFs built byte by byte. gif() wraps blocks in a 2x2
 * header that has a four-colour palette and adds the trailer. image() writes indices as 3-bit LZW
 * codes, and control() writes a graphic control extension. The tests cover frame order and
 * wrap-around, non-GIF input, cut-off files, and transparency with disposal. The last test decodes
 * a GIF written by ImageIO to exercise the real code table.
 */
package com.android.iman.weixinexpression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIFFrameManagerTest {
    /**
     * These follow the palette order: index 0 is red, 1 green, 2 blue and 3 white.
     */
    private static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, W = 0xffffffff;

    @Test
    public void decodesEachFrameAndWraps() {
        GIFFrameManager gif = GIFFrameManager.CreateGifImage(gif(
                image(0, 0, 2, 2, 0, 1, 2, 3), image(0, 0, 2, 2, 3, 2, 1, 0), image(0, 0, 2, 2, 1, 1, 1, 1)));
        assertEquals(3, gif.size());
        assertPixels(gif.getImage(), R, G, B, W);
        gif.nextFrame();
        assertPixels(gif.getImage(), W, B, G, R);
        gif.nextFrame();
        assertPixels(gif.getImage(), G, G, G, G);
        // nextFrame after the last frame goes back to the first.
        gif.nextFrame();
        assertPixels(gif.getImage(), R, G, B, W);
    }

    @Test
    public void badOrCutDataGivesNullOrTheFramesBefore() {
        // A PNG signature, padded past six bytes, fails the GIF signature check and gives null.
        assertNull(GIFFrameManager.CreateGifImage("\u0089PNG\r\n\u001a\n0000000".getBytes(StandardCharsets.ISO_8859_1)));

        GIFFrameManager empty = GIFFrameManager.CreateGifImage(gif());
        assertEquals(0, empty.size());
        assertNull(empty.getImage());

        byte[] whole = gif(image(0, 0, 2, 2, 0, 0, 0, 0), image(0, 0, 2, 2, 1, 1, 1, 1), image(0, 0, 2, 2, 2, 2, 2, 2));
        // Removing 4 bytes drops the trailer, the block terminator and 2 of the last image's 3
        // code bytes. Decoding that image fails, so two frames are left.
        GIFFrameManager cut = GIFFrameManager.CreateGifImage(Arrays.copyOf(whole, whole.length - 4));
        assertEquals(2, cut.size());
        cut.nextFrame();
        assertPixels(cut.getImage(), G, G, G, G);
    }

    @Test
    public void transparencyAndDisposal() {
        GIFFrameManager gif = GIFFrameManager.CreateGifImage(gif(
                image(0, 0, 2, 2, 0, 0, 0, 0),
                control(3, 3), image(0, 0, 2, 2, 3, 2, 3, 2), // white is transparent; then restore previous
                control(2, -1), image(0, 0, 1, 1, 1), // then restore to background
                image(1, 1, 1, 1, 2)));
        // Frame 2 treats index 3 as transparent, so red shows through the white pixels. Its
        // disposal 3 restores all red before frame 3 draws green at 0,0. Frame 3's disposal 2 then
        // clears 0,0 to 0 before frame 4 draws blue at 1,1.
        assertPixels(gif.getImage(), R, R, R, R);
        gif.nextFrame();
        assertPixels(gif.getImage(), R, B, R, B);
        gif.nextFrame();
        assertPixels(gif.getImage(), G, R, R, R);
        gif.nextFrame();
        assertPixels(gif.getImage(), 0, R, R, B);
    }

    /** javax.imageio writes compressed, interlaced GIFs; random pixels fill the code table. */
    @Test
    public void decodesCompressedInterlacedImage() throws Exception {
        int[] colors = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000 };
        // The fixed seed makes the image the same on every run.
        Random random = new Random(1);
        BufferedImage source = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                source.setRGB(x, y, colors[random.nextInt(5)]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "gif", out);

        Bitmap frame = GIFFrameManager.CreateGifImage(out.toByteArray()).getImage();
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                assertEquals("pixel " + x + "," + y, source.getRGB(x, y), frame.getPixel(x, y));
    }

    private static void assertPixels(Bitmap frame, int... colors) {
        for (int i = 0; i < colors.length; i++)
            assertEquals("pixel " + i, colors[i], frame.getPixel(i % 2, i / 2));
    }

    /** A 2x2 GIF whose global colours are red, green, blue and white. */
    private static byte[] gif(byte[]... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        // Width 2 and height 2. Flags 0x81 mean a global table of 4 colours. Background and aspect
        // follow, then four RGB triplets.
        out.writeBytes(new byte[] { 2, 0, 2, 0, (byte) 0x81, 0, 0,
                -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1 });
        for (byte[] block : blocks)
            out.writeBytes(block);
        out.write(0x3B);
        return out.toByteArray();
    }

    private static byte[] control(int disposal, int transparent) {
        // Disposal goes in bits 2 to 4 and the transparency flag in bit 0. The delay is 0. The
        // index written is 0 when there is none.
        return new byte[] { 0x21, (byte) 0xF9, 4, (byte) (disposal << 2 | (transparent >= 0 ? 1 : 0)), 0, 0,
                (byte) Math.max(transparent, 0), 0 };
    }

    /** An image with its indices as uncompressed 3-bit LZW codes: a clear code before every two. */
    private static byte[] image(int x, int y, int w, int h, int... indices) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        for (int i = 0; i <= indices.length; i++) {
            // A clear code 4 comes before every even index, and 5 ends the data. The decoder adds
            // only entry 6 before each reset, so codes stay 3 bits wide.
            int[] next = i == indices.length ? new int[] { 5 } : i % 2 == 0 ? new int[] { 4, indices[i] } : new int[] { indices[i] };
            for (int code : next) {
                // Packs codes least-significant bit first and writes each full byte.
                bits |= code << count;
                count += 3;
                for (; count >= 8; count -= 8, bits >>= 8)
                    codes.write(bits);
            }
        }
        if (count > 0)
            codes.write(bits);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The descriptor is followed by flags 0 (no local table, not interlaced) and LZW size 2.
        // All codes go in one sub-block, whose size must fit in one byte.
        out.writeBytes(new byte[] { 0x2C, (byte) x, 0, (byte) y, 0, (byte) w, 0, (byte) h, 0, 0, 2, (byte) codes.size() });
        out.writeBytes(codes.toByteArray());
        out.write(0);
        return out.toByteArray();
    }
}
