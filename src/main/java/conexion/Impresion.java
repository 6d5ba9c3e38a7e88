/*
 * Background task that prints one receipt through the given Bluetooth object without opening it:
 * an optional logo image, the invoice text, an optional QR image, then blank lines. Callers hand
 * over the layouts, the invoice text and Main through setters before execute. The image flags are
 * read from the static ImagenesAimprimir and reset to false at the end. Each image is captured
 * from a layout's drawing cache, scaled, saved as PNG under the Main.getDirectorioAbsoluto path
 * plus "/imgs/", and turned into printer bytes by Impresora.printImage. cerrar closes the
 * connection and asks Main to clean up.
 */
package conexion;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dratato.prestan2.Main;

import control.ImagenesAimprimir;

import impresora.Impresora;

import java.io.File;
import java.io.FileOutputStream;

public class Impresion extends AsyncTask<Void, Void, Void> {

    private Impresora impresora;
    /**
     * Static, so it is shared by all instances, and each constructor call replaces it.
     */
    private static Bluetooth bluetooth;
    private ImageView imgLogo;
    private ImageView imgQR;
    private LinearLayout lyoutLogo;
    private LinearLayout lyoutQR;
    public Bitmap bm = null;
    /**
     * Read once, when the object is built.
     */
    private String ubicacion = Main.getDirectorioAbsoluto();
    private String factura;
    private boolean printQR;
    private boolean printLogo;

    private Main main;

    public Impresion(Bluetooth bluetooth) {

        this.bluetooth = bluetooth;
    }

    @Override
    protected Void doInBackground(Void... params) {

        impresora = new Impresora();

        // Below API level 21 both images are switched off, so only the text and line feeds are
        // sent.
        if (Build.VERSION.SDK_INT < 21){

            ImagenesAimprimir.setPrintQR(false);
            ImagenesAimprimir.setPrintLogo(false);
        }

        if (ImagenesAimprimir.isPrintLogo()){

            //Logo
            try {

                // A failure anywhere in this block skips only the logo; the invoice text is still
                // sent.
                lyoutLogo.setDrawingCacheEnabled(true);
                lyoutLogo.buildDrawingCache();
                bm = lyoutLogo.getDrawingCache();
                // Stretched to exactly 380x100 regardless of aspect ratio. For example, a 760x150
                // capture scales by 0.5 horizontally and about 0.67 vertically.
                bm = getResizedBitmap(bm, 380, 100);
                guardar(bm, "imgLogo");

                // Reads back the file that guardar just wrote, at the same path.
                bluetooth.enviarData(impresora.printImage(ubicacion+"/imgs/"+"imgLogo.png"));

            }catch (Exception e){

            }
        }

        //Factura
        try{ bluetooth.enviarData((factura+"\n").getBytes());
        }catch (Exception e){}

        //Salto de linea
        try{ bluetooth.enviarData( "\n".getBytes());
        }catch (Exception e){}


        if (ImagenesAimprimir.isPrintQR()){

            //Get QR
            try {

                lyoutQR.setDrawingCacheEnabled(true);
                lyoutQR.buildDrawingCache();
                bm = lyoutQR.getDrawingCache();
                // The QR is stretched to 380x125 the same way as the logo.
                bm = getResizedBitmap(bm, 380, 125);
                guardar(bm, "imgQR");
                bluetooth.enviarData(impresora.printImage(ubicacion+"/imgs/"+"imgQR.png"));

            }catch (Exception e){

            }
        }

        //intentos de saltos de lineas impresa
        try{ bluetooth.enviarData("\n\n".getBytes());
        }catch (Exception e){}

        // The flags are reset, so the next print includes images only if they are set again.
        ImagenesAimprimir.setPrintLogo(false);
        ImagenesAimprimir.setPrintQR(false);
        System.gc();

        // Older API levels get three more line feeds after the blank lines above.
        if(Build.VERSION.SDK_INT < 21){

            try {

                bluetooth.enviarData( "\n\n\n".getBytes());

            }catch (Exception e){

            }
        }
        return null;
    }

    public void cerrar(){

        // Each step has its own try, so a failure, such as main never being set, does not stop the
        // later steps.
        try {
            bluetooth.cerrar();
        }catch (Exception e){}

        try {
            main.terminarHilo();
        }catch (Exception e){}

        try{
            // The whole app cache directory is deleted recursively.
            File dir = main.getCacheDir();
            deleteDir(dir);

        }catch (Exception e){}

        try {
            main.limpiarCache();
        }catch (Exception e){}
    }

    /**
     * Deletes children depth-first and returns whether dir itself was deleted. This is false for a
     * null or missing path, and a directory that still holds files cannot be deleted.
     */
    public boolean deleteDir(File dir) {

        boolean borrado = false;

        try {

            if (dir!= null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        borrado = false;
                    }
                }
                borrado = dir.delete();

            } else if(dir!= null && dir.isFile()) {
                borrado = dir.delete();

            }else {
                borrado = false;
            }
        }catch (Exception e){ }

        return borrado;
    }

    /**
     * Scale factors are target over source size. For example, 190x50 to 380x100 gives 2.0 on each
     * axis. The false filter flag makes createBitmap use no bilinear filtering.
     */
    public Bitmap getResizedBitmap(Bitmap original, int newWidth, int newHeight) {

        int width = original.getWidth();
        int height = original.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    private void guardar(Bitmap bm, String nombre){

        try {

            // Creates any missing parent directories, and then overwrites nombre.png.
            File directorio = new File(ubicacion+"/imgs/");

            if (!directorio.exists()){
                directorio.mkdirs();
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(ubicacion+"/imgs/"+nombre+".png");

                // PNG is a lossless format, the compression factor is ignored
                bm.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                Log.e("ErrorPrint",""+e.getMessage());

            } finally {
                try{
                    if (out != null) {
                        out.close();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

        }catch (Exception e){

            Log.e("ImagenError", ""+e.getMessage());

        }
    }

    public void setImgLogo(ImageView imgLogo) {
        this.imgLogo = imgLogo;
    }

    public void setImgQR(ImageView imgQR) {
        this.imgQR = imgQR;
    }

    public void setFactura(String factura) {
        this.factura = factura;
    }

    public void setLyoutLogo(LinearLayout lyoutLogo) {
        this.lyoutLogo = lyoutLogo;
    }

    public void setLyoutQR(LinearLayout lyoutQR) {
        this.lyoutQR = lyoutQR;
    }

    public void setPrintLogo(boolean printLogo) {
        this.printLogo = printLogo;
    }

    public void setPrintQR(boolean printQR) {
        this.printQR = printQR;
    }

    /**
     * Used only by cerrar.
     */
    public void setMain(Main main) {
        this.main = main;
    }
}
