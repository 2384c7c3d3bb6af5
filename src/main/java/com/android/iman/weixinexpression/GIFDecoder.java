/*
 * Turns a GIF byte array into a series of full-screen ARGB bitmaps, one per image in the file. The
 * constructor reads the screen size and the global palette, then finds the first image. After
 * that, calls must alternate: decodeImage for the image that was found, then nextFrame, for as
 * long as moreFrames is true. nextFrame scans forward from the image descriptor, past any
 * extensions, and records the graphic control's transparency and disposal for the image it finds
 * next. decodeImage decodes that image with LZW and draws it onto the shared picture buffer. Every
 * read moves the shared cursor pos.
 */
package com.android.iman.weixinexpression;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a GIF (87a or 89a) one frame at a time, for GIFFrameManager.CreateGifImage. Each frame is
 * the whole logical screen as it shows after that frame is drawn over the ones before it.
 */
public class GIFDecoder
{
	/**
	 * Where each interlace pass starts and how far it steps. For a 5-row image the stored rows
	 * come out in the order 0, 4, 2, 1, 3.
	 */
	private static final int[] INTERLACE_START = { 0, 4, 2, 1 };
	private static final int[] INTERLACE_STEP = { 8, 8, 4, 2 };

	private byte[] data;
	private int pos;
	private int width;
	private int height;
	private int[] globalColors;
	// The logical screen as the frames so far left it, and as it was before a frame that restores it
	private int[] picture;
	private int[] previous;
	// Where the current image's descriptor starts, or -1 when no image is left
	private int imageStart = -1;
	// The current image's graphic control extension
	private int transparent;
	private int disposal;
	// The last decoded frame's area and disposal, undone before the next frame is drawn
	private int lastDisposal;
	private int lastX, lastY, lastW, lastH;

	/**
	 * Reads the header, the logical screen and the global colour table.
	 * 
	 * @throws IOException
	 *             when the bytes are not a GIF
	 */
	public GIFDecoder(byte[] data) throws IOException
	{
		// Math.min keeps data shorter than 6 bytes from throwing here. The shorter string then
		// fails the pattern and gives IOException.
		if (!new String(data, 0, Math.min(data.length, 6), StandardCharsets.US_ASCII).matches("GIF8[79]a"))
			throw new IOException("not a GIF");
		this.data = data;
		pos = 6;
		// Screen sizes are little-endian 16-bit values.
		width = readShort();
		height = readShort();
		int flags = read();
		pos += 2; // background colour index and aspect ratio
		// Bit 7 of the flags says a global colour table follows. Its size is held in the low three
		// bits.
		if ((flags & 0x80) != 0)
			globalColors = readColors(flags);
		// A new int array is all zeros, so the screen starts fully transparent black.
		picture = new int[width * height];
		// Finds the first image, so moreFrames is valid as soon as the constructor returns.
		nextFrame();
	}

	public boolean moreFrames()
	{
		return imageStart >= 0;
	}

	/**
	 * Moves on to the next image; when the data ends before one, there are no more frames.
	 */
	public void nextFrame()
	{
		try
		{
			if (imageStart >= 0)
			{
				// Skips the separator and the four shorts to reach the flags byte. It then skips
				// the image's data again, because decodeImage may stop at the end code before
				// reading all of the sub-blocks.
				pos = imageStart + 9;
				int flags = read();
				if ((flags & 0x80) != 0)
					pos += 3 << ((flags & 7) + 1);
				pos++; // LZW minimum code size
				skipBlocks();
			}
			// These are reset here so that a graphic control applies only to the image that
			// follows it.
			imageStart = -1;
			transparent = -1;
			disposal = 0;
			while (pos < data.length)
			{
				int block = read();
				if (block == 0x2C)
				{
					// The position is minus one because read has already moved past the 0x2C.
					imageStart = pos - 1;
					return;
				}
				if (block != 0x21)
					return; // the trailer, or bytes that start no block
				// Graphic control: size 4, flags, delay (2 bytes), transparent index
				if (read() == 0xF9 && pos + 4 < data.length)
				{
					int flags = data[pos + 1] & 0xff;
					disposal = (flags >> 2) & 7;
					transparent = (flags & 1) != 0 ? data[pos + 4] & 0xff : -1;
				}
				skipBlocks();
			}
		} catch (IOException e)
		{
			// Data that ends early ends the frame sequence instead of throwing.
			imageStart = -1;
		}
	}

	/**
	 * Draws the current image over the frames before it.
	 * 
	 * @throws IOException
	 *             when the image's data is cut short or corrupt
	 */
	public Bitmap decodeImage() throws IOException
	{
		pos = imageStart + 1;
		int x0 = readShort(), y0 = readShort(), w = readShort(), h = readShort();
		int flags = read();
		int[] colors = (flags & 0x80) != 0 ? readColors(flags) : globalColors;
		if (colors == null)
			throw new IOException("GIF image has no colour table");
		byte[] pixels = new byte[w * h];
		// The data is decoded before any shared state changes. If it is corrupt, picture and the
		// disposal fields stay as they were.
		int count = decodeLZW(pixels);

		// The last frame's disposal is undone first, and only then is the snapshot taken at 142.
		// That way, "restore previous" returns to the state after that disposal.
		if (lastDisposal == 2)
		{
			for (int y = lastY; y < lastY + lastH && y < height; y++)
				for (int x = lastX; x < lastX + lastW && x < width; x++)
					picture[y * width + x] = 0;
		} else if (lastDisposal == 3 && previous != null)
			picture = previous;
		previous = disposal == 3 ? picture.clone() : null;

		int[] rows = new int[h];
		if ((flags & 0x40) != 0)
		{
			int r = 0;
			for (int pass = 0; pass < 4; pass++)
				for (int y = INTERLACE_START[pass]; y < h; y += INTERLACE_STEP[pass])
					rows[r++] = y;
		} else
			for (int y = 0; y < h; y++)
				rows[y] = y;
		for (int i = 0; i < count; i++)
		{
			int index = pixels[i] & 0xff;
			// For example, with w=2 and i=5: column 1 and stored row 2, which lands on image row
			// rows[2].
			int x = x0 + i % w, y = y0 + rows[i / w];
			// Transparent pixels leave what is below them. Pixels beyond the screen are dropped.
			if (index != transparent && x < width && y < height)
				picture[y * width + x] = colors[index];
		}

		// Stores this frame's area and disposal for the next decodeImage call.
		lastDisposal = disposal;
		lastX = x0;
		lastY = y0;
		lastW = w;
		lastH = h;
		return Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
	}

	public void clear()
	{
		data = null;
		globalColors = null;
		picture = null;
		previous = null;
		// After this call, moreFrames is false.
		imageStart = -1;
	}

	/**
	 * Decodes the image's LZW data into colour indices.
	 * 
	 * @return how many pixels the data gave, up to pixels.length
	 */
	private int decodeLZW(byte[] pixels) throws IOException
	{
		int minSize = read();
		if (minSize < 1 || minSize > 11)
			throw new IOException("bad GIF code size " + minSize);
		// For example, minSize 2 gives clear 4, end 5, first free code 6, and codes that start at
		// 3 bits.
		int clear = 1 << minSize, end = clear + 1;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		// The stack needs one slot more than the table, for the extra first byte in the code ==
		// available case.
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minSize + 1, available = clear + 2, old = -1;
		byte first = 0;
		int bits = 0, datum = 0, blockLeft = 0, count = 0;
		while (count < pixels.length)
		{
			// Codes are packed least-significant bit first across length-prefixed sub-blocks. A
			// zero length before the end code means the data was cut short.
			while (bits < codeSize)
			{
				if (blockLeft == 0 && (blockLeft = read()) == 0)
					throw new EOFException("GIF image data ends early");
				datum |= read() << bits;
				bits += 8;
				blockLeft--;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear)
			{
				codeSize = minSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			// A code beyond the next free slot, or a non-root code straight after a clear, cannot
			// be decoded.
			if (code > available || (old < 0 && code >= clear))
				throw new IOException("corrupt GIF image data");
			int in = code, top = 0;
			// The code is not in the table yet. Its string is old's string plus that string's
			// first byte.
			if (code == available)
			{
				stack[top++] = first;
				code = old;
			}
			while (code >= clear)
			{
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			// Once the table holds 4096 entries, it stops growing until a clear code arrives.
			if (old >= 0 && available < 4096)
			{
				prefix[available] = old;
				suffix[available++] = first;
				// For example, at codeSize 3, reaching available 8 widens codes to 4 bits, up to a
				// limit of 12.
				if (available == 1 << codeSize && codeSize < 12)
					codeSize++;
			}
			old = in;
			while (top > 0 && count < pixels.length)
				pixels[count++] = stack[--top];
		}
		return count;
	}

	private int[] readColors(int flags) throws IOException
	{
		// A size field n gives 2<<n colours. For example, n=1 gives 4.
		int[] colors = new int[2 << (flags & 7)];
		for (int i = 0; i < colors.length; i++)
			colors[i] = 0xff000000 | read() << 16 | read() << 8 | read();
		return colors;
	}

	private void skipBlocks() throws IOException
	{
		for (int size = read(); size > 0; size = read())
			pos += size;
	}

	private int readShort() throws IOException
	{
		// Little-endian. For example, the bytes 2, 0 give 2.
		return read() | read() << 8;
	}

	private int read() throws IOException
	{
		if (pos >= data.length)
			throw new EOFException("GIF data ends early");
		return data[pos++] & 0xff;
	}
}
