/*
 * Describes an image, audio, video or data-source item by its URL. Its local file lives in the
 * Lanrolor folder on external storage and is named after the SHA-1 hex of that URL, so the same
 * URL always maps to the same file.
 */
package com.lanrolor.engine;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EngineMedia implements Serializable
{
	public static final int TYPE_IMAGE	     = 0;
	public static final int TYPE_AUDIO       = 1;
	public static final int TYPE_VIDEO       = 2;
	public static final int TYPE_DATASOURCE  = 3;

	public static final File DIR_MEDIAS = new File(Environment.getExternalStorageDirectory(), "Lanrolor");

	private String mFilename;
	private int    mWidthPercent;
	private File   mOutputFile;
	private int    mType;
	private String mUrl;

	public EngineMedia()
	{
		super();
	}

	public EngineMedia(int type, String url)
	{
		// Width defaults to 50 percent.
		this(type, url, 50);
	}

	public EngineMedia(int type, String url, int widthPercent)
	{
		DIR_MEDIAS.mkdirs();
		mFilename = SHA1(url);
		mWidthPercent = widthPercent;
		mOutputFile = new File(DIR_MEDIAS, mFilename);
		mType = type;
		mUrl = url;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}

	public File getOutputFile()
	{
		return mOutputFile;
	}

	public int getType()
	{
		return mType;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public int getWidthPercent()
	{
		return mWidthPercent;
	}

	public void setWidthPercent(int widthPercent)
	{
		mWidthPercent = widthPercent;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two media are equal when their URLs match, and the constant hashCode keeps equal objects
		// on one hash.
		return o instanceof EngineMedia
			? ((EngineMedia)o).getUrl().equals(mUrl)
			: super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return 0;
	}

	private static String convertToHex(byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			// The mask matters for negative bytes: 0xFF promotes to -1, and -1 >>> 4 is
			// 0x0FFFFFFF, so masking with 0x0F leaves 15, written 'f'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs twice, high nibble then low, so each byte gives two lowercase digits and a
			// 20-byte SHA-1 digest gives 40 characters.
			do
			{
				if ((halfbyte >= 0) && (halfbyte <= 9))
					buf.append((char)('0' + halfbyte));
				else
					buf.append((char)('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			}
			while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String SHA1(String text)
	{
		String result;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes());
			byte[] sha1hash = md.digest();
			result = convertToHex(sha1hash);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			// Without SHA-1, the name falls back to the hex of the text's own bytes.
			result = convertToHex(text.getBytes());
		}
		return result;
	}
}
