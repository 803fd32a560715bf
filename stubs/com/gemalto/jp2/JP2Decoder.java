package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * STAND-IN for the JPEG 2000 decoder library (native, Android only, not served here): the members
 * the e-chip reader calls, handing the decoding to the served jai-imageio JPEG 2000 reader.
 */
public class JP2Decoder {
    private final byte[] data;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    /** The decoded image (a JP2 file or a raw codestream), or null when it can't be decoded. */
    public Bitmap decode() {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            ImageReader reader = new J2KImageReaderSpi().createReaderInstance();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            reader.dispose();
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
