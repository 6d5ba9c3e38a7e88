package modelo;

/**
 * The user's profile as the web page gives it: remote id, name, company, type and whether GPS is
 * used (1) or not (0).
 */
public class PerTipo {

    private int idRemote;
    private String nombre;
    private String emp;
    private int tipo;
    private int gps;

    public int getIdRemote() {
        return idRemote;
    }

    public void setIdRemote(int idRemote) {
        this.idRemote = idRemote;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmp() {
        return emp;
    }

    public void setEmp(String emp) {
        this.emp = emp;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }
}
