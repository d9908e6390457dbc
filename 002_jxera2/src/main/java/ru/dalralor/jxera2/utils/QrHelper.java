/*
 * Renders text as a 512×512 QR code image with ZXing's QRCodeWriter and MatrixToImageWriter,
 * throwing WriterException when ZXing cannot encode the text.
 */
package ru.dalralor.jxera2.utils;

import java.awt.image.BufferedImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrHelper {
    private static final int SIZE = 512;

    public static BufferedImage createQRImage(String text) throws WriterException {
        return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE));
    }
}
