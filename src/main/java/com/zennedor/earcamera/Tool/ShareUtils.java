/*
 * Hands local files to other apps through the system share chooser. Each path becomes a content
 * URI from the app's FileProvider, and the receiver is granted read access to it; one file goes
 * with ACTION_SEND, a list with ACTION_SEND_MULTIPLE.
 */
package com.zennedor.earcamera.Tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zennedor.earcamera.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 分享工具: 通过 FileProvider 把文件交给其他应用
 */
public class ShareUtils {

    // 分享单个文件
    public static void shareFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, path));
        // Without this flag the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.Share)));
    }

    // 分享多张图片
    public static void shareMultipleImages(Context context, ArrayList<String> paths, String mimeType) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // getUriForFile throws IllegalArgumentException for a path outside the provider's
            // configured roots, so one bad path stops the whole share before any chooser opens.
            uris.add(getUri(context, path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.Share)));
    }

    // The authority must match the FileProvider declared in the manifest.
    private static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
