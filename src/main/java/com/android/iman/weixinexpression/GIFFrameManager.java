/*
 * Decodes a GIF byte array into bitmaps and cycles through them: CreateGifImage appends each
 * decoded frame, getImage returns the current frame and nextFrame advances it.
 */
package com.android.iman.weixinexpression;

import android.graphics.Bitmap;

import java.util.Vector;

public class GIFFrameManager
{
	private Vector<Bitmap> frames = new Vector<Bitmap>(1);
	/**
	 * Position of the current frame; only nextFrame changes it.
	 */
	private int index = 0;
	
	public void addImage(Bitmap image)
	{
		this.frames.addElement(image);
	}
	
	public int size()
	{
		return frames.size();
	}
	
	public Bitmap getImage()
	{
		if (size() == 0)
			return null;
		else
			return frames.elementAt(index);
	}
	
	public void nextFrame()
	{
		// Wraps around: with 3 frames, index goes 0, 1, 2, then back to 0.
		if (index + 1 < size())
			index++;
		else
			index = 0;
	}
	
	/**
	 * Create GIFFrameManager from bytes[]
	 * 
	 * @param data
	 *            bytes
	 * @return instance of GIFFrameManager, or null on failure
	 */
	public static GIFFrameManager CreateGifImage(byte[] data)
	{
		GIFFrameManager manager = null;
		try
		{
			manager = new GIFFrameManager();
			GIFDecoder gifdecoder = new GIFDecoder(data);
			while (gifdecoder.moreFrames())
			{
				try
				{
					Bitmap image = gifdecoder.decodeImage();
					if (manager != null && image != null)
						manager.addImage(image);
				} catch (Exception e)
				{
					e.printStackTrace();
					// A frame that fails to decode stops the loop; frames already added are kept.
					break;
				}
				gifdecoder.nextFrame();
			}
			gifdecoder.clear();
		} catch (Exception e)
		{
			e.printStackTrace();
			// Errors outside the per-frame loop yield null.
			manager = null;
		}
		return manager;
	}
}
