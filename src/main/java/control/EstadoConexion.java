/*
 * Holds one process-wide connection flag, true at startup, that any caller can read or set
 * statically.
 */
package control;

public class EstadoConexion {

    private static boolean CONECTADO = true;

    public static boolean isCONECTADO() {
        return CONECTADO;
    }

    public static void setCONECTADO(boolean CONECTADO) {
        EstadoConexion.CONECTADO = CONECTADO;
    }
}
