package com.dratato.prestan2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.webkit.WebView;

import control.HandlerControl;

import db.DB;
import db.Dispositivo;

import impresora.Impresora;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    private static final String RASTER = "\u001d\u0076\u0030\u0000";

    private BluetoothSocket socket;
    private PipedInputStream recibido;
    private Main main;
    private WebView webView;
    private final Map<String, byte[]> rutas = new HashMap<>();
    private String base;

    @Before
    public void preparar() throws Exception {
        BluetoothDevice printer = Anfitrion.printer();
        recibido = Anfitrion.socket(printer);
        socket = printer.createRfcommSocketToServiceRecord(Anfitrion.SPP);
        main = Robolectric.buildActivity(Main.class).setup().get();
        webView = (WebView) main.findViewById(R.id.webView);
        base = Anfitrion.servidor(rutas);
        rutas.put("/logo.png", png(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)));
    }

    private void guardarPrinter() {
        Anfitrion.db(main, db -> db.insertar(new Dispositivo("Printer", Anfitrion.DIRECCION)));
    }

    /**
     * Waits for the printer's connection to close after a print and gives what it received, as
     * ISO-8859-1 text.
     */
    private String impreso() throws Exception {
        assertTrue(Anfitrion.esperar(() -> !socket.isConnected() && recibidos() > 0));
        return new String(Anfitrion.leer(recibido), StandardCharsets.ISO_8859_1);
    }

    private int recibidos() {
        try {
            return recibido.available();
        } catch (IOException e) {
            return 0;
        }
    }

    private static byte[] png(BufferedImage imagen) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", salida);
        return salida.toByteArray();
    }

    private static int contar(String texto, String parte) {
        int n = 0;
        for (int i = texto.indexOf(parte); i >= 0; i = texto.indexOf(parte, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void imprimeLaFacturaDelPuente() throws Exception {
        guardarPrinter();
        HandlerControl js = (HandlerControl) shadowOf(webView).getJavascriptInterface("JsHandler");
        String logo = base + "/logo.png";

        js.limpiar();
        js.llenar(logo.substring(0, 12));
        js.llenar(logo.substring(12));
        js.imprimir("QR1", "Total 10.00");
        assertTrue(socket.isConnected());
        String bytes = impreso();

        int texto = bytes.indexOf("Total 10.00\n");
        assertEquals(0, bytes.indexOf(RASTER));
        assertTrue(texto > 0);
        assertTrue(bytes.indexOf(RASTER, texto) > texto);
        assertTrue(bytes.endsWith("\n\n"));
        assertNull(Anfitrion.db(main, DB::getColas));
    }

    @Test
    public void sinPrinterGuardadoNoEnviaNada() throws Exception {
        HandlerControl js = (HandlerControl) shadowOf(webView).getJavascriptInterface("JsHandler");
        js.imprimir("QR1", "Total 10.00");
        Anfitrion.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, recibido.available());
        assertEquals("Seleccione el printer en Dispositivos.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imprimeLaListaDelServidorYSaltaLaFacturaSinQR() throws Exception {
        guardarPrinter();
        String logo = base + "/logo.png";
        rutas.put("/lista", ("[{\"logo\":\"" + logo + "\",\"qr\":\"" + logo + "\",\"factura\":\"Factura 1\\n\"},"
                + "{\"logo\":\"" + logo + "\",\"qr\":\"" + base + "/falta.png\",\"factura\":\"Factura 2\\n\"},"
                + "{\"logo\":\"" + logo + "\",\"qr\":\"" + logo + "\",\"factura\":\"Factura 3\\n\"}]").getBytes());

        shadowOf(webView).getDownloadListener().onDownloadStart(base + "/lista", "", "", "application/json", 0);
        String bytes = impreso();

        assertEquals(5, contar(bytes, RASTER));
        assertTrue(bytes.indexOf("Factura 1") > bytes.indexOf(RASTER, bytes.indexOf(RASTER) + 1));
        assertFalse(bytes.contains("Factura 2"));
        assertTrue(bytes.endsWith("Factura 3\n"));
    }

    @Test
    public void impresoraDaElRasterExacto() throws Exception {
        BufferedImage imagen = new BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB);
        imagen.setRGB(0, 0, 0xFF000000);
        imagen.setRGB(1, 0, 0xFFFFFFFF);
        imagen.setRGB(9, 0, 0xFF202020);
        imagen.setRGB(2, 1, 0xFF404040);
        imagen.setRGB(3, 1, 0xFFC0C0C0);
        imagen.setRGB(4, 1, 0x00000000);
        File archivo = new File(main.getFilesDir(), "prueba.png");
        Files.write(archivo.toPath(), png(imagen));

        byte[] esperado = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x20, 0x00};
        assertArrayEquals(esperado, new Impresora().printImage(archivo.getPath()));
    }
}
