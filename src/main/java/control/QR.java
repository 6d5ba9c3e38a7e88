package control;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QR {

    // The QR image fills the height of the QR layout in Main.
    private static final int TAMANO = 125;

    /**
     * A black-on-white QR code of the text. Empty text throws.
     */
    public static Bitmap encodeAsBitmap(String texto) throws WriterException {

        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, TAMANO, TAMANO);
        int ancho = matriz.getWidth();
        int alto = matriz.getHeight();
        int[] pixeles = new int[ancho * alto];

        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                pixeles[y * ancho + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        return bitmap;
    }
}
