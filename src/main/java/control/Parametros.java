/*
 * Holds the server endpoint URLs as constants. Only the login address has a getter.
 */
package control;

public class Parametros {

    private static final String urlLogin = "https://servidor.example/movil/login.php";
    private static final String urlExpedientes = "https://servidor.example/movil/xpedients.php";

    public static String getUrlLogin(){
        return urlLogin;
    }



}
