package com.dratato.prestan2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Main launched as Android's launcher launches it, under Robolectric. The host's part:
 * Bluetooth on with the printer "Printer" bonded, an ANDROID_ID. Then one step a line from standard
 * input, as the page's script would: name|arg|arg... calls that method of the bridge "JsHandler";
 * tocar|text taps the first view on the screen in front whose text contains text (an open dialog's
 * buttons first). After each step it prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    private BluetoothDevice printer;
    private BluetoothSocket socket;
    private PipedInputStream recibido;
    private ActivityController<Main> main;
    private ActivityController<Dispositivos> dispositivos;
    private Activity frente;
    private Intent ultimoIntent;

    public static void main(String[] args) {
        Result resultado = JUnitCore.runClasses(Arranque.class);
        for (Failure fallo : resultado.getFailures()) {
            System.err.println(fallo.getTrace());
        }
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void sesion() throws Exception {
        printer = Anfitrion.printer();
        nuevoSocket();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        main = Robolectric.buildActivity(Main.class).setup();
        frente = main.get();
        WebView webView = (WebView) frente.findViewById(R.id.webView);
        Object js = shadowOf(webView).getJavascriptInterface("JsHandler");
        System.out.println("Main loaded: " + shadowOf(webView).getLastLoadedUrl());

        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        for (String linea; (linea = entrada.readLine()) != null; ) {
            if (linea.trim().isEmpty()) {
                continue;
            }
            String[] partes = linea.split("\\|", -1);
            Object resultado;
            try {
                resultado = partes[0].equals("tocar") ? tocar(partes[1]) : llamar(js, partes);
            } catch (Exception e) {
                resultado = "error: " + (e.getCause() != null ? e.getCause() : e);
            }
            esperar();
            cambiarPantalla();

            System.out.println("> " + linea);
            System.out.println("  returned: " + resultado);
            System.out.println("  screen:   " + frente.getClass().getSimpleName() + (frente.isFinishing() ? " (finishing)" : "") + " " + textos());
            System.out.println("  webview:  " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("  intent:   " + (ultimoIntent == null ? null : ultimoIntent.toUri(0)));
            System.out.println("  toast:    " + ShadowToast.getTextOfLatestToast());
            System.out.println("  printer:  " + bytes(Anfitrion.leer(recibido)));
            if (!socket.isConnected()) {
                nuevoSocket();
            }
        }
    }

    /** The printer takes a new connection once the last one was closed. */
    private void nuevoSocket() throws Exception {
        ShadowBluetoothDevice.reset();
        recibido = Anfitrion.socket(printer);
        socket = printer.createRfcommSocketToServiceRecord(Anfitrion.SPP);
    }

    private static Object llamar(Object js, String[] partes) throws Exception {
        for (Method metodo : js.getClass().getMethods()) {
            if (metodo.getName().equals(partes[0]) && metodo.isAnnotationPresent(JavascriptInterface.class)
                    && metodo.getParameterTypes().length == partes.length - 1) {
                return metodo.invoke(js, (Object[]) Arrays.copyOfRange(partes, 1, partes.length));
            }
        }
        return "no bridge method " + partes[0] + " with " + (partes.length - 1) + " arguments";
    }

    private String tocar(String texto) {
        List<View> vistas = new ArrayList<>();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            for (int boton : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                vistas(dialogo.getButton(boton), vistas);
            }
        }
        vistas(frente.getWindow().getDecorView(), vistas);
        for (View vista : vistas) {
            if (((TextView) vista).getText().toString().contains(texto)) {
                vista.performClick();
                return "tapped \"" + ((TextView) vista).getText() + "\"";
            }
        }
        return "nothing shows \"" + texto + "\"";
    }

    /** The text views shown under vista. */
    private static void vistas(View vista, List<View> vistas) {
        if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().length() > 0) {
            vistas.add(vista);
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                vistas(((ViewGroup) vista).getChildAt(i), vistas);
            }
        }
    }

    private List<String> textos() {
        List<View> vistas = new ArrayList<>();
        vistas(frente.getWindow().getDecorView(), vistas);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            vistas(dialogo.getWindow().getDecorView(), vistas);
        }
        List<String> textos = new ArrayList<>();
        for (View vista : vistas) {
            textos.add(((TextView) vista).getText().toString());
        }
        return textos;
    }

    /** Runs the main looper until it, the printer's connection and its bytes stay still for half a second. */
    private void esperar() throws Exception {
        long fin = System.currentTimeMillis() + 30000;
        int antes = -1;
        for (int quietos = 0; quietos < 10 && System.currentTimeMillis() < fin; ) {
            boolean ocupado = !shadowOf(Looper.getMainLooper()).isIdle() || socket.isConnected() || recibido.available() != antes;
            antes = recibido.available();
            shadowOf(Looper.getMainLooper()).idle();
            quietos = ocupado ? 0 : quietos + 1;
            Thread.sleep(50);
        }
    }

    /** An activity that was started becomes the screen in front: Dispositivos, or Main again. */
    private void cambiarPantalla() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ultimoIntent = intent;
            String clase = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (clase.equals(Dispositivos.class.getName())) {
                dispositivos = Robolectric.buildActivity(Dispositivos.class, intent).setup();
                frente = dispositivos.get();
                shadowOf(Looper.getMainLooper()).idle();
            } else if (clase.equals(Main.class.getName()) && dispositivos != null) {
                dispositivos.pause().stop().destroy();
                dispositivos = null;
                frente = main.get();
            }
        }
    }

    /** Text as text, other bytes in hex between brackets, a byte repeated n times as XXxn. */
    private static String bytes(byte[] datos) {
        StringBuilder texto = new StringBuilder(datos.length + " bytes ");
        boolean hex = false;
        for (int i = 0; i < datos.length; i++) {
            int c = datos[i] & 0xFF;
            boolean letra = c == '\n' || (c >= 0x20 && c < 0x7F);
            if (letra) {
                texto.append(hex ? "]" : "").append(c == '\n' ? "\\n" : String.valueOf((char) c));
            } else {
                int n = 1;
                while (i + n < datos.length && datos[i + n] == datos[i]) {
                    n++;
                }
                texto.append(hex ? " " : "[").append(String.format("%02X", c)).append(n > 3 ? "x" + n : "");
                i += n > 3 ? n - 1 : 0;
            }
            hex = !letra;
        }
        return texto.append(hex ? "]" : "").toString();
    }
}
