/*
 * Decodes a palette-based, multi-image resource into AWT Images. loadImages reads the whole
 * resource with readAll. It takes the image count from the first byte and the offset of a single
 * deflate stream from the next two bytes. Per-image headers and palettes follow from byte 3, and
 * each image's pixels are one palette-index byte each, taken in order from the shared inflated
 * stream. Each pixel array becomes an Image through MemoryImageSource.
 */
package jalvelia.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * ICS 形式の画像をクラスパス上のリソースから読み込みます.
 * 
 * パレットの持てる色は最大256色です。
 */
final public class IcsImageLoader {

    /**
     * Inflated bytes are pulled in pieces of this size; one piece can span the boundary between
     * two images.
     */
    private static final int INFLATE_BUFFER_SIZE = 2048;

    ////////////////////////////////////////////////////////////////////////////

    private IcsImageLoader() {
    };

    ////////////////////////////////////////////////////////////////////////////

    /**
     * リソースをすべて読み出します.
     * 
     * @return 内容がなければ null 、内容があれば byte[] 、例外が発生したら IOException が発生します。
     */
    static final private byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = null;
        int len = 0;
        int currentSize = 0;
        int read = 4096;

        // The buffer grows by 16384 whenever fewer than 4096 bytes are free, so every read of up
        // to 4096 bytes fits; for example, after four full reads len is 16384, the first buffer is
        // full, and it grows to 32768.
        while (true) {
            // バッファ
            if ((currentSize - len) < 4096) {
                // 容量不足なら追加
                byte[] newBuffer = new byte[currentSize + 16384];

                if (len != 0) {
                    System.arraycopy(buffer, 0, newBuffer, 0, len);
                }
                buffer = newBuffer;
                currentSize += 16384;
            }
            // 読み出し
            read = stream.read(buffer, len, 4096);
            // A read of 0 or −1 ends the loop; an empty resource leaves len at 0 and yields null.
            if (read <= 0) {
                break;
            }
            len += read;
        }

        if (len == 0) {
            return null;
        }

        // Trimmed copy that holds only the bytes actually read.
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = buffer[i];
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * イメージを読み込む.
     * 
     * パレットの持てる色は最大256色です。
     * 
     * @param type クラス
     * @param resourceName ファイル名
     * @return イメージを返します
     */
    static public final Image[] loadImages(Class type, String resourceName) throws FileNotFoundException,
        DataFormatException, IOException {
        InputStream stream = type.getResourceAsStream(resourceName);

        // getResourceAsStream returns null for a missing resource, reported here as
        // FileNotFoundException carrying the name.
        if (stream == null) {
            throw new FileNotFoundException(resourceName);
        }

        // コンテント読み込み
        byte[] content = null;

        try {
            // A read error reaches the caller as the IOException. The stream is closed in every
            // case.
            content = readAll(stream);
        } catch (IOException ioException) {
            // リソースの読み出しエラー
            throw ioException;
        } finally {
            stream.close();
        }

        // データの確認
        if (content == null || content.length < 3) {
            throw new DataFormatException(new StringBuffer().append("ICS File Format Error:").append(resourceName)
                .toString());
        }

        // ヘッダー
        int imageCount = (content[0] & 0xFF);
        // Big-endian 16-bit offset of the compressed pixel data; for example, bytes 0x01 0x20 give
        // 288.
        int pos = ((content[1] & 0xFF) << 8) | (content[2] & 0xFF);

        // 圧縮チェック
        if (content.length <= pos) {
            throw new DataFormatException(new StringBuffer().append("ICS File Format Error:").append(resourceName)
                .toString());
        }

        // イメージを作成
        Image[] images = new Image[imageCount];

        // 解凍
        Inflater inflater = new Inflater();

        // All images share one inflater, so their pixel data must follow one another in image
        // order.
        inflater.setInput(content, pos, content.length - pos);
        try {
            int[] pixels = null;
            int[] alphaColors = new int[256];
            int width = 1;
            int height = 1;
            byte buffer[] = new byte[INFLATE_BUFFER_SIZE];
            int bufferSize = 0;
            int bufferPos = 0;

            // イメージをデコード
            pos = 3;
            for (int i = 0; i < imageCount; i++) {
                // ヘッダーを作成
                width = ((content[pos++] - 1) & 0xff) + 1;
                height = ((content[pos++] - 1) & 0xff) + 1;

                int colors = ((content[pos++] - 1) & 0xff) + 1;
                // Palette index that is fully transparent; that entry has no RGB bytes in the
                // file, and a value of colors or more leaves every entry opaque.
                int alpha = (content[pos++] & 0xFF);

                for (int j = 0; j < colors; j++) {
                    if (j == alpha) {
                        alphaColors[j] = 0x00000000;
                    } else {
                        // Opaque ARGB from three RGB bytes; for example, bytes 0x10 0x20 0x30 give
                        // 0xff102030.
                        alphaColors[j] = 0xff000000 | (content[pos++] & 0xff) << 16 | (content[pos++] & 0xff) << 8
                            | (content[pos++] & 0xff);
                    }
                }

                // ピクセルバッファ
                pixels = new int[width * height];

                // 解凍
                for (int j = 0; j < pixels.length; j++) {
                    // bufferSize counts inflated bytes not yet used; the buffer is refilled only
                    // when it is empty.
                    if (bufferSize < 1) {
                        bufferPos = 0;
                        bufferSize = inflater.inflate(buffer, 0, INFLATE_BUFFER_SIZE);
                        if (bufferSize == 0) {
                            // No output and no input left means the stream ended before all pixels
                            // were read.
                            if (inflater.needsInput()) {
                                throw new DataFormatException(new StringBuffer().append("Missing data:").append(
                                    resourceName).toString());
                            }
                            // One retry covers an inflate call that returns 0 while input remains;
                            // a second 0 is treated as undecodable data.
                            bufferSize = inflater.inflate(buffer, 0, INFLATE_BUFFER_SIZE);
                            if (bufferSize == 0) {
                                throw new DataFormatException(new StringBuffer().append("Cannot Inflate data:").append(
                                    resourceName).toString());
                            }
                        }
                    }

                    // Each byte is a palette index looked up in the ARGB table.
                    pixels[j] = alphaColors[buffer[bufferPos++] & 0xff];
                    bufferSize--;
                }

                // ピクセルバッファ準備完了
                images[i] = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(width, height, pixels, 0, width));
            }

        } finally {
            // end releases the inflater's native memory whether decoding succeeded or threw.
            inflater.end();
        }

        return images;
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * イメージを読み込む.
     * 
     * パレットの持てる色は最大256色です。
     * 
     * @param o リソースを探すクラスのオブジェクト
     * @param resourceName ファイル名
     * @exception FileNotFoundException リソースが見つかりません
     * @exception IOException リソースの読み出しに失敗しました
     * @exception DataFormatException ファイル形式が間違っています
     * @return イメージを返します
     */
    static public final Image[] loadImagesFrom(Object o, String resourceName) throws FileNotFoundException,
        IOException, DataFormatException {
        // The resource is looked up relative to the runtime class of o.
        return loadImages(o.getClass(), resourceName);
    }
}
