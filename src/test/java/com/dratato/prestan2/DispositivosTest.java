package com.dratato.prestan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.HandlerControl;

import db.DB;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DispositivosTest {

    private Dispositivos abrir() {
        Dispositivos dispositivos = Robolectric.buildActivity(Dispositivos.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dispositivos;
    }

    private static List<TextView> filas(Dispositivos dispositivos) {
        LinearLayout lista = (LinearLayout) dispositivos.findViewById(R.id.layoutDispositivo);
        List<TextView> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView fila = (TextView) lista.getChildAt(i);
            if (fila.getText().length() > 0) {
                filas.add(fila);
            }
        }
        return filas;
    }

    /** Taps the row that starts with nombre and answers the dialog; gives the stored address. */
    private String elegir(String nombre, int boton) {
        Dispositivos dispositivos = abrir();
        for (TextView fila : filas(dispositivos)) {
            if (fila.getText().toString().startsWith(nombre)) {
                fila.performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (boton == AlertDialog.BUTTON_POSITIVE) {
            assertEquals(Main.class.getName(), shadowOf(dispositivos).getNextStartedActivity().getComponent().getClassName());
            assertTrue(dispositivos.isFinishing());
        }
        return Anfitrion.db(dispositivos, DB::getDispositivo);
    }

    @Test
    public void listaLosPrintersSerieYGuardaElElegido() {
        UUID audio = UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");
        BluetoothDevice doble = Anfitrion.dispositivo("AA:BB:CC:DD:EE:03", "Doble", null);
        shadowOf(doble).setUuids(new ParcelUuid[]{new ParcelUuid(audio), new ParcelUuid(Anfitrion.SPP)});
        BluetoothDevice vacio = Anfitrion.dispositivo("AA:BB:CC:DD:EE:04", "Vacio", null);
        shadowOf(vacio).setUuids(new ParcelUuid[0]);
        Anfitrion.emparejar(Anfitrion.dispositivo(Anfitrion.DIRECCION, "Printer", Anfitrion.SPP),
                Anfitrion.dispositivo("AA:BB:CC:DD:EE:01", "Audifonos", audio),
                Anfitrion.dispositivo("AA:BB:CC:DD:EE:02", "Viejo", null), doble, vacio);

        List<String> textos = new ArrayList<>();
        for (TextView fila : filas(abrir())) {
            textos.add(fila.getText().toString());
        }
        textos.sort(null);
        assertEquals("[Doble AA:BB:CC:DD:EE:03, Printer 00:11:22:33:44:55, Vacio AA:BB:CC:DD:EE:04, Viejo AA:BB:CC:DD:EE:02]", textos.toString());

        assertEquals("AA:BB:CC:DD:EE:02", elegir("Viejo", AlertDialog.BUTTON_POSITIVE));
        assertEquals(Anfitrion.DIRECCION, elegir("Printer", AlertDialog.BUTTON_POSITIVE));
        assertEquals(Anfitrion.DIRECCION, elegir("Viejo", AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void avisaSinBluetoothYSinPrinters() {
        Dispositivos dispositivos = abrir();
        assertEquals("Turn on the bluetooth.", filas(dispositivos).get(0).getText().toString());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(dispositivos).getNextStartedActivityForResult().intent.getAction());

        Anfitrion.emparejar();
        dispositivos.findViewById(R.id.btnRefresh).performClick();
        assertEquals("El printer tiene que estar sincronizado.", filas(dispositivos).get(0).getText().toString());
    }

    @Test
    public void elPuenteAbreLaListaYCerrarYElMenuVuelven() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        HandlerControl js = (HandlerControl) shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getJavascriptInterface("JsHandler");
        js.dispositivos();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Dispositivos.class.getName(), intent.getComponent().getClassName());

        Dispositivos dispositivos = Robolectric.buildActivity(Dispositivos.class, intent).setup().get();
        dispositivos.findViewById(R.id.btnCerrar).performClick();
        assertEquals(Main.class.getName(), shadowOf(dispositivos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dispositivos.isFinishing());

        dispositivos = abrir();
        assertTrue(shadowOf(dispositivos).clickMenuItem(R.id.action_settings));
        assertEquals(Main.class.getName(), shadowOf(dispositivos).getNextStartedActivity().getComponent().getClassName());
    }
}
