/*
 * Robolectric tests for the Main activity and the JavaScript bridge it registers on its WebView as
 * "JsHandler". Each test calls bridge methods directly, as the page would, and checks the result
 * through Robolectric shadows: the last URL loaded, the next activity started, the latest toast,
 * the last SMS sent, or rows read back through Anfitrion.db. FirebaseAuth is a process-wide
 * singleton whose signed-in user outlives a single test, so every test starts from a signed-out
 * state.
 */
package com.dratato.prestan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import control.Archivos;
import control.HandlerControl;
import control.Parametros;

import db.DB;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import modelo.PerTipo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Rebuilt for every test by abrir, so no activity state carries from one test to the next.
     */
    private Main main;
    private WebView webView;
    /**
     * The bridge object itself; calling it here stands in for a call from the page's script.
     */
    private HandlerControl js;

    @Before
    public void abrir() {
        // Runs before the activity is built because the FirebaseAuth stub keeps its user in one
        // static instance; a user left by an earlier test would break the null checks in
        // sesionDeFirebase and perfilSeGuardaYSeBorra.
        FirebaseAuth.getInstance().signOut();
        main = Robolectric.buildActivity(Main.class).setup().get();
        webView = (WebView) main.findViewById(R.id.webView);
        js = (HandlerControl) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    private static void imagen(File archivo, String formato) throws Exception {
        // Writes an 8x8 image, all black, to the file in the named ImageIO format, for example
        // "jpg" or "png".
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), formato, archivo);
    }

    /** The last URL the WebView loaded hands the page a JPEG in base64. */
    private void assertImagenEnLaPagina() throws Exception {
        // String.valueOf turns a URL that is still null into the text "null", so polling never
        // throws before anything has loaded.
        assertTrue(Anfitrion.esperar(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:convImg64('")));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url.endsWith("')"));
        // The base64 payload sits between the "javascript:convImg64('" prefix and the closing
        // "')", which is two characters long. For "javascript:convImg64('AAA')" the decoder gets
        // "AAA".
        byte[] jpeg = Base64.getDecoder().decode(url.substring("javascript:convImg64('".length(), url.length() - 2));
        // 0xFF 0xD8 is the JPEG start-of-image marker. imagenElegidaLlegaALaPagina passes this
        // check with a PNG source, so the page is always handed a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void abreLaPaginaConElPuente() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // At startup, the page the WebView loads is the login URL from Parametros.
        assertEquals(Parametros.getUrlLogin(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sinConexionNoCargaNadaYAvisa() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected. A second activity must then be built,
        // because the one from abrir had already loaded its page before this point.
        for (int tipo : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, tipo, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Main otra = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(shadowOf((WebView) otra.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("No hay conexion a internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coordenadasDelUltimoFix() throws Exception {
        // This is the string the bridge gives before any location fix has arrived.
        assertEquals("0.0,-0.0", js.getCoordenadas());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.5);
        fix.setLongitude(-69.9);
        // Only a GPS-provider fix is simulated, and the bridge then answers with
        // "latitude,longitude" built from it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Anfitrion.esperar(() -> true);
        assertEquals("18.5,-69.9", js.getCoordenadas());
    }

    @Test
    public void canalSocketConElAndroidId() {
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // The bridge prefixes the ANDROID_ID with "AP": "abc123" becomes "APabc123".
        assertEquals("APabc123", js.getCanalSocket());
    }

    @Test
    public void fotoLlegaALaPagina() throws Exception {
        js.hacerFoto();
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
        File foto = new File(((Uri) pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera is told to write into the directory given by Archivos, not just anywhere.
        assertEquals(new File(new Archivos(main).getPath()).getAbsolutePath(), foto.getParentFile().getAbsolutePath());

        imagen(foto, "jpg");
        // The result carries no data Intent, because the camera writes to the EXTRA_OUTPUT file.
        // The bridge must therefore read the image from the file it chose itself.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        assertImagenEnLaPagina();
    }

    @Test
    public void imagenElegidaLlegaALaPagina() throws Exception {
        js.selImg();
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", pedido.intent.getType());

        File elegida = new File(main.getFilesDir(), "elegida.png");
        imagen(elegida, "png");
        // The picker's result, unlike the camera's, carries the chosen image as the data URI.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegida)));
        assertImagenEnLaPagina();
    }

    @Test
    public void imagenDeUnaUrlLlegaALaPagina() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The path is mapped to PNG bytes; the bridge is handed the returned base plus that path.
        String base = Anfitrion.servidor(Collections.singletonMap("/foto.png", png.toByteArray()));

        js.tomarImagen(base + "/foto.png");
        assertImagenEnLaPagina();
    }

    @Test
    public void empresaQuedaEnMain() throws Exception {
        js.setEmpresa("Prestan SRL");
        java.lang.reflect.Field empresa = Main.class.getDeclaredField("empresa");
        empresa.setAccessible(true);
        // get(null) reads a static field, so the company is kept on the Main class, not on this
        // activity instance.
        assertEquals("Prestan SRL", empresa.get(null));
    }

    @Test
    public void salirTerminaMain() {
        js.salir();
        assertTrue(main.isFinishing());
    }

    @Test
    public void smsSeEnviaYSuFalloAvisa() {
        js.enviarSMS("8095551234", "Cuota vencida");
        assertEquals("8095551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Cuota vencida", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // An empty number makes the send fail, and the bridge reports that with a toast instead of
        // throwing.
        js.enviarSMS("", "Cuota vencida");
        assertEquals("Verifique si el permiso de envio esta activo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sesionDeFirebase() {
        // In the stub, a login is an anonymous sign-in and the logout clears it, so the user goes
        // from non-null to null.
        js.loginFirebase();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        js.loutFirebase();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void navegarSoloConMaps() {
        js.gpsGoogle("18.5", "-69.9");
        // With no activity able to resolve the navigation Intent, nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        Intent navegar = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=18.5,-69.9&mode=d"));
        // The resolve info is registered for the Intent pinned to the Maps package, so the second
        // call finds a handler and starts it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(navegar.setPackage("com.google.android.apps.maps"), maps);
        js.gpsGoogle("18.5", "-69.9");
        Intent iniciado = shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=18.5,-69.9&mode=d", iniciado.getDataString());
        assertEquals("com.google.android.apps.maps", iniciado.getPackage());
    }

    @Test
    public void compartirAbreElSelector() {
        js.compartir("Recibo", "Pago recibido");
        Intent selector = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND Intent under EXTRA_INTENT.
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("text/plain", enviar.getType());
        assertEquals("Recibo", enviar.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Pago recibido", enviar.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void estadoDelGpsYSuAjuste() {
        // With the GPS provider on, estadoDeGPS gives 1 and habilitarGPS starts nothing. With it
        // off, the state is 0 and the location settings screen opens.
        assertEquals(1, js.estadoDeGPS());
        js.habilitarGPS();
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(0, js.estadoDeGPS());
        js.habilitarGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void whatsappDirecto() {
        js.whatsappDirecto("18095551234", "Hola");
        Intent iniciado = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iniciado.getAction());
        assertEquals("com.whatsapp", iniciado.getPackage());
        // The phone number and text go into the query string of the send URL.
        assertEquals("https://api.whatsapp.com/send?phone=18095551234&text=Hola", iniciado.getDataString());
    }

    @Test
    public void perfilSeGuardaYSeBorra() {
        // All arguments are strings: remote id "7", name, company, type "2" and gps "0". They are
        // read back from PerTipo as ints. A gps value of 0 leaves Firebase signed out.
        js.iuPer("7", "Ana", "Prestan", "2", "0");
        PerTipo perTipo = Anfitrion.db(main, DB::getPerTipo);
        assertEquals(7, perTipo.getIdRemote());
        assertEquals("Ana", perTipo.getNombre());
        assertEquals("Prestan", perTipo.getEmp());
        assertEquals(2, perTipo.getTipo());
        assertEquals(0, perTipo.getGps());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        js.eliminarPer();
        assertNull(Anfitrion.db(main, DB::getPerTipo));
    }

    @Test
    public void perfilConGpsPideGpsYEntraAFirebaseTambienAlVolver() {
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With gps "1" and the provider off, saving the profile both opens the location settings
        // and signs in.
        js.iuPer("7", "Ana", "Prestan", "2", "1");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);

        FirebaseAuth.getInstance().signOut();
        // A fresh Main, set up after signing out, signs in again. This test ties that to the
        // profile saved with gps 1.
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
    }
}
