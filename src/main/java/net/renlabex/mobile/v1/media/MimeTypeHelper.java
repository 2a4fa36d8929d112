package net.renlabex.mobile.v1.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypeHelper {

    public static String getExtension(File file, Context context) {

        String type = "";
        Uri fileUri = Uri.fromFile(file);
        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension comes from the MIME type the resolver reports for the file URI, or, when
        // the resolver reports none, from the MIME type mapped from the file name's extension.
        String mimeType = cR.getType(fileUri);
        if (mimeType == null) {
            mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileUri.toString()));
        }
        type = mime.getExtensionFromMimeType(mimeType);

        return type;
    }

}
