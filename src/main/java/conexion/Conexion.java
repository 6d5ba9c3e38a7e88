/*
 * Reports whether either of the first two networks returned by
 * ConnectivityManager.getAllNetworkInfo is CONNECTED, fetching both on each call and clearing them
 * afterwards.
 */
package conexion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Conexion {

    private Context app;
    private ConnectivityManager verificar;
    private NetworkInfo[] info;

    public Conexion(Context app){

        this.app = app;
    }

    public boolean conectado(){

        boolean conectado = false;

        verificar = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = verificar.getAllNetworkInfo();
        // Looks at no more than two entries, and fewer when the array is shorter.
        for(int i = 0; i < 2 && i < info.length; i++) {

            //Saber si hay datos apagados o prendidos
            if(info[i].getState() == NetworkInfo.State.CONNECTED)
                conectado = true;


        }

        verificar = null;
        info = null;
        return conectado;

    }

}
