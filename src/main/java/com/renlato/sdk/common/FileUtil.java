/*
 * Small helpers for external storage: a fixed config folder under the external storage root,
 * appending text to a .txt file, building a timestamp-based file name, and checking that storage
 * is mounted. Write does not use Path; the caller passes the folder, for example the one
 * getResourceFolderPath returns.
 */
package com.renlato.sdk.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Built once at class load and ending with a separator, so a file name can be appended
     * directly.
     */
    private static  final String Path= Environment.getExternalStorageDirectory()+File.separator+"RenlaTo_Config"+File.separator;

    public static String Write(String str,String fileName,String path){

        String path_str="";
        // Opened in append mode, so repeated writes to the same name add to the file; the path is
        // set only after the write succeeds, and a failure returns the empty string.
        try (FileOutputStream fout = new FileOutputStream(path+fileName+".txt",true)) {
            OutputStreamWriter out=new OutputStreamWriter(fout,"");
            out.write(str);
            out.flush();
            out.close();
            path_str=path+fileName+".txt";
        }catch (Exception ex){
            Log.e("Write",""+ex.toString());
        }
        return path_str;
    }

    public static String GetFileName(){
        try {
            Date now = new Date();
            // The pattern puts colons between hour, minute and second.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");//可以方便地修改日期格式
            return dateFormat.format(now);
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * 判断SDCard是否存在
     * @return
     */
    public static boolean isExistSDCard(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return  false;
        }
    }

    public static String getResourceFolderPath(){
        File f=new File(Path);
        if(!f.exists()){
            // mkdir creates only this last folder, so the external storage root must already
            // exist.
            f.mkdir();
        }
        return Path;
    }
}
