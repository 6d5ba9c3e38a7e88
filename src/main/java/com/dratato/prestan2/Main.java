package com.dratato.prestan2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import conexion.Bluetooth;
import conexion.Conexion;
import conexion.Impresion;
import conexion.Servidor;

import control.Archivos;
import control.HandlerControl;
import control.ImagenesAimprimir;
import control.Parametros;
import control.SSL;

import db.DB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

import modelo.PerTipo;

/**
 * Shows the web app in a WebView. The page reaches the phone through the HandlerControl registered
 * as "JsHandler"; the page's downloads are invoice lists to print.
 */
public class Main extends Activity implements LocationListener {

    private static final int FOTO = 1;
    private static final int GALERIA = 2;

    private static Main main;
    private static String directorioAbsoluto;
    private static String empresa;

    private WebView webView;
    private HandlerControl handlerControl;

    private LinearLayout lyoutLogo;
    private LinearLayout lyoutQR;
    private ImageView imgLogo;
    private ImageView imgQR;

    private LocationManager locationManager;
    private LatLng coordenadas;

    private File foto;
    private Impresion impresion;
    private Thread hilo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main = this;
        directorioAbsoluto = getFilesDir().getAbsolutePath();

        lyoutLogo = (LinearLayout) findViewById(R.id.lyoutLogo);
        lyoutQR = (LinearLayout) findViewById(R.id.lyoutQR);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgQR = (ImageView) findViewById(R.id.imgQR);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        handlerControl = new HandlerControl(this, webView);
        handlerControl.setImg(imgQR);
        handlerControl.setImgLogo(imgLogo);
        webView.addJavascriptInterface(handlerControl, "JsHandler");

        // The page's download of an invoice list prints it. Connecting to the printer blocks, so
        // it is done off the UI thread.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Bluetooth bluetooth = abrirPrinter();
                        if (bluetooth != null) {
                            Servidor servidor = new Servidor(url, bluetooth);
                            servidor.setUbicacion(getDirectorioAbsoluto());
                            servidor.execute();
                        }
                    }
                }).start();
            }
        });

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }catch (Exception e){
            Log.e("GPS", ""+e.getMessage());
        }

        // A saved profile that uses GPS signs in again.
        try {
            DB db = new DB(this);
            db.abrir();
            PerTipo perTipo = db.getPerTipo();
            db.cerrar();

            if (perTipo != null && perTipo.getGps() == 1) {
                loginFirebase();
            }
        }catch (Exception e){
            Log.e("Perfil", ""+e.getMessage());
        }

        if (new Conexion(this).conectado()) {
            webView.loadUrl(Parametros.getUrlLogin());
        } else {
            Toast.makeText(this, "No hay conexion a internet.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        coordenadas = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public static Main getMain() {
        return main;
    }

    public static String getDirectorioAbsoluto() {
        return directorioAbsoluto;
    }

    public static void setEmpresa(String empresa) {
        Main.empresa = empresa;
    }

    public LatLng getCoordenadas() {
        return coordenadas;
    }

    public String getAndroidID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void camara() {
        foto = new Archivos(this).getFile("foto.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(foto));
        startActivityForResult(intent, FOTO);
    }

    public void tomarImagen() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALERIA);
    }

    public void tomarImagen(final String url) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SSL.ssl();
                    enviarImagen(BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream()));
                }catch (Exception e){
                    Log.e("Imagen", ""+e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        try {
            if (requestCode == FOTO) {
                enviarImagen(BitmapFactory.decodeFile(foto.getAbsolutePath()));
            } else if (requestCode == GALERIA) {
                enviarImagen(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData())));
            }
        }catch (Exception e){
            Log.e("Imagen", ""+e.getMessage());
        }
    }

    /**
     * The image reaches the page as JPEG base64 on one line.
     */
    private void enviarImagen(Bitmap bitmap) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, salida);
        handlerControl.enviarImg64(Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP));
    }

    public void settingDispositivos() {
        startActivity(new Intent(this, Dispositivos.class));
    }

    public void salir() {
        finish();
    }

    public void activarGPS() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void enviarSMS(String tel, String msj) {
        SmsManager.getDefault().sendTextMessage(tel, null, msj, null, null);
    }

    public void loginFirebase() {
        FirebaseAuth.getInstance().signInAnonymously();
    }

    public void logoutFirebase() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Opens the printer stored in DB. When it can't be opened, a Toast asks to choose it and the
     * result is null.
     */
    private Bluetooth abrirPrinter() {

        Bluetooth bluetooth = new Bluetooth(this);
        try {
            DB db = new DB(this);
            db.abrir();
            bluetooth.seleccionarDispositivo(db.getDispositivo());
            db.cerrar();
        }catch (Exception e){
            Log.e("Printer", ""+e.getMessage());
        }

        if (bluetooth.abrir()) {
            return bluetooth;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(Main.this, "Seleccione el printer en Dispositivos.", Toast.LENGTH_LONG).show();
            }
        });
        return null;
    }

    /**
     * Prints the pending invoice of the queue on the stored printer and empties the queue. The
     * print starts on the UI thread after the images that HandlerControl posted there.
     */
    public void imprimirJS() {

        impresion = null;
        String[] cola = null;
        try {
            DB db = new DB(this);
            db.abrir();
            cola = db.getColas();
            db.eliminarColas();
            db.cerrar();
        }catch (Exception e){
            Log.e("Cola", ""+e.getMessage());
        }

        Bluetooth bluetooth = abrirPrinter();
        if (bluetooth == null) {
            return;
        }

        final Impresion tarea = new Impresion(bluetooth);
        tarea.setMain(this);
        tarea.setFactura(cola[1]);
        tarea.setLyoutLogo(lyoutLogo);
        tarea.setLyoutQR(lyoutQR);
        if (!cola[0].isEmpty()) {
            ImagenesAimprimir.setPrintQR(true);
        }
        impresion = tarea;

        lyoutQR.post(new Runnable() {

            @Override
            public void run() {
                tarea.execute();
            }
        });
    }

    /**
     * Waits in the background for the print to end, then closes it.
     */
    public void iniciarHilo() {

        final Impresion tarea = impresion;
        hilo = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    tarea.get();
                    tarea.cerrar();
                }catch (Exception e){
                    Log.e("Hilo", ""+e.getMessage());
                }
            }
        });
        hilo.start();
    }

    public void terminarHilo() {
        if (hilo != null) {
            hilo.interrupt();
            hilo = null;
        }
    }

    /**
     * Drops the captured images, so that the next print captures them again.
     */
    public void limpiarCache() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                lyoutLogo.destroyDrawingCache();
                lyoutQR.destroyDrawingCache();
            }
        });
    }
}
