/*
 * Decodes an image byte array into an Android Bitmap by checking its leading bytes. JPEG 2000
 * signatures go to JP2Decoder, and the WSQ marker goes to JNBIS, whose grayscale result
 * toAndroidBitmap expands to ARGB. The JPEG marker, or anything unrecognised, goes to
 * BitmapFactory. Arrays shorter than eight bytes return null before any check, and
 * try-with-resources closes the input stream on every exit.
 */
package com.norrilin.acuantechipreader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gemalto.jp2.JP2Decoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jnbis.api.Jnbis;

public class NorrilinByteToBitmapParser {

    /**
     * May return null: for short input, and from BitmapFactory when it cannot decode the bytes.
     */
    public static Bitmap parse(byte[] arrData)
            throws IOException {

        try (InputStream byteStream = new ByteArrayInputStream(arrData)) {
            Bitmap res = null;
            // The JPEG 2000 test reads indexes 0 to 7, so this length guard keeps every signature
            // check in bounds.
            if (arrData.length < 8) {
                return null;
            }
            //Assures we recognize jp2
            if (arrData[0] == (byte) 0xFF && arrData[1] == (byte) 0x4F && arrData[2] == (byte) 0xFF && arrData[3] == (byte) 0x51 || //JPEG 2000 signature chunks
                    arrData[0] == (byte) 0x00 && arrData[1] == (byte) 0x00 && arrData[2] == (byte) 0x00 && arrData[3] == (byte) 0x0C &&
                            arrData[4] == (byte) 0x6A && arrData[5] == (byte) 0x50 && arrData[6] == (byte) 0x20 && arrData[7] == (byte) 0x20) {
                // JP2Decoder takes the array itself, so byteStream is left unread on this path.
                JP2Decoder jp2Decoder = new JP2Decoder(arrData);
                res = jp2Decoder.decode();
            } else if (arrData[0] == (byte) 0xFF && arrData[1] == (byte) 0xa0) {
                //jnbis is for wsq
                res = toAndroidBitmap(Jnbis.wsq().decode(byteStream).asBitmap());
            } else if (arrData[0] == (byte) 0xFF && arrData[1] == (byte) 0xD8 && arrData[2] == (byte) 0xFF) {
                // BitmapFactory reads from byteStream, which is still at position 0 because no
                // earlier branch consumed it.
                res = BitmapFactory.decodeStream(byteStream);    //jpg
            } else {
                Log.e("NORRILIN IMAGE TYPE ERROR","Unknown image type, attempted decode as jpeg");
                res = BitmapFactory.decodeStream(byteStream);
            }
            return res;
        }
    }

    /**
     * Expands one unsigned gray byte per pixel into opaque ARGB with equal red, green and blue.
     */
    private static Bitmap toAndroidBitmap(final org.jnbis.api.model.Bitmap bmp) {
        final byte[] graySamples = bmp.getPixels();
        final int[] pixels = new int[graySamples.length];

        for (int i = 0; i < graySamples.length; i++) {
            // & 0xFF undoes sign extension: the gray byte 0x80 is -128 as a Java byte, becomes
            // 128, and packs to 0xFF808080.
            pixels[i] = 0xFF_00_00_00 | ((graySamples[i] & 0xFF) << 16) | ((graySamples[i] & 0xFF) << 8) | (graySamples[i] & 0xFF);
        }

        // Stride equals width, so getPixels must hold at least width times height samples, row by
        // row, for createBitmap to succeed.
        return Bitmap.createBitmap(pixels, 0, bmp.getWidth(), bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
