/*
 * Encodes an array of packed RGB pixels into a baseline JPEG byte array held in memory. encode
 * first builds quality-scaled quantization tables and the Huffman tables, then writes the header
 * segments. It then walks the image in 8x8 blocks: loadBlock copies pixels with edge padding,
 * convertToYCbCr splits them into three centred planes, and forwardDct and quantize transform each
 * plane in place. encodeBlock then Huffman-codes the coefficients through writeBits. Per-image
 * state (pixels, size, block buffers, bit buffer, output stream) lives in instance fields, so one
 * instance should serve one encode call at a time, while the static blocks fill the shared tables
 * once.
 */
package jalvelia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class JpegEncoder {
  /* Constant number for maker tag */
                    static private final byte[] SOI_MARKER = {(byte)0xFF, (byte)0xD8};
                    static private final byte[] EOI_MARKER = {(byte)0xFF, (byte)0xD9};
                    static private final byte[] SOS_MARKER = {(byte)0xFF, (byte)0xDA};
                    static private final byte[] DQT_MARKER = {(byte)0xFF, (byte)0xDB};
                    static private final byte[] DHT_MARKER = {(byte)0xFF, (byte)0xC4};
                    static private final byte[] COM_MARKER = {(byte)0xFF, (byte)0xFE};
                    static private final byte[] SOF0_MARKER = {(byte)0xFF, (byte)0xC0};
                    static private final byte[] APP0_MARKER = {(byte)0xFF, (byte)0xE0};
                    /**
                     * Filled by the first static block: entry i holds the row-major block index of
                     * the i-th coefficient in zigzag scan order, and entry 0 keeps its default 0
                     * for the DC term.
                     */
                    static private final int[] zigzagOrder = new int[64];
                    static private final int blockSize = 8;
                    /**
                     * Base divisors indexed like the DCT output; buildQuantTables scales them into
                     * the per-instance copies below on every encode call.
                     */
                    static private final int[] luminanceQuantTable = new int[64];
                    static private final int[] chrominanceQuantTable = new int[64];
                    /**
                     * Indexed by an 8-bit channel value, with entries from 0 to 255;
                     * convertToYCbCr replaces each channel with its entry only when limitRange is
                     * set.
                     */
                    static private final short[] rangeLimitTable = new short[256];
  /* Quantization tables scaled by quality */
  private final int[] luminanceQuant = new int[64];
  private final int[] chrominanceQuant = new int[64];

  /* Huffman table */
  private HuffmanTable dcLumaTable, dcChromaTable, acLumaTable, acChromaTable;
  /* Bit output buffer */
  private int bitCount, bitBuffer;
  /**
   * Set at the start of encode and read by loadBlock and writeHeaders; pixels is cleared again in
   * encode's finally block.
   */
  private int[] pixels;
  private int width, height;
  private boolean limitRange;
  /**
   * Scratch buffers reused for every block: pixelBlock holds the 64 packed pixels, and the three
   * double arrays hold the Y, Cb and Cr planes that are transformed and quantized in place.
   */
  private int[] pixelBlock = new int[64];
  private double[] yBlock = new double[64];
  private double[] cbBlock = new double[64];
  private double[] crBlock = new double[64];
  /* Scaleing table  */
  private final double[] dctScale = new double[64];

  /**
   * Created by each encode call and set to null afterwards, so the writing helpers only work while
   * encode is running.
   */
  private ByteArrayOutputStream output;

  public JpegEncoder() {
    // Fills dctScale with 1/(s[i]*s[j]*8) for row i and column j, the factor quantize uses to undo
    // the scaling forwardDct leaves on each coefficient; entry 0 is 1/(1*1*8) = 0.125, and entry 8
    // (row 1, column 0) is about 1/(1.387*8) ≈ 0.0901.
    double[] scaleData = {1.0, 1.387039845, 1.306562965, 1.175875602, 1.0, 0.785694958, 0.541196100, 0.275899379};
    int k = 0;
    for (int i = 0; i < blockSize; i++)
      for (int j = 0; j < blockSize; j++)
        dctScale[k++] = 1.0 / (scaleData[i] * scaleData[j] * blockSize);
  }

  /**
   * 画素値をＹＣｂＣｒに変換
   */
  private void convertToYCbCr() {
    //RGBをYCbCrに変換する
    for (int i = 0; i < pixelBlock.length; i++) {
      // Channels come from bits 23–16, 15–8 and 7–0; any byte above them is ignored.
      int r = ((pixelBlock[i] >> 16) & 0xFF);
      int g = ((pixelBlock[i] >> 8) & 0xFF);
      int b = (pixelBlock[i] & 0xFF);
      // The lookup happens before the colour matrix, so the replaced values feed all three planes.
      if (limitRange) {
        r = rangeLimitTable[r];
        g = rangeLimitTable[g];
        b = rangeLimitTable[b];
      }
      // Y is shifted down by 128 to centre it on zero like Cb and Cr, the level shift baseline
      // JPEG expects. For pixel 0xFF8000 (r=255, g=128, b=0), Y = 76.245 + 75.136 - 128 ≈ 23.38,
      // Cb ≈ -85.42 and Cr ≈ 73.91.
      yBlock[i] = 0.29900 * r + 0.58700 * g + 0.11400 * b - 128;
      cbBlock[i] = -0.16870 * r - 0.33130 * g + 0.50000 * b;
      crBlock[i] = 0.50000 * r - 0.41870 * g - 0.08130 * b;
    }
  }

  /**
   * encoder.
   * @param pixels int形の配列。RGBraster形式で１ピクセルあたり１要素。
   * @param w 1ラインあたりのピクセル数
   * @param h ライン数
   * @param compressRatio 画質（1～100）。大きいほど画質が良くなり、圧縮率は小さくなる。
   * @param limitRange trueにするとRGB各値を変換テーブルで置き換える。
   * @return 変換したデータ
   */
  public byte[] encode(final int[] pixels, final int w, final int h, final int compressRatio, final boolean limitRange) {
    this.pixels = pixels;
    this.width = w;
    this.height = h;
    // Both table sets must be built before writeHeaders runs, because the DQT and DHT segments are
    // written from them.
    buildQuantTables(compressRatio);
    initHuffmanTables();
    this.limitRange = limitRange;
    // Bits left over from an earlier image are not part of this one.
    bitCount = 0;
    // bitBuffer is not cleared, but writeBits only extracts the eight bits just below bitCount, so
    // its stale high bits never reach the output; a new stream per call keeps each result
    // separate.
    output = new ByteArrayOutputStream();
    try {
      writeHeaders();
      /* FDCT and Quantizing and Entoropy encoding */
      int dcy = 0;
      int dccb = 0;
      int dccr = 0;
      // Block counts round up: a 17-pixel-wide image gives (17+7)/8 = 3 block columns, and
      // loadBlock pads the last one.
      int xblockSize = (width + 7) / 8;
      int yblockSize = (height + 7) / 8;
      // Blocks go left to right within each block row, top to bottom, and every block emits Y, Cb
      // and then Cr, each a full 8x8 plane of the same pixels.
      for (int y = 0; y < yblockSize; y++) {
        for (int x = 0; x < xblockSize; x++) {
          /* RGB to YCC */
          loadBlock(x, y);
          convertToYCbCr();
          //FDCT
          forwardDct(yBlock);
          forwardDct(cbBlock);
          forwardDct(crBlock);
          //Quantizing
          quantize(yBlock, luminanceQuant);
          quantize(cbBlock, chrominanceQuant);
          quantize(crBlock, chrominanceQuant);
          //Entropy encoding
          dcy = encodeBlock(yBlock, dcy, dcLumaTable, acLumaTable);
          dccb = encodeBlock(cbBlock, dccb, dcChromaTable, acChromaTable);
          dccr = encodeBlock(crBlock, dccr, dcChromaTable, acChromaTable);
        }
      }
      // Pushes seven zero bits so that any partial byte still pending (1 to 7 bits) is emitted.
      // With 3 bits pending the count reaches 10, one byte is written and the 2 leftover bits are
      // dropped; with none pending, nothing is written.
      writeBits(0, 7);
      writeBytes(EOI_MARKER);
      return output.toByteArray();
    } finally {
      // Runs on success and on exceptions, so the instance keeps no reference to the caller's
      // pixels or to the finished stream between calls.
      this.pixels = null;
      try {
        output.close();
      } catch (final IOException e) {
        //never
      }
      output = null;
    }
  }

 /**
  * Apply the forward discrete cosine transform to input data.<br>
  */
  static private void forwardDct(final double[] data) {
    // In-place floating-point butterfly DCT: one pass over the 8 rows, then one over the 8
    // columns, so data must hold exactly 64 values laid out row by row. The outputs are left
    // scaled, and quantize corrects them through dctScale.
    double t0, t1, t2, t3, t4, t5, t6, t7; /* each element of matrix */
    double t00, t01, t02, t03, t10, t11, t12;
    double z1, z2, z3, z4, z5, z11, z13;
    /* Transform for each row vector(8element) */
    for (int i = 0, ptr = 0; i < 8; i++, ptr += 8) {
      // Sums and differences of the mirrored pairs (0,7), (1,6), (2,5) and (3,4) split the work:
      // t0–t3 produce the even outputs 0, 2, 4, 6, and t4–t7 produce the odd outputs 1, 3, 5, 7.
      t0 = data[ptr] + data[ptr + 7];
      t7 = data[ptr] - data[ptr + 7];
      t1 = data[ptr + 1] + data[ptr + 6];
      t6 = data[ptr + 1] - data[ptr + 6];
      t2 = data[ptr + 2] + data[ptr + 5];
      t5 = data[ptr + 2] - data[ptr + 5];
      t3 = data[ptr + 3] + data[ptr + 4];
      t4 = data[ptr + 3] - data[ptr + 4];
      /* --- Even sequence --- */
      t00 = t0 + t3;
      t03 = t0 - t3;
      t01 = t1 + t2;
      t02 = t1 - t2;
      data[ptr] = t00 + t01;
      data[ptr + 4] = t00 - t01;
      z1 = 0.707106781 * (t02 + t03);
      data[ptr + 2] = t03 + z1;
      data[ptr + 6] = t03 - z1;
      /* --- Odd sequence --- */
      t10 = t4 + t5;
      t11 = t5 + t6;
      t12 = t6 + t7;
      z5 = 0.382683433 * (t10 - t12);
      z2 = 0.541196100 * t10 + z5;
      z4 = 1.306562965 * t12 + z5;
      z3 = t11 * 0.707106781;
      z11 = t7 + z3;
      z13 = t7 - z3;
      data[ptr + 5] = z13 + z2;
      data[ptr + 3] = z13 - z2;
      data[ptr + 1] = z11 + z4;
      data[ptr + 7] = z11 - z4;
    }
    /* Transform for each column vector (8element) */
    for (int i = 0, ptr = 0; i < 8; i++, ptr++) {
      // Same butterfly as the row pass, with offsets multiplied by 8, so elements 0 and 56, 8 and
      // 48, and so on are the mirrored entries of one column.
      t0 = data[ptr] + data[ptr + 56];
      t7 = data[ptr] - data[ptr + 56];
      t1 = data[ptr + 8] + data[ptr + 48];
      t6 = data[ptr + 8] - data[ptr + 48];
      t2 = data[ptr + 16] + data[ptr + 40];
      t5 = data[ptr + 16] - data[ptr + 40];
      t3 = data[ptr + 24] + data[ptr + 32];
      t4 = data[ptr + 24] - data[ptr + 32];
      /* --- Even sequence --- */
      t00 = t0 + t3;
      t03 = t0 - t3;
      t01 = t1 + t2;
      t02 = t1 - t2;
      data[ptr] = t00 + t01;
      data[ptr + 32] = t00 - t01;
      z1 = 0.707106781 * (t02 + t03);
      data[ptr + 16] = t03 + z1;
      data[ptr + 48] = t03 - z1;
      /* --- Odd sequence --- */
      t10 = t4 + t5;
      t11 = t5 + t6;
      t12 = t6 + t7;
      z5 = 0.382683433 * (t10 - t12);
      z2 = 0.541196100 * t10 + z5;
      z4 = 1.306562965 * t12 + z5;
      z3 = t11 * 0.707106781;
      z11 = t7 + z3;
      z13 = t7 - z3;
      data[ptr + 40] = z13 + z2;
      data[ptr + 24] = z13 - z2;
      data[ptr + 8] = z11 + z4;
      data[ptr + 56] = z11 - z4;
    }
  }

  /**
   * Load 8x8 pixel block.(pad edge)
   */
  private final void loadBlock(final int xpos, final int ypos) {
    // xx0 and yy0 are the pixel coordinates of the block's top-left corner, and pixelBlock is
    // filled row by row.
    int i = 0, xx0 = xpos * 8, yy0 = ypos * 8;
    for (int j = yy0; j < yy0 + 8; j++) {
      // Rows below the image repeat its last row, and columns past the right edge repeat its last
      // column; for width 17 and block column 2, k runs 16–23, and k = 17 to 23 all read column
      // 16. pixels must hold at least width*height entries.
      final int t = (j >= height ? (height - 1) * width : j * width);
      for (int k = xx0; k < xx0 + 8; k++)
        pixelBlock[i++] = pixels[t + (k >= width ? width - 1 : k)];
    }
  }

  /**
   * カテゴリ分けのためにビット数を数える
   */
  static private final int bitLength(int value) {
    // Returns the number of significant bits of |value|, the JPEG size category: 0 gives 0, 5
    // (binary 101) gives 3, and -5 also gives 3.
    if (value < 0)
      value *= -1;
    int length = 0;
    while (value > 0) {
      length++;
      value >>>= 1;
    }
    return length;
  }

  /**
   * Rebuilt on every encode call; encodeBlock codes with these four tables and writeHeaders writes
   * the same four into the DHT segment, so the stream and its header always agree. The luma tables
   * serve Y blocks, and the chroma tables serve both Cb and Cr.
   */
  private final void initHuffmanTables() {
    /* ハフマンテーブル（ビット長ごとの符号数と値） */
    byte[] lumaDC = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,};
    byte[] lumaDCV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,};
    byte[] chromaDC = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,};
    byte[] chromaDCV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,};
    byte[] lumaAC = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d,};
    byte[] lumaACV = {
      0x01, 0x02, 0x03, 0x00,
      0x04, 0x11, 0x05, 0x12,
      0x21, 0x31, 0x41, 0x06,
      0x13, 0x51, 0x61, 0x07,
      0x22, 0x71, 0x14, 0x32,
      (byte) 0x81, (byte) 0x91, (byte) 0xA1, 0x08,
      0x23, 0x42, (byte) 0xB1, (byte) 0xC1,
      0x15, 0x52, (byte) 0xD1, (byte) 0xF0,
      0x24, 0x33, 0x62, 0x72,
      (byte) 0x82, 0x09, 0x0A, 0x16,
      0x17, 0x18, 0x19, 0x1A,
      0x25, 0x26, 0x27, 0x28,
      0x29, 0x2A, 0x34, 0x35,
      0x36, 0x37, 0x38, 0x39,
      0x3A, 0x43, 0x44, 0x45,
      0x46, 0x47, 0x48, 0x49,
      0x4A, 0x53, 0x54, 0x55,
      0x56, 0x57, 0x58, 0x59,
      0x5A, 0x63, 0x64, 0x65,
      0x66, 0x67, 0x68, 0x69,
      0x6A, 0x73, 0x74, 0x75,
      0x76, 0x77, 0x78, 0x79,
      0x7A, (byte) 0x83, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88, (byte) 0x89,
      (byte) 0x8A, (byte) 0x92, (byte) 0x93, (byte) 0x94, (byte) 0x95, (byte) 0x96, (byte) 0x97, (byte) 0x98,
      (byte) 0x99, (byte) 0x9A, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7,
      (byte) 0xA8, (byte) 0xA9, (byte) 0xAA, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5, (byte) 0xB6,
      (byte) 0xB7, (byte) 0xB8, (byte) 0xB9, (byte) 0xBA, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4, (byte) 0xC5,
      (byte) 0xC6, (byte) 0xC7, (byte) 0xC8, (byte) 0xC9, (byte) 0xCA, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4,
      (byte) 0xD5, (byte) 0xD6, (byte) 0xD7, (byte) 0xD8, (byte) 0xD9, (byte) 0xDA, (byte) 0xE1, (byte) 0xE2,
      (byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6, (byte) 0xE7, (byte) 0xE8, (byte) 0xE9, (byte) 0xEA,
      (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, (byte) 0xF8,
      (byte) 0xF9, (byte) 0xFA,
    };
    byte[] chromaAC = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77,};
    byte[] chromaACV = {
      0x00, 0x01, 0x02, 0x03,
      0x11, 0x04, 0x05, 0x21,
      0x31, 0x06, 0x12, 0x41,
      0x51, 0x07, 0x61, 0x71,
      0x13, 0x22, 0x32, (byte) 0x81,
      0x08, 0x14, 0x42, (byte) 0x91,
      (byte) 0xA1, (byte) 0xB1, (byte) 0xC1, 0x09,
      0x23, 0x33, 0x52, (byte) 0xF0,
      0x15, 0x62, 0x72, (byte) 0xD1,
      0x0A, 0x16, 0x24, 0x34,
      (byte) 0xE1, 0x25, (byte) 0xF1, 0x17,
      0x18, 0x19, 0x1A, 0x26,
      0x27, 0x28, 0x29, 0x2A,
      0x35, 0x36, 0x37, 0x38,
      0x39, 0x3A, 0x43, 0x44,
      0x45, 0x46, 0x47, 0x48,
      0x49, 0x4A, 0x53, 0x54,
      0x55, 0x56, 0x57, 0x58,
      0x59, 0x5A, 0x63, 0x64,
      0x65, 0x66, 0x67, 0x68,
      0x69, 0x6A, 0x73, 0x74,
      0x75, 0x76, 0x77, 0x78,
      0x79, 0x7A, (byte) 0x82, (byte) 0x83,
      (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87,
      (byte) 0x88, (byte) 0x89, (byte) 0x8A, (byte) 0x92,
      (byte) 0x93, (byte) 0x94, (byte) 0x95, (byte) 0x96,
      (byte) 0x97, (byte) 0x98, (byte) 0x99, (byte) 0x9A,
      (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5,
      (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xA9,
      (byte) 0xAA, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4,
      (byte) 0xB5, (byte) 0xB6, (byte) 0xB7, (byte) 0xB8,
      (byte) 0xB9, (byte) 0xBA, (byte) 0xC2, (byte) 0xC3,
      (byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7,
      (byte) 0xC8, (byte) 0xC9, (byte) 0xCA, (byte) 0xD2,
      (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6,
      (byte) 0xD7, (byte) 0xD8, (byte) 0xD9, (byte) 0xDA,
      (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5,
      (byte) 0xE6, (byte) 0xE7, (byte) 0xE8, (byte) 0xE9,
      (byte) 0xEA, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4,
      (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, (byte) 0xF8,
      (byte) 0xF9, (byte) 0xFA,
    };
    dcLumaTable = new HuffmanTable(0x00, lumaDC, lumaDCV);
    dcChromaTable = new HuffmanTable(0x01, chromaDC, chromaDCV);
    acLumaTable = new HuffmanTable(0x10, lumaAC, lumaACV);
    acChromaTable = new HuffmanTable(0x11, chromaAC, chromaACV);
  }

  /**
   * 量子化テーブルを構築
   */
  private final void buildQuantTables(int quality) {
    // Quality is clamped to 1–100, then turned into a percentage scale: below 50 it is
    // 5000/quality, otherwise 200 - 2*quality. Quality 10 gives 500, 50 gives 100 (base tables
    // unchanged), 75 gives 50, and 100 gives 0, which scaleQuantValue lifts to divisors of 1.
    if (quality <= 0)
      quality = 1;
    else if (quality > 100)
      quality = 100;
    int scale;
    if (quality < 50)
      scale = 5000 / quality;
    else
      scale = 200 - quality * 2;
    for (int i = 0; i < luminanceQuantTable.length; i++) {
      luminanceQuant[i] = scaleQuantValue(luminanceQuantTable[i], scale);
      chrominanceQuant[i] = scaleQuantValue(chrominanceQuantTable[i], scale);
    }
  }

  /**
   * Writes raw bytes with no stuffing, which is why it is used only for markers and header
   * segments, outside the bit stream.
   */
  private void writeBytes(final byte[] data) {
    output.write(data, 0, data.length);
  }

  /**
   * bitDataの値をbitCountビット分書き込む
   */
  void writeBits(final int bitData, final int bitCount) {
    // Keeps only the low bitCount bits of bitData, so negative values contribute their
    // two's-complement low bits, appends them below the pending bits, and emits whole bytes from
    // the top. With nothing pending, writeBits(5, 3) leaves 101; a following writeBits(0x1F, 5)
    // makes 8 bits and emits 10111111 = 0xBF.
    int value = bitData & ((1 << bitCount) - 1);
    this.bitCount += bitCount;
    bitBuffer <<= bitCount;
    bitBuffer |= value;
    while (this.bitCount >= 8) {
      this.bitCount -= 8;
      byte b = (byte) ((bitBuffer >> this.bitCount) & 0xFF);
      output.write(b);
      // A 0xFF byte in the entropy-coded data is followed by a stuffed 0x00 so that a decoder does
      // not read it as the start of a marker.
      if (b == -1)
        output.write(0);
    }
  }

  /**
   * Writes a big-endian 16-bit value; segment lengths count their own two bytes, hence the +2 in
   * the callers, and +4 for DQT, which also counts the byte written before each table.
   */
  private void writeShort(final int value) {
    output.write((byte) ((value >>> 8) & 0xFF));
    output.write((byte) (value & 0xFF));
  }

  /**
   * Codes one quantized block and returns its DC value for the next block of the same component;
   * quantize has already rounded the coefficients, so the int casts here only drop the fraction.
   */
  private final int encodeBlock(final double[] data, final int prevDC, final HuffmanTable dcTable, final HuffmanTable acTable) {
    //DC
    int dc = (int) data[0];
    int value = dc - prevDC;
    int length = bitLength(value);
    // The DC symbol is the size category of the difference: dc 20 after prevDC 12 gives 8,
    // category 4, followed by the four bits 1000.
    dcTable.encodeSymbol(this, (byte) length);
    // Negative amplitudes are sent as value - 1 in length bits, JPEG's one's-complement form: -5
    // has length 3, becomes -6, and its low three bits 010 are written.
    if (value < 0) value--;
    writeBits(value, length);
    //AC
    int r = 0;
    // AC coefficients are read in zigzag order, and r counts the zeros since the last nonzero one.
    for (int i = 1; i < data.length; i++) {
      int k = zigzagOrder[i];
      value = (int) (data[k]);
      if (value == 0) {
        r++;
      } else {
        // Runs longer than 15 are broken into 0xF0 symbols of 16 zeros each; a run of 20 before
        // the value 3 emits one 0xF0, then symbol (4<<4)|2 = 0x42 and the bits 11.
        while (r > 15) {
          acTable.encodeSymbol(this, (byte) 0xF0);
          r -= 16;
        }
        length = bitLength(value);
        acTable.encodeSymbol(this, (byte) ((byte) (r << 4) | length));
        if (value < 0) value--;
        writeBits(value, length);
        r = 0;
      }
    }
    // Trailing zeros end with symbol 0x00 (end of block); when the last zigzag coefficient is
    // nonzero, r is 0 and no end symbol is written.
    if (r > 0)
      acTable.encodeSymbol(this, (byte) 0x0);
    return dc;
  }

  /**
   * ヘッダの書き込み
   */
  private final void writeHeaders() {
    // After SOI the segments follow in the order APP0, COM, DQT, SOF0, DHT, SOS, and each one
    // starts with a length written by writeShort.
    writeBytes(SOI_MARKER);
    //JFIF used APP0 marker segment
    writeBytes(APP0_MARKER);
    byte[] jfif = {
      0x4A, 0x46, 0x49, 0x46, 0x00, // 'J', 'F', 'I', 'F', '\0'
      0x01, 0x00,
      0x00,
      0x00, 0x01, 0x00, 0x01,
      0x00, 0x00,
    };
    writeShort(jfif.length + 2);
    writeBytes(jfif);
    // write COM (comment) marker
    writeBytes(COM_MARKER);
    // getBytes uses the platform default charset, and the segment length is taken from the encoded
    // bytes.
    byte[] data = new String("JPEG Encoder for PictureBBS.\r\nWritten by Sample Author<author@mail.example>.\r\n").getBytes();
    writeShort(data.length + 2);
    writeBytes(data);
    //DQT quantization table-specification
    writeBytes(DQT_MARKER);
    // 64 + 64 divisors, the byte written before each table (0, then 1) and the two length bytes
    // give 132.
    writeShort(luminanceQuant.length + chrominanceQuant.length + 4);
    output.write(0);
    // Divisors go out in zigzag order while quantize reads them in row-major order; each fits in
    // one byte because scaleQuantValue caps them at 255.
    for (int i = 0, size = luminanceQuant.length; i < size; i++)
      output.write(luminanceQuant[zigzagOrder[i]]);
    output.write(1);
    for (int i = 0, size = chrominanceQuant.length; i < size; i++)
      output.write(chrominanceQuant[zigzagOrder[i]]);
    // SOF frame header
    writeBytes(SOF0_MARKER);
    // Height and width come from the fields set by encode, each split into its high and low byte.
    byte[] sof = {
      0x08,
      (byte) ((height >> 8) & 0xFF), (byte) (height & 0xFF),
      (byte) ((width >> 8) & 0xFF), (byte) (width & 0xFF),
      3,
      1, 0x11, 0,
      2, 0x11, 1,
      3, 0x11, 1,
    };
    writeShort(sof.length + 2);
    writeBytes(sof);
    // DHT Huffman Table
    writeBytes(DHT_MARKER);
    // The DHT length is the sum of the four tables' sizes plus 2, so it relies on each size()
    // matching the bytes its writeTo emits.
    writeShort(dcLumaTable.size() + dcChromaTable.size() + acLumaTable.size() + acChromaTable.size() + 2);
    dcLumaTable.writeTo(output);
    dcChromaTable.writeTo(output);
    acLumaTable.writeTo(output);
    acChromaTable.writeTo(output);
    // write SOS marker
    writeBytes(SOS_MARKER);
    byte[] sos = {3, 1, 0, 2, 0x11, 3, 0x11, 0, 0x3F, 0,};
    writeShort(sos.length + 2);
    writeBytes(sos);
  }

  private final void quantize(final double[] data, final int[] table) {
    for (int i = 0; i < data.length; i++) {
      // Multiplying by dctScale removes forwardDct's scaling before dividing by the divisor.
      // Adding or subtracting 0.5 makes the later int cast round half away from zero: 2.3 becomes
      // 2.8 and then 2, and -2.7 becomes -3.2 and then -3.
      double value = (data[i] * dctScale[i] / table[i]);
      data[i] = (value > 0) ? (value + 0.5) : (value - 0.5);
    }
  }

  /**
   * Scales a base divisor by a percentage with rounding and clamps it to 1–255. Base 16 gives
   * (800+50)/100 = 8 at scale 50 and 80 at scale 500, and at scale 5000 (quality 1) it gives 800,
   * clamped to 255. A result of 0 becomes 1, so quantize never divides by zero.
   */
  static private final int scaleQuantValue(final int value, final int scale) {
    int v = (value * scale + 50) / 100;
    if (v <= 0) v = 1;
    else if (v > 255) v = 255;
    return v;
  }

  static {
    int[] a = zigzagOrder;
    a[1] = 1;
    a[2] = 8;
    a[3] = 16;
    a[4] = 9;
    a[5] = 2;
    a[6] = 3;
    a[7] = 10;
    a[8] = 17;
    a[9] = 24;
    a[10] = 32;
    a[11] = 25;
    a[12] = 18;
    a[13] = 11;
    a[14] = 4;
    a[15] = 5;
    a[16] = 12;
    a[17] = 19;
    a[18] = 26;
    a[19] = 33;
    a[20] = 40;
    a[21] = 48;
    a[22] = 41;
    a[23] = 34;
    a[24] = 27;
    a[25] = 20;
    a[26] = 13;
    a[27] = 6;
    a[28] = 7;
    a[29] = 14;
    a[30] = 21;
    a[31] = 28;
    a[32] = 35;
    a[33] = 42;
    a[34] = 49;
    a[35] = 56;
    a[36] = 57;
    a[37] = 50;
    a[38] = 43;
    a[39] = 36;
    a[40] = 29;
    a[41] = 22;
    a[42] = 15;
    a[43] = 23;
    a[44] = 30;
    a[45] = 37;
    a[46] = 44;
    a[47] = 51;
    a[48] = 58;
    a[49] = 59;
    a[50] = 52;
    a[51] = 45;
    a[52] = 38;
    a[53] = 31;
    a[54] = 39;
    a[55] = 46;
    a[56] = 53;
    a[57] = 60;
    a[58] = 61;
    a[59] = 54;
    a[60] = 47;
    a[61] = 55;
    a[62] = 62;
    a[63] = 63;
  }

  static {
    // quantize reads these at the same index as the DCT coefficient, so they are stored row by
    // row, not in zigzag order.
    int[] a = luminanceQuantTable;
    a[0] = 16;
    a[1] = 11;
    a[2] = 10;
    a[3] = 16;
    a[4] = 24;
    a[5] = 40;
    a[6] = 51;
    a[7] = 61;
    a[8] = 12;
    a[9] = 12;
    a[10] = 14;
    a[11] = 19;
    a[12] = 26;
    a[13] = 58;
    a[14] = 60;
    a[15] = 55;
    a[16] = 14;
    a[17] = 13;
    a[18] = 16;
    a[19] = 24;
    a[20] = 40;
    a[21] = 57;
    a[22] = 69;
    a[23] = 56;
    a[24] = 14;
    a[25] = 17;
    a[26] = 22;
    a[27] = 29;
    a[28] = 51;
    a[29] = 87;
    a[30] = 80;
    a[31] = 62;
    a[32] = 18;
    a[33] = 22;
    a[34] = 37;
    a[35] = 56;
    a[36] = 68;
    a[37] = 109;
    a[38] = 103;
    a[39] = 77;
    a[40] = 24;
    a[41] = 35;
    a[42] = 55;
    a[43] = 64;
    a[44] = 81;
    a[45] = 104;
    a[46] = 113;
    a[47] = 92;
    a[48] = 49;
    a[49] = 64;
    a[50] = 78;
    a[51] = 87;
    a[52] = 103;
    a[53] = 121;
    a[54] = 120;
    a[55] = 101;
    a[56] = 72;
    a[57] = 92;
    a[58] = 95;
    a[59] = 98;
    a[60] = 112;
    a[61] = 100;
    a[62] = 103;
    a[63] = 99;
  }

  static {
    // One divisor set shared by the Cb and Cr planes, with the same row-by-row layout as the
    // luminance table.
    int[] a = chrominanceQuantTable;
    a[0] = 17;
    a[1] = 18;
    a[2] = 24;
    a[3] = 47;
    a[4] = 99;
    a[5] = 99;
    a[6] = 99;
    a[7] = 99;
    a[8] = 18;
    a[9] = 21;
    a[10] = 26;
    a[11] = 66;
    a[12] = 99;
    a[13] = 99;
    a[14] = 99;
    a[15] = 99;
    a[16] = 24;
    a[17] = 26;
    a[18] = 56;
    a[19] = 99;
    a[20] = 99;
    a[21] = 99;
    a[22] = 99;
    a[23] = 99;
    a[24] = 47;
    a[25] = 66;
    a[26] = 99;
    a[27] = 99;
    a[28] = 99;
    a[29] = 99;
    a[30] = 99;
    a[31] = 99;
    a[32] = 99;
    a[33] = 99;
    a[34] = 99;
    a[35] = 99;
    a[36] = 99;
    a[37] = 99;
    a[38] = 99;
    a[39] = 99;
    a[40] = 99;
    a[41] = 99;
    a[42] = 99;
    a[43] = 99;
    a[44] = 99;
    a[45] = 99;
    a[46] = 99;
    a[47] = 99;
    a[48] = 99;
    a[49] = 99;
    a[50] = 99;
    a[51] = 99;
    a[52] = 99;
    a[53] = 99;
    a[54] = 99;
    a[55] = 99;
    a[56] = 99;
    a[57] = 99;
    a[58] = 99;
    a[59] = 99;
    a[60] = 99;
    a[61] = 99;
    a[62] = 99;
    a[63] = 99;
  }

  static {
    // Consulted only when encode is called with limitRange true; entry 0 stays 0 and entry 255
    // stays 255, so the ends of the range are kept.
    short[] a = rangeLimitTable;
    a[0] = 0;
    a[1] = 3;
    a[2] = 5;
    a[3] = 7;
    a[4] = 9;
    a[5] = 10;
    a[6] = 12;
    a[7] = 13;
    a[8] = 15;
    a[9] = 17;
    a[10] = 18;
    a[11] = 19;
    a[12] = 21;
    a[13] = 22;
    a[14] = 24;
    a[15] = 25;
    a[16] = 26;
    a[17] = 28;
    a[18] = 29;
    a[19] = 30;
    a[20] = 32;
    a[21] = 33;
    a[22] = 34;
    a[23] = 36;
    a[24] = 37;
    a[25] = 38;
    a[26] = 39;
    a[27] = 41;
    a[28] = 42;
    a[29] = 43;
    a[30] = 44;
    a[31] = 45;
    a[32] = 47;
    a[33] = 48;
    a[34] = 49;
    a[35] = 50;
    a[36] = 51;
    a[37] = 53;
    a[38] = 54;
    a[39] = 55;
    a[40] = 56;
    a[41] = 57;
    a[42] = 58;
    a[43] = 59;
    a[44] = 61;
    a[45] = 62;
    a[46] = 63;
    a[47] = 64;
    a[48] = 65;
    a[49] = 66;
    a[50] = 67;
    a[51] = 68;
    a[52] = 69;
    a[53] = 71;
    a[54] = 72;
    a[55] = 73;
    a[56] = 74;
    a[57] = 75;
    a[58] = 76;
    a[59] = 77;
    a[60] = 78;
    a[61] = 79;
    a[62] = 80;
    a[63] = 81;
    a[64] = 82;
    a[65] = 83;
    a[66] = 84;
    a[67] = 85;
    a[68] = 86;
    a[69] = 88;
    a[70] = 89;
    a[71] = 90;
    a[72] = 91;
    a[73] = 92;
    a[74] = 93;
    a[75] = 94;
    a[76] = 95;
    a[77] = 96;
    a[78] = 97;
    a[79] = 98;
    a[80] = 99;
    a[81] = 100;
    a[82] = 101;
    a[83] = 102;
    a[84] = 103;
    a[85] = 104;
    a[86] = 105;
    a[87] = 106;
    a[88] = 107;
    a[89] = 108;
    a[90] = 109;
    a[91] = 110;
    a[92] = 111;
    a[93] = 112;
    a[94] = 113;
    a[95] = 114;
    a[96] = 115;
    a[97] = 116;
    a[98] = 117;
    a[99] = 118;
    a[100] = 119;
    a[101] = 120;
    a[102] = 120;
    a[103] = 121;
    a[104] = 122;
    a[105] = 123;
    a[106] = 124;
    a[107] = 125;
    a[108] = 126;
    a[109] = 127;
    a[110] = 128;
    a[111] = 129;
    a[112] = 130;
    a[113] = 131;
    a[114] = 132;
    a[115] = 133;
    a[116] = 134;
    a[117] = 135;
    a[118] = 136;
    a[119] = 137;
    a[120] = 138;
    a[121] = 139;
    a[122] = 140;
    a[123] = 140;
    a[124] = 141;
    a[125] = 142;
    a[126] = 143;
    a[127] = 144;
    a[128] = 145;
    a[129] = 146;
    a[130] = 147;
    a[131] = 148;
    a[132] = 149;
    a[133] = 150;
    a[134] = 151;
    a[135] = 152;
    a[136] = 152;
    a[137] = 153;
    a[138] = 154;
    a[139] = 155;
    a[140] = 156;
    a[141] = 157;
    a[142] = 158;
    a[143] = 159;
    a[144] = 160;
    a[145] = 161;
    a[146] = 162;
    a[147] = 162;
    a[148] = 163;
    a[149] = 164;
    a[150] = 165;
    a[151] = 166;
    a[152] = 167;
    a[153] = 168;
    a[154] = 169;
    a[155] = 170;
    a[156] = 171;
    a[157] = 171;
    a[158] = 172;
    a[159] = 173;
    a[160] = 174;
    a[161] = 175;
    a[162] = 176;
    a[163] = 177;
    a[164] = 178;
    a[165] = 179;
    a[166] = 179;
    a[167] = 180;
    a[168] = 181;
    a[169] = 182;
    a[170] = 183;
    a[171] = 184;
    a[172] = 185;
    a[173] = 186;
    a[174] = 187;
    a[175] = 187;
    a[176] = 188;
    a[177] = 189;
    a[178] = 190;
    a[179] = 191;
    a[180] = 192;
    a[181] = 193;
    a[182] = 194;
    a[183] = 194;
    a[184] = 195;
    a[185] = 196;
    a[186] = 197;
    a[187] = 198;
    a[188] = 199;
    a[189] = 200;
    a[190] = 200;
    a[191] = 201;
    a[192] = 202;
    a[193] = 203;
    a[194] = 204;
    a[195] = 205;
    a[196] = 206;
    a[197] = 206;
    a[198] = 207;
    a[199] = 208;
    a[200] = 209;
    a[201] = 210;
    a[202] = 211;
    a[203] = 212;
    a[204] = 212;
    a[205] = 213;
    a[206] = 214;
    a[207] = 215;
    a[208] = 216;
    a[209] = 217;
    a[210] = 218;
    a[211] = 218;
    a[212] = 219;
    a[213] = 220;
    a[214] = 221;
    a[215] = 222;
    a[216] = 223;
    a[217] = 223;
    a[218] = 224;
    a[219] = 225;
    a[220] = 226;
    a[221] = 227;
    a[222] = 228;
    a[223] = 229;
    a[224] = 229;
    a[225] = 230;
    a[226] = 231;
    a[227] = 232;
    a[228] = 233;
    a[229] = 234;
    a[230] = 234;
    a[231] = 235;
    a[232] = 236;
    a[233] = 237;
    a[234] = 238;
    a[235] = 239;
    a[236] = 239;
    a[237] = 240;
    a[238] = 241;
    a[239] = 242;
    a[240] = 243;
    a[241] = 243;
    a[242] = 244;
    a[243] = 245;
    a[244] = 246;
    a[245] = 247;
    a[246] = 248;
    a[247] = 248;
    a[248] = 249;
    a[249] = 250;
    a[250] = 251;
    a[251] = 252;
    a[252] = 253;
    a[253] = 253;
    a[254] = 254;
    a[255] = 255;
  }
}
