/*
 * Represents one PNG chunk as a four-byte type plus a growable data buffer, and serializes it as
 * big-endian length, type, data and CRC-32. readChunks checks the signature bytes, then cuts a
 * byte array into chunks and validates each chunk's length and CRC. The static factories build
 * IHDR, gAMA and IEND chunks. The write methods append to data and advance length, and writeTo and
 * crc read only the first length bytes.
 */
package jalvelia.util;

import java.util.Vector;
import java.util.zip.CRC32;

final class PngChunk
{
	static final byte[] headerType = {(byte)'I', (byte)'H', (byte)'D', (byte)'R'};
	static final byte[] paletteType = {(byte)'P', (byte)'L', (byte)'T', (byte)'E'};
	static final byte[] dataType = {(byte)'I', (byte)'D', (byte)'A', (byte)'T'};
	static final byte[] endType = {(byte)'I', (byte)'E', (byte)'N', (byte)'D'};
	static final byte[] textType = {(byte)'t', (byte)'E', (byte)'X', (byte)'t'};
	static final byte[] gammaType = {(byte)'g', (byte)'A', (byte)'M', (byte)'A'};

	private final byte[] type;
	private byte[] data;
	/**
	 * When zero, the buffer never grows, so the chunk must be created with enough capacity for
	 * every byte later written.
	 */
	private final int growthIncrement;
	private int length;

	PngChunk(byte[] type, int initialCapacity, int growthIncrement)
	{
		this.type = type;
		this.data = new byte[initialCapacity];
		this.growthIncrement = growthIncrement;
		length = 0;
	}

	static int readInt(final byte[] buf, final int offset)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (buf[i+offset] & 0xff);
		return value;
	}

	static final int putInt(final byte[] buf, final int offset,final  int value)
	{
		buf[offset  ] = (byte)((value >> 24) & 0xff);
		buf[offset+1] = (byte)((value >> 16) & 0xff);
		buf[offset+2] = (byte)((value >>  8) & 0xff);
		buf[offset+3] = (byte)( value        & 0xff);
		return 4;
	}

	private final void ensureCapacity(final int extend)
	{
		if ((data.length - length) < extend && growthIncrement != 0) {
			// Grows to at least the required size, and by at least growthIncrement, so that
			// repeated small writes don't each reallocate.
			byte[] newData = new byte[Math.max(length+extend, data.length+growthIncrement)];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
	}

	final boolean equalBytes(final byte[] lhs, final byte[] rhs)
	{
		if (lhs.length != rhs.length)
			return false;
		for (int i = 0; i < lhs.length; i++)
			if (lhs[i] != rhs[i])
				return false;
		return true;
	}

	/**
	 * buf must have totalSize() bytes free from offset; returns the number of bytes written, which
	 * is length + 12.
	 */
	final int writeTo(final byte[] buf, final int offset)
	{
		int curOffset = offset;
		curOffset += putInt(buf, curOffset, length);
		System.arraycopy(type, 0, buf, curOffset, 4);
		curOffset += 4;
		if (length > 0) {
			System.arraycopy(data, 0, buf, curOffset, length);
			curOffset += length;
		}
		curOffset += putInt(buf, curOffset, crc());
		return curOffset - offset;
	}

	final byte[] toBytes()
	{
		byte[] result = new byte[totalSize()];
		writeTo(result, 0);
		return result;
	}

	/**
	 * The CRC covers the type and data but not the length field, as PNG requires; the cast keeps
	 * the low 32 bits of the unsigned value.
	 */
	final int crc()
	{
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(type);
		if (length != 0)
			crc.update(data, 0, length);
		return (int)crc.getValue();
	}

	final int totalSize()
	{
		// The 12 extra bytes are the length, type and CRC fields, four bytes each.
		return length + 12;
	}

	final byte[] getData()
	{
		// Returns the internal buffer itself, which may be longer than getLength() if it grew.
		return data;
	}

	final int getLength()
	{
		return length;
	}

	final boolean isDataChunk()
	{
		return equalBytes(type, dataType);
	}

	final boolean isEndChunk()
	{
		return equalBytes(type, endType);
	}

	final boolean isHeaderChunk()
	{
		return equalBytes(type, headerType);
	}

	final static PngChunk[] readChunks(final byte[] buf) 
	{
		Vector chunks = new Vector();
		int offset = 0;
		int remain = buf.length;

		// Returns null when the input is too short, when the signature does not match, or when no
		// chunk could be read.
		if (remain < 8)
			return null;

		int i = 0;
		for (i = 0; i < PngCodec.PNG_SIGNATURE.length; i++)
			if (PngCodec.PNG_SIGNATURE[i] != buf[i])
				break;

		if (i >= PngCodec.PNG_SIGNATURE.length) {
			remain -= 8;
			offset += 8;
		} else {
			System.err.println("Signature incompatible.");
			return null;
		}

		// Each chunk needs at least 12 bytes; remain still counts from the chunk's start here, so
		// a length larger than remain - 12 means the data or CRC would run past the end.
		while (remain >= 12) {
			int length = readInt(buf, offset);			
			offset += 4;

			if (length < 0 || remain - 12 < length) {
				System.err.println("Incomplete chunk.");
				break;
			}

			byte[] chunkType = new byte[4];
			System.arraycopy(buf, offset, chunkType, 0, 4);
			offset += 4;

			// The capacity is exactly length with no growth, which is enough for the single
			// writeBytes call that follows.
			PngChunk chunk = new PngChunk(chunkType, length, 0);

			chunk.writeBytes(buf, offset, length);
			offset += length;

			int crc = readInt(buf, offset);
			offset += 4;

			remain -= (length + 12);

			// A CRC mismatch or a bad length stops parsing, and the chunks read before it are
			// still returned.
			if (chunk.crc() != crc) {
				System.err.println("CRC Error");
				break;
			}

			chunks.addElement(chunk);
		}

		if (chunks.size() == 0)
			return null;

		PngChunk[] result = new PngChunk[chunks.size()];
		chunks.copyInto(result);
		return result;
	}

	final static PngChunk gammaChunk(double gamma)
	{
		PngChunk chunk = new PngChunk(PngChunk.gammaType, 4, 0);
		// Stores 100000 divided by gamma, rounded; for gamma 2.2 this is 45454.5 + 0.5, truncated
		// to 45455.
		chunk.writeInt((int) ((100000.0 / gamma) + 0.5));
		return chunk;
	}

	final static PngChunk endChunk()
	{
		return new PngChunk(PngChunk.endType, 0, 0);
	}

	final static PngChunk headerChunk(int width, int height, int bitDepth, int colorType)
	{
		// The 13 bytes hold width, height, bit depth and color type, then three zero bytes for the
		// compression, filter and interlace methods.
		PngChunk chunk = new PngChunk(headerType, 13, 0);
		chunk.writeInt(width);
		chunk.writeInt(height);
		chunk.writeByte((byte)(bitDepth & 0xff));
		chunk.writeByte((byte)(colorType & 0xff));
		chunk.writeByte((byte)0);
		chunk.writeByte((byte)0);
		chunk.writeByte((byte)0);
		return chunk;
	}

	final void writeByte(int c)
	{
		ensureCapacity(1);
		data[length++] = (byte)(c & 0xff);
	}

	final void writeBytes(final byte buf[], final int offset, final int wlength)
	{
		if (wlength == 0)
			return;
		ensureCapacity(wlength);
		System.arraycopy(buf, offset, data, length, wlength);
		length += wlength;
	}

	final void writeInt(int c)
	{
		ensureCapacity(4);
		length += putInt(data, length, c);
	}

	final void writeShort(int c)
	{
		ensureCapacity(2);
		data[length++] = (byte)((c >> 8) & 0xff);
		data[length++] = (byte)(c & 0xff);
	}
}
