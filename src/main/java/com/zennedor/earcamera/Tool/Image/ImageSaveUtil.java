/*
 * Saves bitmaps as JPEG files in a fixed subfolder of the shared DCIM directory, lists the images
 * found there, and deletes them. On each call it chooses between MediaStore on API 29 (Android 10)
 * and later and direct file access on older versions. Saving on older versions needs
 * WRITE_EXTERNAL_STORAGE: checkAndRequestPermissions or saveImage starts the request, and the
 * Activity's permission callback must forward its results to handlePermissionResult, which then
 * saves the bitmap it is given. The only shared state is the Context passed to the constructor,
 * used for resources, the content resolver, broadcasts, media scans and toasts.
 */
package com.zennedor.earcamera.Tool.Image;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.ToastUtils;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 图片保存工具类
 */
public class ImageSaveUtil {

    /**
     * 请求码：图片保存权限
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 构造函数
     * @param context 应用上下文
     */
    public ImageSaveUtil(Context context) {
        // Every later method reaches strings, the content resolver, broadcasts and toasts through
        // this context, so it must be non-null before any other call.
        this.mContext = context;
    }

    /**
     * 检查并请求保存权限
     * @param activity 当前Activity
     * @return 是否有权限
     */
    public boolean checkAndRequestPermissions(Activity activity) {
        // Android 10及以上使用MediaStore API，不需要写入权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore path used from API 29 needs no runtime permission here, so true is
            // returned without asking.
            return true;
        }

        // Android 10以下需要写入权限
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // 是否需要显示权限说明（结果未使用）
            ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // 请求权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_CODE);
            // The grant or denial arrives later in the Activity's permission callback under
            // REQUEST_PERMISSION_CODE and must be passed to handlePermissionResult; this call does
            // not save anything.
            return false; // 刚开始请求权限，返回false，等待用户操作
        }
        return true; // 已经有权限，可以保存
    }

    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param grantResults 授权结果
     * @param bitmap 要保存的图片
     * @return 是否处理了保存操作
     */
    public boolean handlePermissionResult(int requestCode, int[] grantResults, Bitmap bitmap) {
        // Results with any other request code are ignored and return false with no toast, so an
        // Activity may forward every permission callback here; the bitmap must be supplied again
        // because it is not kept from the earlier request.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only the first result is read because exactly one permission was requested; an empty
            // array, as delivered when the request is cancelled, is treated as a denial and shows
            // the denied toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被用户同意，保存图片
                return saveImageToGallery(bitmap);
            } else {
                // 权限被用户拒绝
                showToast(mContext.getString(R.string.Storage_permission_denied));
            }
        }
        // False covers both a denial and an unrelated request code, so the return value alone
        // cannot tell them apart.
        return false;
    }

    /**
     * 保存图片到相册
     * @param bitmap 图片位图
     * @return 是否保存成功
     */
    public boolean saveImageToGallery(Bitmap bitmap) {
        // A null bitmap is only logged and returns false without a toast, unlike an exception
        // during saving, which shows the failure toast.
        if (bitmap==null){
            RXHLog.logCustomMessage("图片为空");
            return false;
        }
        // Only exceptions that escape the helpers reach the catch below; failures the helpers
        // handle themselves return false without the failure toast.
        try {
            // 1. 生成带时间戳的文件名
            String fileName = generateTimestampFileName();

            // 2. 保存到系统相册
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上使用MediaStore API
                return saveImageUsingMediaStore(bitmap, fileName);
            } else {
                // Android 10以下使用传统文件系统API
                return saveImageUsingFileSystem(bitmap, fileName);
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            showToast(mContext.getString(R.string.Save_failed));
            // 3. 返回保存失败，调用者可判断是否保存成功
            return false;
        }
    }

    /**
     * 使用MediaStore API保存图片（Android 10+）
     */
    private boolean saveImageUsingMediaStore(Bitmap bitmap, String filename) {
        // The row carries the display name, the JPEG MIME type and a relative path, and MediaStore
        // places the file under DCIM in that folder.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/AISEE/Image");

        ContentResolver resolver = mContext.getContentResolver();
        // insert returns null when the provider refuses the row; nothing is then written and false
        // is returned.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            // If the stream is null or compress returns false, control leaves this block without
            // returning and reaches the row delete below, just as it does after an IOException.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // 1. 获取输出流并写入图片
                if (out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.close();

                    // 2. 通知媒体库更新
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    mContext.sendBroadcast(mediaScanIntent);

                    RXHLog.logCustomMessage("图片保存成功: " + uri.toString());
                    // Success is toasted here, so callers of saveImageToGallery should not show
                    // their own success message.
                    ToastUtils.show_success_toast(mContext);
                    return true;
                }
            } catch (IOException e) {
                RXHLog.logCustomMessage("保存图片到相册失败:" + e.getMessage());
            }
            // Nothing valid was written, so the inserted row is removed again.
            resolver.delete(uri, null, null);
        }
        // Reached when insert gave no Uri or when the inserted row was removed again after a
        // failed write.
        return false;
    }
    /**
     * 使用传统文件系统API保存图片（Android 10以下）
     */
    private boolean saveImageUsingFileSystem(Bitmap bitmap, String filename) {
        // 1. 获取公共目录
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "AISEE/Image");

        // 2. 确保目录存在
        if (!directory.exists()) {
            // If the folder cannot be created, the FileOutputStream constructor below throws
            // FileNotFoundException, an IOException, and the catch returns false.
            directory.mkdirs();
        }

        // Names have millisecond precision; a second save within the same millisecond gets the
        // same name, and FileOutputStream overwrites the first file.
        File imageFile = new File(directory, filename);

        // 3. 保存图片
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // 4. 通知媒体库更新
            MediaScannerConnection.scanFile(mContext,
                    new String[]{imageFile.getAbsolutePath()},
                    new String[]{"image/jpeg"},
                    null);

            // scanFile starts the scan asynchronously with no callback, so the gallery may not
            // list the image yet when true is returned.
            RXHLog.logCustomMessage("图片保存成功: " + imageFile.getAbsolutePath());
            ToastUtils.show_success_toast(mContext);
            return true;
        } catch (IOException e) {
            RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            return false;
        }
    }

    /**
     * 生成带时间戳的文件名: IMG_yyyyMMdd_HHmmss_SSS.jpg
     */
    public String generateTimestampFileName() {
        // Gives IMG_ + 8-digit date + _ + 6-digit time + _ + 3-digit milliseconds + .jpg.
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        // Uses the device's default time zone, so names follow local clock time and sort by that
        // time when compared as strings.
        String timestamp = sdf.format(new Date());
        return "IMG_" + timestamp + ".jpg";
    }

    /**
     * 复用一个方法处理权限和保存的完整流程
     * @param activity 当前Activity
     * @param bitmap 要保存的图片
     * @return 是否保存成功
     */
    public boolean saveImage(Activity activity, Bitmap bitmap) {
        // 检查权限
        if (checkAndRequestPermissions(activity)) {
            // 已有权限，直接保存
            return saveImageToGallery(bitmap);
        }
        // False here only means a permission request was started below API 29; the save then
        // happens through handlePermissionResult, so callers must not treat it as a failed save.
        return false;
    }

    /**
     * 显示Toast提示
     */
    private void showToast(String message) {
        ToastUtils.showToast(mContext,message);
    }

    /**
     * 扫描已保存的图片（公开方法）
     */
    public List<MediaModelInfo> scanSavedImages() {
        // This empty list is returned if the query or the scan throws, so callers never receive
        // null.
        List<MediaModelInfo> imageList = new ArrayList<>();

        try {
            // Matches the save path: from API 29 MediaStore rows are queried, and older versions
            // walk the folder on disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore API
                imageList = queryImagesFromMediaStore();
            } else {
                // Android 10以下使用文件系统API
                imageList = scanImagesFromFileSystem();
            }

            RXHLog.logCustomMessage("扫描到 " + imageList.size() + " 张图片");

        } catch (Exception e) {
            RXHLog.logCustomMessage("扫描图片失败: " + e.getMessage());
        }

        return imageList;
    }
    /**
     * 使用MediaStore API查询图片
     */
    private List<MediaModelInfo> queryImagesFromMediaStore() {
        List<MediaModelInfo> imageList = new ArrayList<>();

        // 定义要查询的列
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        };

        // 查询特定目录的图片
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        // The % on both sides lets any prefix and anything after the final slash match, so images
        // in subfolders below the save folder are included.
        String[] selectionArgs = new String[]{
                "%" + Environment.DIRECTORY_DCIM + "/AISEE/Image/%"
        };

        // 按时间降序排列
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // DATE_ADDED DESC returns the newest images first.
        try (Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            if (cursor != null) {
                // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException; the
                // catch below logs it and returns the list built so far.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String fileName = cursor.getString(nameColumn);

                    // 构建URI
                    Uri imageUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    // 创建图片对象并添加到列表
                    MediaModelInfo imageMediaModelInfo = new MediaModelInfo();
                    imageMediaModelInfo.fileName=fileName;
                    imageMediaModelInfo.imageUri=imageUri;
                    // The path comes from a second query on the item's own Uri for the DATA
                    // column, one extra query per row; it is null when that lookup yields nothing.
                    imageMediaModelInfo.filePath=getFilePathFromUri(imageUri);
                    imageMediaModelInfo.imageUriString=imageUri.toString();
                    // is_video and isSelected are not assigned here, whereas the file-system path
                    // sets both to false explicitly.
                    imageList.add(imageMediaModelInfo);
                }
            }
        } catch (Exception e) {
            // Items added before a failure are kept, so a cursor that fails partway still yields a
            // partial list.
            RXHLog.logCustomMessage("MediaStore查询失败: " + e.getMessage());
        }

        return imageList;
    }

    /**
     * 使用文件系统API扫描图片
     */
    private List<MediaModelInfo> scanImagesFromFileSystem() {
        List<MediaModelInfo> imageList = new ArrayList<>();

        // 获取图片保存目录
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "AISEE/Image");

        // A missing folder yields an empty list without any further disk access.
        if (!directory.exists()) {
            return imageList;
        }

        // 递归扫描所有图片文件
        scanDirectoryForImages(directory, imageList);

        return imageList;
    }

    /**
     * 递归扫描目录中的图片文件
     */
    private void scanDirectoryForImages(File directory, List<MediaModelInfo> imageList) {
        // Rejects null, missing and non-directory input so the recursion can be entered with any
        // File.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }

        // listFiles returns null on an I/O error or when access is refused, and that directory is
        // skipped; its order is unspecified, so unlike the MediaStore path this list is not sorted
        // by date.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // 递归扫描子目录
                scanDirectoryForImages(file, imageList);
            } else if (isImageFile(file)) {
                // 是图片文件，创建对象并添加到列表
                MediaModelInfo imageMediaModelInfo=new MediaModelInfo();
                imageMediaModelInfo.fileName=file.getName();
                imageMediaModelInfo.filePath=file.getAbsolutePath() ;
                imageMediaModelInfo.imageUri= Uri.fromFile(file);
                imageMediaModelInfo.imageUriString=imageMediaModelInfo.imageUri.toString();
                imageMediaModelInfo.is_video=false;
                imageMediaModelInfo.isSelected=false;
                imageList.add(imageMediaModelInfo);
            }
        }
    }

    /**
     * 检查文件是否是图片
     */
    private boolean isImageFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        // Lower-casing makes the extension test case-insensitive, so PHOTO.JPG is included; only
        // the name is checked, never the file content.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".jpg") ||
                fileName.endsWith(".jpeg") ||
                fileName.endsWith(".png") ||
                fileName.endsWith(".bmp") ||
                fileName.endsWith(".webp");
    }

    /**
     * 根据Uri删除图片（主要删除方法）
     * @param imageUri 要删除的图片Uri
     * @return 是否删除成功
     */
    public boolean deleteImageByUri(Uri imageUri) {
        if (imageUri == null) {
            RXHLog.logCustomMessage("删除图片失败: Uri为空");
            return false;
        }

        try {
            // From API 29 the Uri goes to the content resolver unchanged; below that it must first
            // resolve to a file path, so a Uri with no resolvable path fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore API删除
                return deleteImageUsingMediaStore(imageUri);
            } else {
                // Android 10以下使用文件系统API删除
                return deleteImageUsingFileSystem(imageUri);
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("删除图片异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 使用MediaStore API删除图片（Android 10及以上）
     */
    private boolean deleteImageUsingMediaStore(Uri imageUri) {
        try {
            // 1. 删除图片
            int deletedRows = mContext.getContentResolver().delete(imageUri, null, null);

            // Zero rows means the Uri matched nothing, for example because it was already deleted.
            if (deletedRows > 0) {
                RXHLog.logCustomMessage("图片删除成功: " + imageUri.toString());

                // 2. 通知媒体库更新
                notifyMediaStoreChanged();

                return true;
            } else {
                RXHLog.logCustomMessage("图片删除失败，受影响行数: " + deletedRows);
                return false;
            }

        } catch (SecurityException e) {
            // 3. 处理权限不足的情况
            RXHLog.logCustomMessage("删除权限不足: " + e.getMessage());
            return false;
        } catch (Exception e) {
            RXHLog.logCustomMessage("MediaStore删除异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 使用文件系统API删除图片（Android 10以下）
     */
    private boolean deleteImageUsingFileSystem(Uri imageUri) {
        try {
            // 1. 从Uri获取真实文件路径
            String filePath = getFilePathFromUri(imageUri);
            if (filePath == null) {
                RXHLog.logCustomMessage("无法获取文件路径: " + imageUri.toString());
                return false;
            }

            // 2. 检查文件是否存在
            File file = new File(filePath);
            // A directory path is refused here, so a folder is never passed to delete.
            if (!file.exists() || !file.isFile()) {
                RXHLog.logCustomMessage("文件不存在或不是文件: " + filePath);
                return false;
            }

            // 3. 删除文件
            boolean deleted = file.delete();

            if (deleted) {
                RXHLog.logCustomMessage("文件删除成功: " + filePath);

                // 4. 通知媒体库更新
                notifyMediaStoreChanged(filePath);
                return true;
            } else {
                RXHLog.logCustomMessage("文件删除失败: " + filePath);
                return false;
            }

        } catch (Exception e) {
            RXHLog.logCustomMessage("文件系统删除异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从Uri获取文件路径
     */
    private String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        // The scheme decides the lookup: none or file takes the Uri path, content queries one row
        // for the DATA column, and any other scheme leaves the path null.
        String scheme = uri.getScheme();
        String path = null;

        try {
            if (scheme == null) {
                // 纯路径，没有协议
                path = uri.getPath();
            } else if ("file".equals(scheme)) {
                // file://协议
                path = uri.getPath();
            } else if ("content".equals(scheme)) {
                // content://协议 - 需要从MediaStore查询
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(
                            uri,
                            new String[]{MediaStore.Images.Media.DATA},
                            null, null, null);

                    // Only the first row is read, since a Uri for a single item returns one row.
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("获取文件路径异常: " + e.getMessage());
        }

        // Null when the scheme is unknown, when the query returns no row or no DATA column, or
        // after a logged exception.
        return path;
    }

    /**
     * 通知媒体库更新（Android 10及以上）
     */
    private void notifyMediaStoreChanged() {
        try {
            // 通知MediaStore数据库更新
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mContext.sendBroadcast(scanIntent);
        } catch (Exception e) {
            RXHLog.logCustomMessage("通知媒体库更新异常: " + e.getMessage());
        }
    }

    /**
     * 通知媒体库更新（Android 10以下）
     */
    private void notifyMediaStoreChanged(String filePath) {
        try {
            // 使用MediaScannerConnection更新媒体库
            MediaScannerConnection.scanFile(mContext,
                    new String[]{filePath},
                    null,
                    null);
        } catch (Exception e) {
            RXHLog.logCustomMessage("通知媒体库更新异常: " + e.getMessage());
        }
    }

    /**
     * 批量删除图片
     * @param imageUris 图片Uri列表
     * @return 成功删除的数量
     */
    public int deleteMultipleImages(List<Uri> imageUris) {
        // Null or empty input returns 0 without logging.
        if (imageUris == null || imageUris.isEmpty()) {
            return 0;
        }

        int successCount = 0;

        for (Uri uri : imageUris) {
            // Each Uri is deleted on its own; a null entry or a failure only leaves the count
            // lower and does not stop the loop, and a repeated Uri counts once because the second
            // delete finds nothing.
            if (deleteImageByUri(uri)) {
                successCount++;
            }
        }

        RXHLog.logCustomMessage("批量删除完成: 成功 " + successCount + "/" + imageUris.size());
        return successCount;
    }

    /**
     * 根据图片ID删除（备选方法）
     */
    public boolean deleteImageById(long imageId) {
        try {
            // The id becomes a content Uri of the external images table; below API 29
            // deleteImageByUri then resolves it to a path through the DATA lookup.
            Uri imageUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            return deleteImageByUri(imageUri);
        } catch (Exception e) {
            RXHLog.logCustomMessage("通过ID删除图片异常: " + e.getMessage());
            return false;
        }
    }
}
