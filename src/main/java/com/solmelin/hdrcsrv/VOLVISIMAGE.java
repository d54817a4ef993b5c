/*
 * Carries one rendered image's header and pixel bytes to and from a hdrcSerializer stream. write
 * emits the header ints, the stretch parameters and the phase, then a zero flag, and never sends
 * pixel bytes. read decodes the same header layout, then reads a data-present flag. If the flag is
 * nonzero, it reads a payload whose length is chosen by Type and CompressionType. Before any array
 * is allocated, rawDataSize and checkedSize validate that length.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class VOLVISIMAGE implements hdrcDefines 
{
	public void write(hdrcSerializer serializer)
			throws IOException
	{
		serializer.writeInt(Width);
		serializer.writeInt(Height);
		serializer.writeInt(Pitch);
		serializer.writeInt(Type);
		serializer.writeInt(DataSize);
		serializer.writeInt(Stage);
		serializer.writeInt(ChangeStamp);
		serializer.writeInt(CompressionType);
		serializer.writeInt(CompressionParam);
		serializer.writeInt(ClusterParam);
		Stretch.write(serializer);
		serializer.writeInt(Phase);
		// This trailing zero is the data-present flag that read checks, so an image written here
		// reads back with Data set to null.
		serializer.writeInt(0);
	}
	
	/*
	 * Read the image header, followed by the pixel data if present.
	 */
	public void read(hdrcSerializer serializer)
			throws IOException
	{
		Width = serializer.readInt();
		Height = serializer.readInt();
		Pitch = serializer.readInt();
		Type = serializer.readInt();
		DataSize = serializer.readInt();
		Stage = serializer.readInt();
		ChangeStamp = serializer.readInt();
		CompressionType = serializer.readInt();
		CompressionParam = serializer.readInt();
		ClusterParam = serializer.readInt();
		Stretch.read(serializer);
		Phase = serializer.readInt();
		// Any nonzero value means a payload follows the header.
		int dataPresent = serializer.readInt();
		
		if (dataPresent == 0)
		{
			Data = null;
			return;
		}
		
		// The low byte of Type is the per-pixel multiplier used for uncompressed payload sizes.
		int pixelSize = Type & 0xFF;
		// The current Data array is reused when its length already matches, so repeated reads into
		// the same object avoid a new allocation.
		byte[] bytes = Data;
		
		// For Type values not listed, nothing is read after the flag and Data is left unchanged.
		// The same holds for an unlisted CompressionType in the 8-bit and RGB branch.
		switch(Type)
		{
		case IMAGE_TYPE_LUMINANCE8:
		case IMAGE_TYPE_RGB:
		{
			switch (CompressionType)
			{
			case COMPRESSION_TYPE_NONE:
			{
				// The uncompressed length is Width x Height x pixelSize. For example, 512x512 with
				// pixelSize 3 gives 786432 bytes.
				int rawSize = rawDataSize(pixelSize);
				if (bytes == null || bytes.length != rawSize)
					bytes = new byte[rawSize];
				serializer.readFully(bytes);
				Data = bytes;
				break;
			}
			case COMPRESSION_TYPE_JPEG:
			{
				// Compressed payloads take their length from the DataSize header field instead of
				// from the image dimensions.
				int dataSize = checkedSize(DataSize);
				if(bytes == null || bytes.length != dataSize)
					bytes = new byte[dataSize];
				serializer.readFully(bytes);
				Data = bytes;
				break;
			}
			case COMPRESSION_TYPE_JPEG_RGB:
			case COMPRESSION_TYPE_STRETCH:
			case COMPRESSION_TYPE_PNG:
			{
				int dataSize = checkedSize(DataSize);
				if(bytes == null || bytes.length != dataSize)
					bytes = new byte[dataSize];
				serializer.readFully(bytes);
				Data = bytes;
				break;
			}
			}
			break;
		}
		case IMAGE_TYPE_LUMINANCE12:
		{
			int rawSize = rawDataSize(pixelSize);
			if(bytes == null || bytes.length != rawSize)
				bytes = new byte[rawSize];
			
			serializer.readFully(bytes);
			Data = bytes;
			break;
		}
		}
	}
	
	/**
	 * Negative dimensions are rejected. The product is formed in long, so 65536x65536x1 reaches
	 * checkedSize as 4294967296 and is refused instead of wrapping.
	 */
	private int rawDataSize(int pixelSize) throws IOException
	{
		if (Width < 0 || Height < 0)
			throw new IOException("Invalid image dimensions: " + Width + "x" + Height);
		return checkedSize((long) Width * (long) Height * (long) pixelSize);
	}
	
	/**
	 * Throws IOException for negative sizes and for sizes above Integer.MAX_VALUE, which is where
	 * a negative DataSize read from the stream ends up.
	 */
	private static int checkedSize(long size) throws IOException
	{
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new IOException("Invalid image data size: " + size);
		return (int) size;
	}
	
	public void setWidth(int width)
	{
		Width = width;
	}
	
	public int getWidth()
	{
		return Width;
	}

	public void setHeight(int height)
	{
		Height = height;
	}
	
	public int getHeight()
	{
		return Height;
	}
	
	public void setPitch(int pitch)
	{
		Pitch = pitch;
	}
	
	public int getPitch()
	{
		return Pitch;
	}
	
	public void setType(int type)
	{
		Type = type;
	}
	
	public int getType()
	{
		return Type;
	}
	
	public void setDataSize(int dataSize)
	{
		DataSize = dataSize;
	}
	
	public int getDataSize()
	{
		return DataSize;
	}
	
	public void setStage(int stage)
	{
		Stage = stage;
	}
	
	public int getStage()
	{
		return Stage;
	}
	
	public void setChangeStamp(int changeStamp)
	{
		ChangeStamp = changeStamp;
	}
	
	public int getChangeStamp()
	{
		return ChangeStamp;
	}
	
	public void setCompressionType(int compressionType)
	{
		CompressionType = compressionType;
	}
	
	public int getCompressionType()
	{
		return CompressionType;
	}
	
	public void setCompressionParam(int compressionParam)
	{
		CompressionParam = compressionParam;
	}
	
	public int getCompressionParam()
	{
		return CompressionParam;
	}
	
	public void setClusterParam(int clusterParam)
	{
		ClusterParam = clusterParam;
	}
	
	public int getClusterParam()
	{
		return ClusterParam;
	}
	
	public void setData(byte[] data)
	{
		Data = data;
	}
	
	public byte[] getData()
	{
		return Data;
	}
	
	public int Width;
	public int Height;
	public int Pitch;
	public int Type;
	public int DataSize;
	public int Stage;
	public int ChangeStamp;
	public int CompressionType;
	public int CompressionParam;
	public int ClusterParam;
	public STRETCH_PARAM Stretch = new STRETCH_PARAM();
	public byte[] Data;
	public int Phase;
}
