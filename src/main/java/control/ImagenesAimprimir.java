/*
 * Keeps process-wide flags, shared through static fields, that say whether a logo or a QR code is
 * to be printed. Both default to false, and HandlerControl sets the logo flag on each print.
 */
package control;

public class ImagenesAimprimir {



    private static boolean printLogo;
    private static boolean printQR;


    public static boolean isPrintLogo() {
        return printLogo;
    }

    public static void setPrintLogo(boolean printLogo) {
        ImagenesAimprimir.printLogo = printLogo;
    }

    public static boolean isPrintQR() {
        return printQR;
    }

    public static void setPrintQR(boolean printQR) {
        ImagenesAimprimir.printQR = printQR;
    }
}
