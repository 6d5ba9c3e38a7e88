package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The list of invoices that the server sends: a JSON array of {"logo": url, "qr": url,
 * "factura": text}.
 */
public class Factura {

    private JSONArray facturas;

    public Factura(String json) throws JSONException {
        facturas = new JSONArray(json);
    }

    public int getCantidad() {
        return facturas.length();
    }

    public JSONArray getFacturas() {
        return facturas;
    }
}
