/*
 * Wraps the default Bluetooth adapter to list bonded devices, pick one by address, open an RFCOMM
 * socket to it and write bytes to it. The expected order is seleccionarDispositivo, then abrir,
 * then enviarData any number of times, then cerrar: abrir reads the device chosen earlier,
 * enviarData writes to the stream that abrir stored, and cerrar clears both. Exceptions inside
 * buscarDispositivo, seleccionarDispositivo, abrir, enviarData and cerrar are caught and logged,
 * so callers learn of a failed connection only from the boolean that abrir returns.
 */
package conexion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import db.DB;
import db.Dispositivo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class Bluetooth  {

    private BluetoothAdapter mBluetoothAdapter;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;
    private Intent enableBluetooth;
    private Activity main;

    private ArrayList<Dispositivo> dispositivos;

    /**
     * Set through setTempUUID. When it is non-null, abrir first looks for a device UUID beginning
     * with 00001101 and otherwise connects with this value.
     */
    private UUID tempUUID;
    private DB db;


    public Bluetooth(Activity main) {

        this.main = main;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isDisponible(){

        //Estado de Bluetooth
        if (!mBluetoothAdapter.isEnabled()) {
            // Starts the system enable request on the given activity with request code 0. The
            // value returned below is the adapter state right now, not the user's answer.
            enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            main.startActivityForResult(enableBluetooth, 0);
        }
        return mBluetoothAdapter.isEnabled();
    }

    @TargetApi(15)
    public ArrayList<Dispositivo> buscarDispositivo() {

        // A fresh list on every call, so repeated searches do not accumulate. If an exception is
        // thrown, the devices added before it are still returned.
        dispositivos = new ArrayList<>();

        try {

            pairedDevices = mBluetoothAdapter.getBondedDevices();
            Log.e("PrintersCount", "" + pairedDevices.size());

            if (pairedDevices.size() > 0) {

                for (BluetoothDevice device : pairedDevices) {

                    // Devices that report UUIDs are kept only when one of them is the serial
                    // port one. Devices with no cached UUIDs are always kept.
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null && uuids.length > 0) {

                        // Solo dispositivos con perfil de puerto serie (SPP)
                        for (ParcelUuid a : uuids) {
                            if (a.getUuid().toString().equals("00001101-0000-1000-8000-00805f9b34fb")) {
                                dispositivos.add(new Dispositivo(device.getName(), device.getAddress()));
                                // Stops at the first matching UUID, so each device is added at
                                // most once.
                                break;
                            }
                        }

                    } else {
                        dispositivos.add(new Dispositivo(device.getName(), device.getAddress()));
                    }
                }
            }
        }catch (NullPointerException e){ Log.e("ErrorDispo", ""+e.getMessage()); }
        catch (Exception e){ Log.e("ErrorDispo2", ""+e.getMessage()); }

        return dispositivos;
    }

    public void seleccionarDispositivo(String temp){

        try{

            // An empty address skips the lookup. If no bonded device matches, mmDevice keeps its
            // earlier value, and while that value is null abrir fails and returns false.
            if (!temp.equals("")){

                pairedDevices = mBluetoothAdapter.getBondedDevices();

                if(pairedDevices.size() > 0){

                    for(BluetoothDevice device : pairedDevices){

                        if(device.getAddress().equals(temp)){

                            mmDevice = device;
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){

            Log.e("OKkk", ""+e.getMessage());
        }
    }

    @TargetApi(15)
    public boolean abrir() {

        boolean conectado = true;
        // An already connected socket is reused, so calling abrir again does not reconnect.
        if (mmSocket != null && mmSocket.isConnected())
            return true;

        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            if (tempUUID != null) {

                for (ParcelUuid a : mmDevice.getUuids()) {
                    // Only the first eight hex digits are compared, so any device UUID starting
                    // with 00001101 is accepted, whatever its remainder.
                    if (a.getUuid().toString().substring(0, 8).equals("00001101")) {
                        tempUUID = a.getUuid();
                        break;
                    }
                }

                mmSocket = mmDevice.createRfcommSocketToServiceRecord(tempUUID);
            }else {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            }

            // connect blocks until the link is up or throws. Any exception lands in the catch and
            // makes abrir return false.
            mmSocket.connect();
            if (mmSocket.isConnected()) {
                // Kept for enviarData, which writes to this stream.
                mmOutputStream = mmSocket.getOutputStream();
            } else {
                conectado = false;
            }

        }catch (Exception e){
            Log.e("EstadoBlueToothInterno", ""+e.getMessage());
            conectado = false;
        }

        // A socket that did not connect is closed and cleared.
        if (!conectado)
            cerrar();
        return conectado;
    }

    public void enviarData(byte[] data){

        try{
            // Without a successful abrir the stream is null; the exception is caught, so the data
            // is dropped with only a log entry.
            mmOutputStream.write(data);


        }catch (Exception e){

            Log.e("Escribiendo", ""+e.getMessage());
        }
    }


    public void cerrar(){

        try{
            // Only reads the socket inside its own try; when no socket exists the exception is
            // logged and the closing steps still run.
            mmSocket.getRemoteDevice();
        } catch (Exception e){
            Log.e("BT error", ""+e.getMessage());
        }

        try {
            // The stream is closed before the socket that owns it.
            if (mmOutputStream != null)
                mmOutputStream.close();
            mmSocket.close();
        } catch (Exception e) {
            Log.e("BT error2", ""+e.getMessage());
        }

        // Clearing both fields makes the next abrir build a new socket instead of returning early.
        mmSocket = null;
        mmOutputStream = null;
    }

    public void setTempUUID(UUID tempUUID) {
        this.tempUUID = tempUUID;
    }
}
