/*
 * Builds File objects for a fixed relative storage folder, creating that folder when its path is
 * requested, or for any raw path given. Each call overwrites the shared file field with the File
 * it returns.
 */
package control;

import android.content.Context;

import java.io.File;

public class Archivos {


    private Context context;

    private String path;

    private String nombreDeArchivo;

    private File file;

    public Archivos(Context context) {
        this.context = context;
        path = "sdcard/picture_demo";
    }

    public String getPath() {
        try{
            file = new File(path);
            if (!file.exists()) {
                // Any failure while creating the folder is swallowed, so the path string is
                // returned even when the folder may not exist.
                file.mkdirs();
            }
        }catch (Exception e){

        }
        return path;
    }

    public File getFile(String temp){
        // Goes through getPath so the folder exists before the child File is built.
        file = new File(getPath(), temp);
        return file;
    }

    public File getFileSRC(String temp){
        file = new File(temp);
        return file;
    }

}
