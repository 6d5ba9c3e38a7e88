package control;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SSL {

    /**
     * HTTPS connections opened after this use a TLSv1.2 context, which older phones leave off.
     * The platform's own trust is kept: no other certificate is trusted.
     */
    public static void ssl() throws Exception {

        SSLContext contexto = SSLContext.getInstance("TLSv1.2");
        contexto.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
    }
}
