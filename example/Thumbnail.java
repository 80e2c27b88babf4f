/*
 * Command-line example that reads the image at IN, prints its format name and content type, then
 * writes a copy resized to WIDTH by HEIGHT in FORMAT to OUT.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.commons.image.ImageUtils;

/**
 * ImageUtilsの使用例.画像の形式名とContent-Typeを表示し、リサイズしたコピーを書き出します.
 * <p>
 * 使い方: java -cp target/classes example/Thumbnail.java IN OUT WIDTH HEIGHT FORMAT
 */
public class Thumbnail {

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);

        // This stream only serves the two lookups and is closed before resizing, which receives
        // the File itself.
        try (ImageInputStream input = ImageUtils.createImageInputStream(in)) {
            System.out.println(ImageUtils.getFormatName(input) + " " + ImageUtils.getContentType(input));
        }

        try (OutputStream out = new FileOutputStream(args[1])) {
            // Width and height come from text and must parse as integers.
            ImageUtils.resize(in, out, Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]);
        }
    }
}
