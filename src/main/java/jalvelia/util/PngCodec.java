/*
 * Converts between packed ARGB int arrays and PNG bytes for 8-bit, non-interlaced RGB or RGBA
 * images. decode reads chunks through PngChunk, checks the header, inflates the data chunks into
 * pixelBuffer, undoes each row's filter and repacks the bytes as ARGB. encode works the other way:
 * packPixels lays out rows behind a leading filter byte, and buildImageDataChunk filters the rows
 * in place and deflates them. The result is the signature followed by header, data and end chunks.
 * Both calls overwrite the public size fields and the shared pixelBuffer, which every row helper
 * indexes through pixelIndex.
 */
package jalvelia.util;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * PNG エンコード/デコード.
 */
final public class PngCodec {

    /**
     * Eight-byte signature written first in every encoded file.
     */
    static final byte[] PNG_SIGNATURE = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D,
            (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
    private byte[] pngData;

    /**
     * Working buffer of height rows, each one filter byte followed by rowBytes sample bytes; it is
     * set to null at the end of a successful decode and of each encode.
     */
    private byte[] pixelBuffer;

    public int width;
    public int height;
    public int bytesPerPixel;
    public int rowBytes;
    public boolean hasAlpha;
    /**
     * Picks whichever neighbour is nearest to a + b − c, preferring a, then b, then c on ties; for
     * example, a 10, b 20, c 15 give p 15 and distances 5, 5, 0, so c is returned.
     */
    private final int paethPredictor(int a, int b, int c) {
        // a = left, b = above, c = upper left
        int p = a + b - c; // initial estimate
        int pa = Math.abs(p - a);     // distances to a, b, c
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        } else if (pb <= pc) {
            return b;
        }
        return c;
    }

    public int[] decode(byte[] data) {
        pngData = data;
        PngChunk[] chunks = PngChunk.readChunks(data);
        // decode returns null for any input it cannot handle instead of throwing.
        if (chunks == null || chunks.length == 0) {
            return null;
        }

        if (!chunks[0].isHeaderChunk()) {
            return null;
        }
        byte[] dd = chunks[0].getData();
        if (dd == null || dd.length < 13) {
            // header must hold width, height, bitdepth, colortype and methods
            return null;
        }
        width = PngChunk.readInt(dd, 0);
        height = PngChunk.readInt(dd, 4);
        if (dd[8] != 8) {
            // bitdepth must be eight bits per sample
            return null;
        }
        if ((dd[9] != 2) && (dd[9] != 6)) {
            // colortype must be 2(RGB)/6(RGBA)
            return null;
        }
        hasAlpha = (dd[9] == 6);
        bytesPerPixel = (hasAlpha ? 4 : 3);
        if (width <= 0 || height <= 0) {
            // width and height must be positive
            return null;
        }
        // Computed in long to catch int overflow; each row needs width × bytesPerPixel + 1 bytes,
        // so 100 RGB pixels need 301 per row.
        if ((long) height * ((long) width * bytesPerPixel + 1) > Integer.MAX_VALUE) {
            // image is too large to be held in a single buffer
            return null;
        }
        rowBytes = width * bytesPerPixel;
        if (dd[10] != 0) {
            // compression method should be 0
            return null;
        }
        if (dd[11] != 0) {
            // filter method should be 0
            return null;
        }
        if (dd[12] != 0) {
            // interlace method should be 0
            return null;
        }

        // Sized for exactly the decompressed data, filter bytes included.
        pixelBuffer = new byte[height * (rowBytes + 1)];
        int offset = 0;
        int finished = 0;

        Inflater dec = new Inflater();
        dec.reset();
        try {
            // Data chunks are inflated in order as one stream; chunks after the end chunk are
            // ignored.
            for (int i = 1; i < chunks.length; i++) {
              if (chunks[i].isDataChunk()) {
                byte[] d = chunks[i].getData();
                dec.setInput(d, 0, d.length);
                do {
                  // Inflating for a chunk stops when no output comes or the buffer is full; a
                  // short stream leaves the remaining bytes at zero.
                  finished = dec.inflate(pixelBuffer, offset, pixelBuffer.length - offset);
                  offset += finished;
                } while ((finished != 0) && (pixelBuffer.length > offset));
              } else if (chunks[i].isEndChunk()) {
                break;
              }
            }
        } catch (DataFormatException dfe) {
            dfe.printStackTrace();
            return null;
        } finally {
            dec.end();
        }

        // Rows are unfiltered top to bottom because Up, Average and Paeth need the row above
        // already reconstructed.
        for (int y = 0; y < height; y++) {
            unfilterRow(y);
        }
        int[] imgbuf = new int[width * height];
        for (int y = 0; y < height; y++) {
            int i = pixelIndex(y, 0);
            for (int x = 0; x < width; x++) {
                // Samples are stored as R, G, B, then A; RGB go to bits 23..0, and alpha, when
                // present, to bits 31..24, otherwise the pixel is made opaque.
                imgbuf[y * width + x] =
                    ((pixelBuffer[i++] & 0xFF) << 16) |
                    ((pixelBuffer[i++] & 0xFF) << 8) |
                    (pixelBuffer[i++] & 0xFF);
                if (hasAlpha) {
                    imgbuf[y * width + x] |= ((pixelBuffer[i++] & 0xFF) << 24);
                } else {
                    imgbuf[y * width + x] |= 0xff000000;
                }
            }
        }
        pixelBuffer = null;

        return imgbuf;
    }

    private final void unfilterRowAverage(int y) {
        for (int x = 0; x < rowBytes; x++) {
            // x runs left to right, so the left neighbour, bytesPerPixel back, is already
            // reconstructed; >>> 1 halves the sum of left and above.
            setPixel(y, x, getPixel(y, x) + ((getPixel(y, x - bytesPerPixel) + getPixel(y - 1, x)) >>> 1));
        }
    }
    private final void unfilterRow(int y) {
        switch (getFilterType(y)) {
        case 1:
            unfilterRowSub(y);
            break;
        case 2:
            unfilterRowUp(y);
            break;
        case 3:
            unfilterRowAverage(y);
            break;
        case 4:
            unfilterRowPaeth(y);
            break;
        }
        // Type 0 or an unknown type leaves the row unchanged; resetting the byte marks the row as
        // unfiltered.
        setFilterType(y, 0);
    }
    private final void unfilterRowPaeth(int y) {
        for (int x = 0; x < rowBytes; x++) {
            setPixel(y, x, getPixel(y, x) + paethPredictor(getPixel(y, x - bytesPerPixel), getPixel(y - 1, x), getPixel(y - 1, x - bytesPerPixel)));
        }
    }

    private final void unfilterRowSub(int y) {
        for (int x = 0; x < rowBytes; x++) {
            // setPixel keeps the low 8 bits, so sums wrap modulo 256; for example, 250 + 10 stores
            // 4.
            setPixel(y, x, getPixel(y, x) + getPixel(y, x - bytesPerPixel));
        }
    }

    private final void unfilterRowUp(int y) {
        for (int x = 0; x < rowBytes; x++) {
            setPixel(y, x, getPixel(y, x) + getPixel(y - 1, x));
        }
    }

    public byte[] encode(int[] imgbuf, int w, int h, boolean hasAlpha, boolean smallSize) {
        this.width = w;
        this.height = h;
        this.bytesPerPixel = (hasAlpha ? 4 : 3);
        this.rowBytes = this.width * this.bytesPerPixel;
        this.hasAlpha = hasAlpha;
        // Packing must come first, because filtering and deflating both work on pixelBuffer.
        pixelBuffer = packPixels(imgbuf);
        PngChunk dataChunk = buildImageDataChunk();
        pixelBuffer = null;
        if (dataChunk == null) {
            return null;
        }
        // Bit depth 8 with colour type 6 (RGBA) or 2 (RGB), the same combinations decode accepts.
        PngChunk headerChunk = PngChunk.headerChunk(this.width, this.height, 8, (this.hasAlpha ? 6 : 2));
        PngChunk endChunk = PngChunk.endChunk();
        // The total is computed up front so one array holds everything; each writeTo result
        // advances curpos past the bytes just written.
        int totalSize = PNG_SIGNATURE.length +
            headerChunk.totalSize() + dataChunk.totalSize() + endChunk.totalSize();
        byte[] rawPngData = new byte[totalSize];
        int curpos = 0;

        System.arraycopy(PNG_SIGNATURE, 0, rawPngData, curpos, PNG_SIGNATURE.length);
        curpos += PNG_SIGNATURE.length;
        curpos += headerChunk.writeTo(rawPngData, curpos);
        curpos += dataChunk.writeTo(rawPngData, curpos);
        curpos += endChunk.writeTo(rawPngData, curpos);

        return rawPngData;
    }
    private final void filterRowAverage(int y) {
        setFilterType(y, 3);
        // x runs right to left so the left neighbour still holds its original value when
        // subtracted; going left to right would subtract bytes already filtered.
        for (int x = rowBytes - 1; x >= 0; x--) {
            setPixel(y, x, getPixel(y, x) - ((getPixel(y, x - bytesPerPixel) + getPixel(y - 1, x)) >>> 1));
        }
    }
    private final void filterRowPaeth(int y) {
        setFilterType(y, 4);
        for (int x = rowBytes - 1; x >= 0; x--) {
            setPixel(y, x, getPixel(y, x) - paethPredictor(getPixel(y, x - bytesPerPixel), getPixel(y - 1, x), getPixel(y - 1, x - bytesPerPixel)));
        }
    }
    private final void filterRowSub(int y) {
        setFilterType(y, 1);
        for (int x = rowBytes - 1; x >= 0; x--) {
            setPixel(y, x, getPixel(y, x) - getPixel(y, x - bytesPerPixel));
        }
    }

    private final void filterRowUp(int y) {
        setFilterType(y, 2);
        for (int x = rowBytes - 1; x >= 0; x--) {
            setPixel(y, x, getPixel(y, x) - getPixel(y - 1, x));
        }
    }

    private final int getFilterType(int y) {
        // The filter byte sits just before the row's first sample.
        return (pixelBuffer[pixelIndex(y, 0) - 1] & 0xff);
    }

    private final int pixelIndex(int y, int x) {
        // Each row takes rowBytes + 1 bytes, and the final + 1 skips the filter byte; for example,
        // rowBytes 300, y 2, x 0 give 603.
        return (y * (rowBytes + 1)) + x + 1;
    }

    private final int getPixel(int y, int x) {
        // Positions left of the row start or above the first row read as 0, as PNG defines missing
        // neighbours.
        if ((y < 0) || (x < 0)) {
            return 0;
        }
        return (pixelBuffer[pixelIndex(y, x)] & 0xff);
    }

    private final PngChunk buildImageDataChunk() {
        PngChunk dataChunk = new PngChunk(PngChunk.dataType,
                pixelBuffer.length / 4, (rowBytes + 1) * 2);

        Deflater enc = new Deflater(Deflater.BEST_COMPRESSION);
        enc.reset();
        try {
            // Rows are filtered bottom to top, so the row above is still unfiltered when Paeth
            // reads it; row 0 has no row above and uses Sub, and every other row uses Paeth.
            for (int y = height - 1; y >= 0; y--) {
                if (y == 0) {
                    filterRowSub(y);
                } else {
                    filterRowPaeth(y);
                }
            }
            enc.setInput(pixelBuffer, 0, pixelBuffer.length);
            enc.finish();
            byte[] buf = new byte[8192];
            int finished;
            do {
                // Deflating continues until the deflater reports it is finished, and each block of
                // output is appended to the data chunk.
                finished = enc.deflate(buf);
                dataChunk.writeBytes(buf, 0, finished);
            } while ((finished != 0) || !enc.finished());
            return dataChunk;
        } finally {
            enc.end();
        }
    }
    private byte[] packPixels(int[] imgbuf) {
        byte[] pixelBuffer = new byte[height * (rowBytes + 1)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            pixelBuffer[i++] = (byte) 0; // filter type for non-filtered mode = 0
            for (int x = 0; x < width; x++) {
                int argb = imgbuf[(y * width) + x];
                pixelBuffer[i++] = (byte) ((argb >> 16) & 0xff);
                pixelBuffer[i++] = (byte) ((argb >> 8) & 0xff);
                pixelBuffer[i++] = (byte) (argb & 0xff);
                if (hasAlpha) {
                    // Alpha comes from bits 31..24 and is stored after blue, the RGBA order decode
                    // reads.
                    pixelBuffer[i++] = (byte) ((argb >> 24) & 0xff);
                }
            }
        }
        return pixelBuffer;
    }
    private final void setPixel(int y, int x, int value) {
        // Writes to negative positions are ignored, mirroring getPixel.
        if ((y < 0) || (x < 0)) {
            return;
        }
        pixelBuffer[pixelIndex(y, x)] = (byte) (value & 0xff);
    }
    private final void setFilterType(int y, int t) {
        pixelBuffer[pixelIndex(y, 0) - 1] = (byte) (t & 0xff);
    }

}
