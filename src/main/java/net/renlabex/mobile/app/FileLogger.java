/*
 * Appends timestamped log lines to one text file per day in a renlabex_logs folder on external
 * storage. logEntry formats a line and passes it to appendLine, which gets today's file through
 * getTodayLogFile and getLogDirectory, creating either when it is absent. The file is reopened in
 * append mode on every call. Any failure is written to the Android log and the line is dropped.
 */
package net.renlabex.mobile.app;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    private static String logTag = RenlabexLog.tagPrefix+"FileLog";


    /**
     * There is one file per day, named renlabex_ plus the yyyyMMdd date plus .log. Returns null if
     * the directory is unavailable or the file cannot be created.
     */
    private static File getTodayLogFile(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDay = sdf.format(new Date());
        File returnValue = null;
        if(getLogDirectory()!=null){
            returnValue = new File(getLogDirectory(), "renlabex_"+currentDay+".log");

            if (!returnValue.exists()){
                try {
                    returnValue.createNewFile();
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage());
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    private static File getLogDirectory(){
        File logDir = new File(Environment.getExternalStorageDirectory()+"/renlabex_logs");
        boolean dirOK = true;
        if(!logDir.exists()){
            // mkdir creates only the last folder, and if it fails null is returned and no line is
            // written.
            dirOK =  logDir.mkdir();
        }
        return (dirOK) ? logDir : null;
    }

    public static void appendLine(String newLine){
        File file = getTodayLogFile();
        if(file!=null){
            try{
                // true opens the file in append mode, so the day's earlier lines are kept.
                FileOutputStream fos = new FileOutputStream(file, true);
                try {
                    OutputStreamWriter writer  = new OutputStreamWriter(fos);
                    writer.append(newLine);
                    // Closing the writer flushes its buffer into fos, and the finally block still
                    // closes fos if the writer cannot be created or append throws.
                    writer.close();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException fnfe){
                Log.e(logTag, fnfe.getMessage());
            } catch (IOException ioe){
                Log.e(logTag, ioe.getMessage());
            }
        }
    }

    public static void logEntry(String level, String tag, String msg){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentTime = sdf.format(new Date());
        // Example: level INFO, tag Renlabex_Net and message hi give "[time] INFO: {tag:
        // Renlabex_Net}: hi" followed by a newline.
        String logLine = "[" + currentTime + "] " + level + ": {tag: "+tag+"}: " + msg +"\n";
        appendLine(logLine);
    }

}
