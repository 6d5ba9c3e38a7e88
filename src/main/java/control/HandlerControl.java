/*
 * Exposes methods that page scripts in the WebView can call to reach the hosting activity. The
 * activity handles camera, image picking, SMS, login, location and printing, and the handler also
 * writes to the local database and the printer image views. Printing works in stages: the page
 * streams the logo URL in pieces through llenar, then calls imprimir. imprimir decodes the logo
 * and QR into the image views, queues the invoice in the database, clears the buffer and asks the
 * activity to print. Most bridge methods swallow exceptions, so the page gets no error back.
 */
package control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dratato.prestan2.Main;

import conexion.Impresion;

import db.DB;

import java.net.URL;

import modelo.PerTipo;

import org.json.JSONObject;

/**
 * The img and imgLogo views must be set through their setters before imprimir is called, because
 * imprimir posts work to both views.
 */
public class HandlerControl {

    String TAG = "JsHandler";

    WebView webView;

    Main activity;

    Base64 base64;

    private JSONObject jsonObject;

    private ImageView img;
    private Impresion impresion;

    private ImageView imgLogo;

    private DB db;
    private PerTipo perTipo;

    private Intent mapIntent;

    private Uri gmmIntentUri;


    public HandlerControl(Main _context, WebView _webView){

        activity = _context;
        webView = _webView;

    }

    @JavascriptInterface
    public String getCoordenadas(){

        // When the activity has no fix yet, the page receives the fixed text "0.0,-0.0" rather
        // than null, so the script can always split on the comma.
        if (activity.getCoordenadas() == null){
            return "0.0,-0.0";

        }else{
            return activity.getCoordenadas().latitude + ","+activity.getCoordenadas().longitude ;
        }
    }

    @JavascriptInterface
    public String getCanalSocket(){
        // The channel name is the activity's Android ID prefixed with "AP", so each device gets
        // its own channel.
        return "AP" + activity.getAndroidID();
    }

    @JavascriptInterface
    public void hacerFoto(){
        try {
            activity.camara();
        }catch (Exception e){

        }

    }

    @JavascriptInterface
    public void selImg(){
        try {
            activity.tomarImagen();
        }catch (Exception e){

        }

    }

    @JavascriptInterface
    public void enviarImg64(String data) {
        // The data is pasted inside single quotes in a script URL, so it is passed straight
        // through to the page function convImg64.
        final String webUrl = "javascript:convImg64('" + data+ "')";

        // WebView.loadUrl must run on the UI thread, while bridge calls arrive on a background
        // thread, so the call is posted to the UI thread, and skipped once the activity is
        // finishing.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    webView.loadUrl(webUrl);
                }

            });
        }

    }

    @JavascriptInterface
    public void imprimir(final String qr, final String factura){

            try {

                // A null buffer means llenar was not called since the last print or limpiar, so
                // the logo flag is cleared and only the QR is shown.
                if (stringLogo != null) {
                    try {

                        try {

                            // Runs before the logo download, and its failure is ignored so the
                            // download is still tried.
                            SSL.ssl();

                        } catch (Exception e) {
                        }


                        URL url = new URL(stringLogo);
                        // The assembled buffer is used as a URL, and the logo is downloaded on the
                        // calling bridge thread, not on the UI thread.
                        bitmapLogo = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        Bitmap.createScaledBitmap(bitmapLogo, 25, 25, false);

                        // Image views may only be touched on the UI thread, so the decoded bitmap
                        // is handed over through post.
                        imgLogo.post(new Runnable() {
                            @Override
                            public void run() {
                                imgLogo.setImageBitmap(bitmapLogo);
                            }
                        });

                        // Set only after the download and decode succeed; if either throws, the
                        // catch logs the error and the flag keeps its previous value.
                        ImagenesAimprimir.setPrintLogo(true);

                    } catch (Exception e) {
                        Log.e("ImagenPrint", "" + e.getMessage());
                    }

                } else {
                    ImagenesAimprimir.setPrintLogo(false);
                }

                // The QR bitmap is built from the qr text inside the posted task, so encoding
                // errors are printed there and do not stop the invoice from being queued.
                img.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            img.setImageBitmap(QR.encodeAsBitmap(qr));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }catch (Exception e){

            }

            try{
                // Each print opens a new DB, inserts the qr and invoice pair into the queue table
                // with its default pending state, and closes it.
                db = new DB(activity);
                db.abrir();
                db.insertarFactura(qr,factura);
                db.cerrar();
            }catch (Exception e){

            }
            // Clearing the buffer here means the next llenar starts a new logo URL instead of
            // appending to this one.
            stringLogo = null;
            activity.imprimirJS();
            activity.iniciarHilo();
    }


    String stringLogo;
    private Bitmap bitmapLogo;


    @JavascriptInterface
    public void llenar(final String logo) {
        if (stringLogo == null){
            stringLogo ="";
        }
        stringLogo += logo;

    }

    @JavascriptInterface
    public void limpiar(){
        stringLogo = null;
    }

    @JavascriptInterface
    public void dispositivos(){
        activity.settingDispositivos();
    }

    @JavascriptInterface
    public void setEmpresa(String empresa){
        Main.setEmpresa(empresa);
    }

    @JavascriptInterface
    public void salir(){
        activity.salir();
    }

    @JavascriptInterface
    public void enviarSMS(String tel, String msj){
        try {
            activity.enviarSMS(tel, msj);
        }catch (Exception e){
            Toast.makeText(activity, "Verifique si el permiso de envio esta activo", Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void loginFirebase(){
        activity.loginFirebase();
    }

    @JavascriptInterface
    public void loutFirebase(){
        activity.logoutFirebase();
    }

    @JavascriptInterface
    public void gpsGoogle(String lat, String lng){
        try {
            // The latitude and longitude strings go into a navigation URI unchecked, with mode d;
            // the intent is sent only if an app in the named maps package can handle it.
            gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lng+"&mode="+"d");
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(Main.getMain().getPackageManager()) != null) {
                Main.getMain().startActivity(mapIntent);
            }
        }catch (Exception e){

        }
    }

    private LocationManager managerGPS;

    @JavascriptInterface
    public void compartir(String asunto, String mensaje){

        try {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, asunto);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mensaje);
            // Wrapping the share intent in a chooser lets the user pick the target app each time.
            activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));

        }catch (Exception e){

        }

    }

    @JavascriptInterface
    public void tomarImagen(String url){
        try {
            activity.tomarImagen(url);
        }catch (Exception e){

        }
    }

    @JavascriptInterface
    public void iuPer(String id, String nombre, String emp, String tipo, String gps){

            try{
                perTipo = new PerTipo();
                // Parsing id, tipo or gps can throw NumberFormatException, which skips the
                // database write and is only logged.
                perTipo.setIdRemote(Integer.parseInt(id));
                perTipo.setNombre(nombre);
                perTipo.setEmp(emp);
                perTipo.setTipo(Integer.parseInt(tipo));
                perTipo.setGps(Integer.parseInt(gps));

                try {
                    db = new DB(activity);
                    db.abrir();
                    db.insertarPerTipo(perTipo);

                } catch (Exception e) {

                } finally {
                    try
                    {
                        // Closing in finally releases the database even when the insert fails; if
                        // DB construction itself failed, the close error is swallowed too.
                        db.cerrar();
                    }catch (Exception e){

                    }
                }

            }catch (Exception e){
                Log.e("IUerr",""+e.getMessage());
            }


            // Runs even when parsing or saving failed above, because it checks the raw gps string;
            // only the exact text "1" asks for GPS and then starts the activity's login.
            if (gps.equals("1")){
                habilitarGPS();

                activity.loginFirebase();

            }

    }

    @JavascriptInterface
    public int estadoDeGPS(){

        // Returns 1 when the GPS provider is on and 0 when it is off, as a number the page can
        // test.
        int estado = 1;
        managerGPS = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (!managerGPS.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            estado = 0;
        }
        return estado;
    }

    @JavascriptInterface
    public void eliminarPer(){

        try{
            db = new DB(activity);
            db.abrir();
            db.eliminarPerTipo();

        }catch (Exception e){

        }finally {
            try
            {
                db.cerrar();
            }catch (Exception ex){

            }
        }

    }

    @JavascriptInterface
    public void habilitarGPS(){
        managerGPS = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // The activity is asked to turn GPS on only when the provider is currently off, so
        // repeated calls do nothing once it is on.
        if (!managerGPS.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            activity.activarGPS();
        }
    }

    @JavascriptInterface
    public void whatsappDirecto(String number, String mensaje){

        mapIntent = new Intent(Intent.ACTION_VIEW);

        try {

            // The number and message are joined into the URL as given, without encoding, and the
            // intent is pinned to one messaging app package; if it cannot be started, the
            // exception is swallowed.
            String url = "https://api.whatsapp.com/send?phone="+number+"&text="+mensaje;
            mapIntent.setPackage("com.whatsapp");
            mapIntent.setData(Uri.parse(url));

            Main.getMain().startActivity(mapIntent);

        }catch (Exception e){

        }

    }

    public void setImg(ImageView img) {
        this.img = img;
    }

    public void setImgLogo(ImageView imgLogo) {
        this.imgLogo = imgLogo;
    }

    public void setImpresion(Impresion impresion) {
        this.impresion = impresion;
    }
}
