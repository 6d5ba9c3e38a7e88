/*
 * Manages the app's SQLite database, which has three tables: a single saved printer, a queue of QR
 * codes with invoice text, and one user profile row. Callers must call abrir before any query and
 * cerrar afterward, because every query method uses the db field that abrir sets. The cursor and
 * ContentValues fields are reused by each call, so one instance should not be used from two
 * threads at once.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import modelo.PerTipo;

public class DB extends SQLiteOpenHelper {

    //Nombre de la BD
    private static String nombreDb = "prst2db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, which recreates
     * any missing table and adds the gps column.
     */
    private static int version = 6;
    private SQLiteDatabase db;
    private static String nombreTabla = "printers";
    private static String tbTipo = "confPerf";
    private static String cola = "cola";

    private ContentValues stmt;

    private Cursor cursor;

    /**
     * Index 0 is the key, 1 the name and 2 the address; insertar, modificar and getDispositivo
     * rely on these positions.
     */
    private String[] columna = {"id", "nombre", "direccion"};

    private Cursor mCursor;

    public DB(Context context) {
        super(context, nombreDb, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sql) {

        sql.execSQL("create table if not exists " + nombreTabla + " (id integer primary key autoincrement, nombre text not null, direccion text not null)");
        sql.execSQL("create table if not exists " + cola + " (id integer primary key autoincrement, qr text not null, factura text not null, estado integer default 1)");

        sql.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, emp text, id_rem integer not null, nombre text, tipo integer not null, gps integer default 0, estado integer default 1)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sql, int versionAnterior, int versionNueva) {

        // Upgrade recreates the tables with if not exists and keeps existing data, since nothing
        // is dropped.
        sql.execSQL("create table if not exists " + nombreTabla + " (id integer primary key autoincrement, nombre text not null, direccion text not null)");
        sql.execSQL("create table if not exists " + cola + " (id integer primary key autoincrement, qr text not null, factura text not null, estado integer default 1)");

        sql.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, emp text,id_rem integer not null, nombre text, tipo integer not null, gps integer default 0, estado integer default 1)");

        // On a profile table created before the gps column existed, the column is added with no
        // default; new tables already get it with default 0.
        if (!existsColumnInTable(sql,tbTipo, "gps"))
        {
            sql.execSQL("alter table " + tbTipo+ " add column gps integer");
        }

    }

    protected boolean existsColumnInTable(SQLiteDatabase inDatabase,String inTable, String columnToCheck) {

        mCursor = null;
        try {

            // LIMIT 0 returns no rows but still reports the table's columns, so getColumnIndex is
            // -1 only when the column is absent; any error, such as a missing table, counts as
            // absent.
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0",null);
            int  mColIndex = mCursor.getColumnIndex(columnToCheck);
            if (mColIndex != -1) {
                return true;
            }
            else {
                return false;
            }

        } catch (Exception mExp) {

            return false;

        } finally  {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    public void abrir() {
        db = this.getWritableDatabase();
    }


    public long insertar(Dispositivo disp) {

        stmt = new ContentValues();
        stmt.put(columna[1], disp.getNombre());
        stmt.put(columna[2], disp.getDireccion());

        // The table is treated as holding one printer: if any row exists, the call updates row id
        // 1 and returns the changed-row count; otherwise it inserts and returns the new row id.
        boolean existe = false;

        cursor = db.query(nombreTabla, columna, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            existe = true;
            cursor.moveToNext();
        }
        cursor.close();
        if (!existe) {
            return db.insert(nombreTabla, null, stmt);
        } else {
            return modificar(disp);
        }
    }


    public String getDispositivo() {

        String temp = "";
        cursor = db.query(nombreTabla, columna, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each row overwrites temp, so the address of the last row is returned, or an empty
            // string when the table is empty.
            temp = cursor.getString(2);
            cursor.moveToNext();
        }
        cursor.close();

        return temp;

    }


    public int modificar(Dispositivo disp) {

        stmt = new ContentValues();
        stmt.put(columna[1], disp.getNombre());
        stmt.put(columna[2], disp.getDireccion());

        // Always targets id 1, the row the first insert gets from autoincrement; a printer stored
        // under any other id is never updated.
        return db.update(nombreTabla, stmt, columna[0] + "=1", null);
    }


    public void insertarFactura(String qr, String factura){



        stmt = new ContentValues();

        stmt.put("qr", qr);
        stmt.put("factura", factura);
        db.insert(cola, null, stmt);
    }


    public String[] getColas() {

        String[] temp = null;
        // Only pending rows (estado 1, the column default) are read; each row replaces temp, so
        // the result is the last pending qr and invoice pair, or null when none is pending.
        cursor = db.rawQuery("select qr, factura from " + cola + " where estado = 1", new String[]{});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            temp = new String[]{cursor.getString(0),cursor.getString(1)};


            cursor.moveToNext();
        }
        cursor.close();

        return temp;

    }


    public void eliminarColas(){
        // Removes every queued row regardless of its state.
        db.execSQL("delete from " + cola);
    }


    /**Inicio de data del usuario*/

    private PerTipo perTipo;


    public void insertarPerTipo(PerTipo perTipo){

        stmt = new ContentValues();

        stmt.put("emp", perTipo.getEmp());
        stmt.put("id_rem", perTipo.getIdRemote());
        stmt.put("nombre", perTipo.getNombre());
        stmt.put("tipo", perTipo.getTipo());
        stmt.put("gps", perTipo.getGps());
        stmt.put("estado", 1);


        // Keeps the profile in a single row with id 1: an update that matches no row falls back to
        // inserting with id forced to 1, so a second save overwrites the first.
        if ((db.update(tbTipo, stmt, "id = 1", null)) == 0) {
            stmt.put("id", 1);
            db.insert(tbTipo, null, stmt);
        }


        Log.e("Inser",""+perTipo.getNombre());
    }

    public PerTipo getPerTipo(){

        perTipo = null;
        try {
            cursor = db.rawQuery("select id_rem, emp, tipo, nombre, gps from " + tbTipo + " where id = 1", new String[]{});

            if (cursor.moveToNext()) {
                // A row with a null id_rem could not be stored because the column is not null; an
                // empty value skips it, and any exception inside leaves the result null.
                if (!cursor.getString(0).isEmpty()) {
                    perTipo = new PerTipo();
                    perTipo.setIdRemote(cursor.getInt(0));
                    perTipo.setEmp(cursor.getString(1));
                    perTipo.setTipo(cursor.getInt(2));
                    perTipo.setNombre(cursor.getString(3));
                    perTipo.setGps(cursor.getInt(4));

                }
            }

            cursor.close();
        }catch (Exception e){

        }

        return perTipo;

    }

    public void eliminarPerTipo(){

        // Deletes the profile row, so getPerTipo then returns null until insertarPerTipo runs
        // again.
        db.execSQL("delete from " + tbTipo);

    }
    /**Final de data de usuario**/


    public void cerrar() {
        // Closes the handle opened by abrir; calling it without abrir throws because db is still
        // null.
        db.close();
    }

}
