/*
 * Background task that fetches a JSON list of invoices from url and prints each one over the given
 * Bluetooth connection as a logo image, a QR image, and then the invoice text. obtenerJson reads
 * the response body and Factura parses it. For each invoice, downloadFile saves the images under
 * ubicacion, Impresora.printImage turns each file into printer bytes, and eliminarImagen removes
 * the files afterwards. The connection is closed when the loop ends or when fetching or parsing
 * throws, and the task cancels itself before returning. setUbicacion must be called before execute
 * to change the base directory.
 */
package conexion;

import android.os.AsyncTask;
import android.util.Log;

import impresora.Impresora;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import json.Factura;

import org.json.JSONObject;

public class Servidor extends AsyncTask<Void, Void, Void>{

    private String url;

    /**
     * Base directory for downloaded images; it is a relative path unless setUbicacion replaces it.
     */
    private String ubicacion = "bancadom";

    private Impresora impresora;
    private HttpURLConnection con;
    private URL obj;
    private int responseCode;
    private BufferedReader in;
    private StringBuffer response;
    private String inputLine;
    private OutputStream os;
    private String respuestaServidor;
    private Bluetooth bluetooth;
    private Factura facturas;

    public Servidor(String url, Bluetooth bluetooth) {

        this.url = url;
        this.bluetooth = bluetooth;

    }

    @Override
    protected Void doInBackground(Void... params) {

        impresora = new Impresora();

        try {

            // obtenerJson returns the stored response, which stays null on a first call whose
            // response is not 200 OK or fails.
            facturas = new Factura(obtenerJson(url));

            // The logo is downloaded only for the first invoice, reused for the rest, and deleted
            // after the last.
            for (int i = 0; i < facturas.getCantidad(); i++) {

                try {

                    // An exception for one invoice is caught by the outer catch of this iteration,
                    // so only that invoice is skipped.
                    JSONObject factura = facturas.getFacturas().getJSONObject(i);

                    try {

                        /**
                         * Descarga de imagenes
                         */
                        if (i == 0)
                            downloadFile(factura.getString("logo"), new File(ubicacion + "/logo", "logo.png"), "logo");

                        // Each invoice prints the logo file saved on the first pass.
                        bluetooth.enviarData(impresora.printImage(ubicacion + "/logo/logo.png"));

                        if (i == facturas.getCantidad() - 1)
                            eliminarImagen("logo/logo.png");

                        // The QR is downloaded for each invoice and deleted right after printing,
                        // so every invoice prints its own.
                        downloadFile(factura.getString("qr"), new File(ubicacion + "/firma", "qr.png"), "firma");

                        bluetooth.enviarData(impresora.printImage(ubicacion + "/firma/qr.png"));
                        eliminarImagen("firma/qr.png");


                        /**
                         * Imprimir datos tipo text
                         */
                        bluetooth.enviarData(factura.getString("factura").getBytes());

                    } catch (Exception e) {

                        // Any failure here skips the rest of this invoice's steps, such as the
                        // text after a failed image.
                        Log.e("Jso",""+e.getMessage());
                    }

                    System.gc();//Liberado de memoria

                } catch (Exception e) {

                }
            }

            // If fetching or parsing the list throws, the catch below closes it instead.
            bluetooth.cerrar();

        } catch (Exception e) {

            bluetooth.cerrar();
        }

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this returns.
        cancel(true);
        return null;
    }

    private void downloadFile(String url, File outputFile, String carpeta) {

        DataInputStream stream = null;
        DataOutputStream fos = null;
        try {

            // mkdir creates only the last level, so the directory above it must already exist.
            File directorio = new File(ubicacion + "/" + carpeta);

            if (!directorio.exists())
                directorio.mkdir();

            if (directorio.list() != null) {

                for (String temp : directorio.list()) {

                    File f = new File(ubicacion + "/" + carpeta + "/" + temp);
                    // deleteOnExit only marks the existing files for removal when the process
                    // exits; the target file is overwritten below in any case.
                    f.deleteOnExit();
                }
            }

            URL u = new URL(url);
            URLConnection conn = u.openConnection();

            stream = new DataInputStream(conn.getInputStream());
            fos = new DataOutputStream(new FileOutputStream(outputFile));

            // Copies the response body to the file in chunks of 8192 bytes.
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, leidos);
            }
            stream.close();

            fos.flush();
            fos.close();

        } catch (Exception e) {

            Log.e("ImagenError", "" + e.getMessage());

            // A failed download leaves no file, so an old or partial image is not printed.
            try { stream.close(); fos.close(); } catch (Exception ex) { }
            outputFile.delete();
        }
    }

    private void eliminarImagen(String imagen){

        // The path is relative to ubicacion; for example, "firma/qr.png" becomes ubicacion +
        // "/firma/qr.png".
        File existe = new File(ubicacion+"/"+imagen);

        if(existe.exists())
            existe.delete();
    }

    private String obtenerJson(String url){

        try{

            obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");

            responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK){

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    // readLine strips line endings, so the lines are joined with no separators,
                    // which is harmless for JSON.
                    response.append(inputLine);
                }
                in.close();

                respuestaServidor = response.toString();

            }

        }catch (Exception e){ }
        finally {
            try { in.close(); } catch (Exception e) { }
            // Disconnects even when the status was not 200 OK or an exception was swallowed.
            if (con != null)
                con.disconnect();
        }

        return respuestaServidor;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }
}
