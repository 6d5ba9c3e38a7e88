package impresora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Turns an image file into the ESC/POS bytes that print it.
 */
public class Impresora {

    /**
     * One GS v 0 raster command: 1D 76 30 00, the bytes of a row (xL xH), the rows (yL yH), then
     * the rows, the leftmost dot in the high bit. A pixel is a dot when it is dark (luminance under
     * half) and not transparent. The image is not scaled. A missing file or one that is no image
     * throws.
     */
    public byte[] printImage(String path) throws IOException {

        FileInputStream entrada = new FileInputStream(path);
        Bitmap bitmap = BitmapFactory.decodeStream(entrada);
        entrada.close();
        int ancho = bitmap.getWidth();
        int alto = bitmap.getHeight();
        int bytesFila = (ancho + 7) / 8;

        byte[] datos = new byte[8 + bytesFila * alto];
        datos[0] = 0x1D;
        datos[1] = 0x76;
        datos[2] = 0x30;
        datos[3] = 0x00;
        datos[4] = (byte) (bytesFila % 256);
        datos[5] = (byte) (bytesFila / 256);
        datos[6] = (byte) (alto % 256);
        datos[7] = (byte) (alto / 256);

        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {

                int pixel = bitmap.getPixel(x, y);
                int luminancia = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;

                if (Color.alpha(pixel) >= 128 && luminancia < 128) {
                    datos[8 + y * bytesFila + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return datos;
    }
}
