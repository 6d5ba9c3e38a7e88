/*
 * Lists the paired Bluetooth devices as tappable rows and, once a tap is confirmed in a dialog,
 * stores the chosen device through DB and returns to Main. desplegar rebuilds the list from
 * scratch on create and on every refresh, filling txtView and dispositivos in the same order so
 * that onClick can map a tapped row back to its device by position. The close button and the
 * action_settings menu item both go through volver, which brings Main forward and finishes this
 * activity.
 */
package com.dratato.prestan2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import conexion.Bluetooth;

import db.DB;
import db.Dispositivo;

import java.util.ArrayList;

public class Dispositivos extends Activity implements View.OnClickListener {

    private Intent main;
    private Bluetooth bluetooth;
    private ArrayList<Dispositivo> dispositivos;

    /**
     * Number of device rows built by the last desplegar that found Bluetooth available; onClick
     * scans txtView only up to this count, so when it is 0 a tapped message row does nothing.
     */
    private int total;

    private LinearLayout layoutDispositivos;
    private LinearLayout layoutConfig;

    private ScrollView scroll;

    /**
     * One row per device, index-aligned with dispositivos, or a single message row when no device
     * is listed.
     */
    private TextView[] txtView;
    /**
     * Empty rows with small text that act as spacing between device rows.
     */
    private TextView[] txtEspacio;

    private TextView txtTitulo;

    private Button btnRefresh;
    private Button btnCerrar;

    /**
     * Position of the tapped row, saved in onClick and read later by the dialog's accept handler
     * to pick the device to store.
     */
    private int index = 0;

    private AlertDialog.Builder alerta;
    private AlertDialog dialogo;
    private DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispositivos);

        // Locked to portrait so that a rotation does not recreate the activity and rebuild the
        // list.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        scroll = (ScrollView) findViewById(R.id.scrollView);

        desplegar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dispositivos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The action_settings item returns to Main instead of opening a settings screen.
            volver();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void desplegar(){

        layoutDispositivos = (LinearLayout) findViewById(R.id.layoutDispositivo);
        layoutConfig = (LinearLayout) findViewById(R.id.layoutConfig);
        // Clears the rows from any earlier call, so that a refresh replaces the list instead of
        // appending to it.
        layoutDispositivos.removeAllViews();

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        btnCerrar = (Button) findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(this);

        if(layoutDispositivos.getChildCount() > 0)
            layoutDispositivos.removeAllViews();
        
        // A new Bluetooth object is made on every call. isDisponible may start the system enable
        // request but reports the adapter state at the moment of the call, so the list only
        // appears after a refresh or a new onCreate.
        bluetooth = new Bluetooth(this);

        if (bluetooth.isDisponible()){

            dispositivos = bluetooth.buscarDispositivo();
            total = dispositivos.size();
            if (total > 0){

                txtView = new TextView[total];
                txtEspacio = new TextView[total];

                for (int i = 0; i < total; i++) {

                    txtView[i] = new TextView(this);
                    txtView[i].setBackgroundResource(R.drawable.style_color_onck_list);
                    // Row text is the name, a space, then the address.
                    txtView[i].setText(dispositivos.get(i).getNombre()+" "+dispositivos.get(i).getDireccion());
                    txtView[i].setTextSize(17);
                    txtView[i].setTextColor(Color.BLACK);
                    // Rows get no id, so their clicks fall through to the last branch of onClick.
                    txtView[i].setOnClickListener(this);
                    layoutDispositivos.addView(txtView[i]);

                    txtEspacio[i] = new TextView(this);
                    txtEspacio[i].setTextSize(10);
                    layoutDispositivos.addView(txtEspacio[i]);

                }

            }else {

                txtView = new TextView[1];
                txtView[0] = new TextView(this);
                txtView[0].setText("El printer tiene que estar sincronizado.");
                layoutDispositivos.addView(txtView[0]);
            }

        }else{

            txtView = new TextView[1];
            txtView[0] = new TextView(this);
            txtView[0].setText("Turn on the bluetooth.");
            layoutDispositivos.addView(txtView[0]);
        }

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btnRefresh){

            desplegar();

        }else if (view.getId() == R.id.btnCerrar){

            volver();

        }else {
            
            // The tapped view is matched to a device row by comparing top offsets, and the
            // matching position is kept in index for the accept handler.
            for (int i = 0; i < total; i++) {

                if (txtView[i].getTop() == view.getTop()) {

                    index = i;
                    alerta = new AlertDialog.Builder(this);

                    alerta.setTitle("Selected Printer");
                    alerta.setMessage(txtView[i].getText());

                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Exceptions from DB are only logged, and DB is closed. The dialog is
                            // still dismissed, and the activity stays open because volver is not
                            // reached.
                            try {
                                //Guardar dispositivo
                                db = new DB (getApplication());
                                db.abrir();
                                // index points into the list from the latest desplegar, the same
                                // one the dialog text came from.
                                db.insertar(dispositivos.get(index));
                                db.close();
                                // Reached only after the insert and close both succeed.
                                volver();

                            }catch (Exception e){ Log.e("Error ",""+e.getMessage()); db.close(); }

                            dialogo.dismiss();
                        }
                    });

                    alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogo.dismiss();
                        }
                    });

                    // Kept in a field so that both button handlers can dismiss it; it is assigned
                    // before show, so it is set by the time a button can be pressed.
                    dialogo = alerta.create();
                    dialogo.show();
                }
            }
        }
    }

    public void volver(){

        // With CLEAR_TOP and SINGLE_TOP an existing Main in the task is reused and the activities
        // above it are removed, instead of a second Main being created.
        main = new Intent(this, Main.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();  //Eliminar esta actividad del stack
    }

}
