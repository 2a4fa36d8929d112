/*
 * Writes a diagnostic text file named renlabex.log at the external storage root and returns it.
 * The file is emptied first. It is then filled with the session user's nick when one exists, a
 * fixed version line, and two starred sections holding the given newsfeed and notifications logs.
 */
package net.renlabex.mobile.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.UserInfo;

public abstract class LogExporter {
    private static final String TAG = LogExporter.class.getSimpleName();

    public static File createLogFile(String newsfeedLog, String notificationsLog) {
        Log.d(TAG, "created log started");
        File logFile = new File(Environment.getExternalStorageDirectory(), "renlabex.log");
        try {
            // A failure here is only printed, and the writers below still try to open the file.
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Opening and closing a PrintWriter truncates any earlier content, so the appending
            // writer that follows starts from an empty file.
            PrintWriter pw = new PrintWriter(logFile);
            pw.write("");
            pw.close();

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            UserInfo userInfo = SessionManager.getInstance().getUserInfo();
            if (userInfo != null) {
                buf.append("UserName: ").append(userInfo.getNick());
                buf.newLine();
            }

            buf.append("Version: ").append("2.3.5.288");
            buf.newLine();
            buf.append("*************************");
            buf.newLine();
            buf.append("Start of newsfeed Log");
            buf.newLine();
            buf.append(newsfeedLog);
            buf.newLine();

            buf.append("*************************");
            buf.newLine();
            buf.append("Start of notifications Log");
            buf.newLine();
            buf.append(notificationsLog);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logFile;
    }
}
