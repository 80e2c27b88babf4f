package jp.co.cyrera.commons.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 画像操作を行う便利メソッドを提供するクラス.
 */
public class ImageUtils {

	/** 画像形式とContent-Typeのマッピングファイル */
	private static final String CONTENT_TYPE_FILE_NAME = "contentType.properties";

	/** 画像形式とContent-Typeのマッピングプロパティ */
	private static final Properties CONTENT_TYPES;

	/*
	 * CONTENT_TYPESの初期化
	 */
    static {
        // The name is relative, so the file is looked up in this class's package. Any exception
        // thrown here fails class initialisation, and every later use of ImageUtils then fails
        // too.
        InputStream is = ImageUtils.class.getResourceAsStream(CONTENT_TYPE_FILE_NAME);

        if (is == null) {
            throw new ImageRuntimeException("Not found \"" + CONTENT_TYPE_FILE_NAME + "\"");
        }

        Properties properties = new Properties();

        try {
            properties.load(is);
        } catch (IOException e) {
            throw new ImageRuntimeException("Could not read \"" + CONTENT_TYPE_FILE_NAME + "\"");
        }

        CONTENT_TYPES = properties;
    }

    /*
     * 
     * ImageIOをラップするメソッド群
     * 
     */
    /**
     * byte配列からデフォルト設定でBufferedImageを生成します.
     * 
     * @param img byte配列
     * @return BufferedImage
     * @throws IOException 解凍エラー
     * @see ImageIO#read(java.io.InputStream)
     */
    public static BufferedImage read(byte[] img) throws IOException {
        // ImageIO.read returns null rather than throwing when no registered reader recognises the
        // bytes.
        return ImageIO.read(new ByteArrayInputStream(img));
    }

    /**
     * byte配列をデフォルト設定で画像に変換し、OutputStreamに書き出します.
     * 
     * @param img byte配列
     * @param formatName フォーマット名
     * @param outputStream 出力先
     * @throws IOException 圧縮エラー、または書き出せるフォーマットでない場合
     * @see ImageIO#write(java.awt.image.RenderedImage, String, java.io.OutputStream)
     */
    public static void write(byte[] img, String formatName, OutputStream outputStream)
            throws IOException {
        write(read(img), formatName, outputStream);
    }

    /**
     * BufferedImageをデフォルト設定で書き出します.
     * 
     * @param bufferedImage BufferedImage
     * @param formatName フォーマット名
     * @param outputStream 出力先
     * @throws IOException 圧縮エラー、または書き出せるフォーマットでない場合
     * @see ImageIO#write(java.awt.image.RenderedImage, String, java.io.OutputStream)
     */
    public static void write(BufferedImage bufferedImage, String formatName, OutputStream outputStream)
            throws IOException {
        // ImageIO.write reports a missing writer by returning false. Turning that into an
        // exception means callers cannot silently get empty output.
        if (!ImageIO.write(bufferedImage, formatName, outputStream)) {
            throw new IOException("No appropriate writer : formatName=" + formatName);
        }
    }

    /*
     * 
     * リサイズ系
     * 
     */
    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比を保ちます。</li>
     * <li>縦横を縮小または拡大します（サイズに関わらず、リサイズ対象の縦横のうち、短い方が規定サイズ内に収まるように、縮小または拡大します）。</li>
     * </ul>
     * 
     * @param data 画像データ
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName フォーマット名
     * @return リサイズ後の画像データ
     * @see #resize(Object, OutputStream, int, int, String, boolean, boolean, boolean)
     */
    public static byte[] resize(byte[] data, int width, int height, String formatName) {
        // With zoom and reduce both true, the skip check never matches, so the image is always
        // rescaled.
        return resize(data, width, height, formatName, true, true, true);
    }

    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比を保ってリサイズするかどうかを指定できます。</li>
     * <li>縦横を縮小または拡大するかを指定できます。</li>
     * </ul>
     * 
     * @param data 画像データ
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後のフォーマット名
     * @param keepAspectRatio アスペクト比をキープするフラグ
     * @param zoom サイズを伸ばすフラグ
     * @param reduce サイズを縮めるフラグ
     * @return リサイズ後の画像データ
     * @see #resize(Object, OutputStream, int, int, String, boolean, boolean, boolean)
     */
    public static byte[] resize(byte[] data, int width, int height, String formatName,
            boolean keepAspectRatio, boolean zoom, boolean reduce) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resize(in, out, width, height, formatName, keepAspectRatio, zoom, reduce);
        return out.toByteArray();
    }

    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比を保ちます。</li>
     * <li>縦横を縮小または拡大します（サイズに関わらず、リサイズ対象の縦横のうち、短い方が規定サイズ内に収まるように、縮小または拡大します）。</li>
     * </ul>
     * 
     * @param src 元画像
     * @param out 出力先
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後の画像形式
     * @see #resize(Object, OutputStream, int, int, String, boolean, boolean, boolean)
     */
    public static void resize(Object src, OutputStream out, int width, int height,
            String formatName) {
        resize(src, out, width, height, formatName, true, true, true);
    }

    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比を保ってリサイズするかどうかを指定できます。</li>
     * <li>縦横を縮小または拡大するかを指定できます。</li>
     * </ul>
     * 
     * @param src 元画像
     * @param out 出力先
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後のフォーマット名
     * @param keepAspectRatio アスペクト比をキープするフラグ
     * @param zoom サイズを伸ばすフラグ
     * @param reduce サイズを縮めるフラグ
     * @see #resize(Object, OutputStream, int, int, String, boolean, boolean, boolean)
     */
    public static void resize(Object src, OutputStream out, int width, int height,
            String formatName, boolean keepAspectRatio, boolean zoom, boolean reduce) {

        if (keepAspectRatio) {
            resizeWithKeepAspectRatio(src, out, width, height, formatName, zoom, reduce);
        } else {
            resize(src, out, width, height, formatName, zoom, reduce);
        }
    }

    /**
     * 画像をリサイズします.アスペクト比を保って縮小します。
     * <ul>
     * <li>アスペクト比を保つようにリサイズするので、縮小後のサイズが入力値と異なる場合がございます。
     * </ul>
     * 
     * @param src 元画像
     * @param out 出力先
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後のフォーマット名
     * @param zoom サイズを伸ばすフラグ
     * @param reduce サイズを縮めるフラグ
     * @see #resize(BufferedImage, OutputStream, int, int, String)
     * @see #ratio(int, int)
     */
    static void resizeWithKeepAspectRatio(Object src, OutputStream out, int width, int height,
            String formatName, boolean zoom, boolean reduce) {

        BufferedImage image = createImage(src);

        // リサイズ不要な場合
        if ((!zoom && image.getWidth() <= width && image.getHeight() <= height)
                || (!reduce && image.getWidth() >= width && image.getHeight() >= height)) {
            // Reached only when a flag forbids the needed direction, e.g. zoom=false with a 100x50
            // image and a 200x200 target. The image is still re-encoded in formatName rather than
            // copied byte for byte.
            try {
                write(image, formatName, out);
            } catch (IOException e) {
                throw new ImageRuntimeException("Can't write Image. : formatName=" + formatName, e);
            }
            return;
        }

        // リサイズする場合
        float srcRatio = ratio(image.getWidth(), image.getHeight());
        float targetRatio = ratio(width, height);

        // A lower width/height ratio means the source is relatively taller, so height is pinned
        // and width follows. Example: a 600x800 source fitted to 200x200 gives 0.75 < 1.0, a rate
        // of 200/800 = 0.25, and a 150x200 result. An 800x600 source gives 200x150 instead.
        if (srcRatio < targetRatio) {
            float rate = ratio(height, image.getHeight());
            // The (int) cast truncates, so the derived side can come out up to one pixel short.
            resize(image, out, (int) (image.getWidth() * rate), height, formatName);
        } else {
            float rate = ratio(width, image.getWidth());
            resize(image, out, width, (int) (image.getHeight() * rate), formatName);
        }
    }

    /**
     * 幅と高さの比率を計算します.
     * 
     * @param width 幅
     * @param height 高さ
     * @return 幅と高さの比
     */
    private static float ratio(int width, int height) {
        return (float) width / (float) height;
    }

    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比をキープしません。
     * <li>縦横を縮小または拡大します。
     * </ul>
     * 
     * @param src 元画像
     * @param out 出力先
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後のフォーマット名
     * @param zoom サイズを伸ばすフラグ
     * @param reduce サイズを縮めるフラグ
     * @see #resize(BufferedImage, OutputStream, int, int, String)
     */
    private static void resize(Object src, OutputStream out, int width, int height, String formatName, boolean zoom,
            boolean reduce) {

        // Null is rejected here before createImage is reached.
        if (src == null) {
            throw new IllegalArgumentException("Invalid argument : src=" + src);
        }

        BufferedImage image = createImage(src);

        // リサイズ不要な場合
        if ((!zoom && image.getWidth() <= width && image.getHeight() <= height)
                || (!reduce && image.getWidth() >= width && image.getHeight() >= height)) {
            try {
                write(image, formatName, out);
            } catch (IOException e) {
                throw new ImageRuntimeException("Can't write Image. : format=" + formatName, e);
            }
            return;
        }

        // リサイズする場合
        resize(image, out, width, height, formatName);
    }

    /**
     * 画像をリサイズします.
     * <ul>
     * <li>アスペクト比をキープしません。
     * <li>縦横を縮小または拡大します。
     * </ul>
     * 
     * @param src 元画像
     * @param out 出力先
     * @param width リサイズ後の画像の幅
     * @param height リサイズ後の画像の高さ
     * @param formatName リサイズ後のフォーマット名
     */
    static void resize(BufferedImage src, OutputStream out, int width, int height, String formatName) {

        BufferedImage resizedBufferedImage = null;

        try {
            ColorModel colorModel = src.getColorModel();
            // The BufferedImage(width, height, type) constructor rejects TYPE_CUSTOM, so such
            // sources are redrawn into ARGB, which keeps any alpha.
            int type = (src.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : src.getType();
            if (colorModel instanceof IndexColorModel) {
                IndexColorModel indexColorModel = (IndexColorModel) colorModel;
                // The source palette is reused so an indexed image stays indexed with the same
                // colour table.
                resizedBufferedImage = new BufferedImage(width, height, type, indexColorModel);
            } else {
                resizedBufferedImage = new BufferedImage(width, height, type);
            }

            Image resized = src.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);

            Graphics2D graphics = (Graphics2D) resizedBufferedImage.getGraphics();

            // 透過対応ここから
            if (src.getTransparency() != Transparency.OPAQUE) {
                // Every pixel is first cleared to fully transparent. Compositing is then switched
                // back to SrcOver so that drawImage blends translucent pixels over that empty
                // background.
                graphics.setComposite(AlphaComposite.Clear);
                graphics.fillRect(0, 0, width, height);
                graphics.setComposite(AlphaComposite.SrcOver);
            }
            // 透過対応ここまで

            graphics.drawImage(resized, 0, 0, width, height, null);
            write(resizedBufferedImage, formatName, out);

        } catch (IOException e) {
            throw new ImageRuntimeException("Can't resize image.", e);
        }
    }

    /*
     * 
     * ファイル操作系
     * 
     */
    /**
     * BufferedImageを作成します.
     * 
     * @param src 元画像
     * @return 画像
     * @see ImageIO#read(java.io.File)
     * @see ImageIO#read(ImageInputStream)
     * @see ImageIO#read(InputStream)
     * @see ImageIO#read(java.net.URL)
     */
    public static BufferedImage createImage(Object src) {

        BufferedImage image = null;

        try {
            // Stream sources are consumed by the read, so a given stream can be decoded only once.
            // Types not listed here leave image null.
            if (src instanceof File) {
                image = ImageIO.read((File) src);
            } else if (src instanceof ImageInputStream) {
                image = ImageIO.read((ImageInputStream) src);
            } else if (src instanceof InputStream) {
                image = ImageIO.read((InputStream) src);
            } else if (src instanceof byte[]) {
                image = ImageIO.read(new ByteArrayInputStream((byte[]) src));
            } else if (src instanceof URL) {
                image = ImageIO.read((URL) src);
            }
        } catch (IOException e) {
            throw new ImageRuntimeException("Can't careate Image. : src class=" + src.getClass());
        }

        // This covers both an unlisted src type and data that no registered reader recognises.
        if (image == null) {
            throw new ImageRuntimeException("Can't ImageIO.read : src class=" + src.getClass());
        }
        return image;
    }

    /*
     * 
     * 情報取得系
     * 
     */
    /**
     * 画像入力からContent-Typeを取得します。
     * 
     * @param input ImageInputStream
     * @return Content-Type
     */
    public static String getContentType(ImageInputStream input) {
        String formatName = getFormatName(input);
        if (formatName == null) {
            throw new ImageRuntimeException("Unsupported file format ");
        }
        // The lookup is case-sensitive on the reader's own format name. A recognised format
        // without an entry in contentType.properties yields null.
        return CONTENT_TYPES.getProperty(formatName);
    }

    /**
     * 画像入力から画像形式名を取得します。
     * 
     * @param input ImageInputStream
     * @return 画像形式名、不明な場合はnull
     */
    public static String getFormatName(ImageInputStream input) {
        // Only the first reader that claims the stream is used, and its format name is what
        // callers see.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        String formatName;
        try {
            formatName = reader.getFormatName();
        } catch (IOException e) {
            throw new ImageRuntimeException("Could not read " + input);
        }
        return formatName;
    }

    public static ImageInputStream createImageInputStream(Object input) {
        try {
            // ImageIO returns null rather than throwing when no stream provider accepts this input
            // type.
            return ImageIO.createImageInputStream(input);
        } catch (IOException e) {
            throw new ImageRuntimeException("Could not read " + input);
        }
    }

    /**
     * This is true whenever at least one registered reader claims the stream. The content-type
     * mapping may still lack an entry for that format.
     */
    public static boolean isSupported(ImageInputStream input) {
        String formatName = getFormatName(input);
        return formatName != null;
    }

}
