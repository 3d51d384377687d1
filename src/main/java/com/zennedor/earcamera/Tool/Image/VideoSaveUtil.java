/*
 * Saves, lists and deletes the app's MP4 recordings under DCIM/AISEE/Video, using MediaStore on
 * Android 10 and later and direct file access on older versions. A recording starts with
 * prepareOutput, which builds a timestamped name, creates the entry and returns an Output. That
 * Output holds either an open descriptor with a content URI, or a plain path with a file URI.
 * scanSavedVideos turns the stored videos into MediaModelInfo entries, and the delete methods
 * remove videos by URI and then ask the media scanner to refresh. The only state is the Context
 * given at construction, used for the content resolver, broadcasts and toasts; failures are logged
 * and toasted and come back as null, false or a shorter list.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.ToastUtils;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoSaveUtil {

    /**
     * Request code passed to requestPermissions, so the activity's permission callback can
     * recognise the answer to this request.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;
    private Context mContext;

    public VideoSaveUtil(Context context) {
        this.mContext = context;
    }
    /**
     * Below Android 10 it checks WRITE_EXTERNAL_STORAGE; when that is missing it fires the request
     * and returns false at once, because the user's answer only arrives later through the
     * activity's callback. On Android 10 and up, or when the permission is already granted, it
     * returns true.
     */
    public boolean checkAndRequestPermissions(Activity activity) {
        // Android 10+（Q）使用分区存储，不需要 WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_CODE);
                return false;
            }
        }
        return true;
    }

    public static class Output {
        public FileDescriptor fileDescriptor;
        public Uri mediaUri;
        public String filePath;
        public boolean isMediaStore;
        /**
         * The descriptor in fileDescriptor stays usable only while this pfd is open, so the holder
         * of the Output must keep it open while writing and close it afterwards.
         */
        public ParcelFileDescriptor pfd;
        public String timestamp;

        public Output(FileDescriptor fd, Uri uri, String path,
                      boolean isMediaStore, ParcelFileDescriptor pfd) {
            this.fileDescriptor = fd;
            this.mediaUri = uri;
            this.filePath = path;
            this.isMediaStore = isMediaStore;
            this.pfd = pfd;
        }
    }

    /**
     * 准备输出目标
     */
    public Output prepareOutput() {
        // The name is built first and its timestamp part is pulled back out with the same pattern,
        // so Output.timestamp always matches the file name.
        try {
            String fileName = generateTimestampFileName();
            String timestamp = extractTimestamp(fileName);
            Output output;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                output = prepareOutputUsingMediaStore(fileName);
                // If either helper returns null, this assignment throws, and the catch block logs,
                // toasts and returns null. Callers therefore see null for any failure.
                output.timestamp = timestamp;
            } else {
                // Android 9 及以下使用传统文件系统
                output = prepareOutputUsingFileSystem(fileName);
                output.timestamp = timestamp;
            }
            return output;
        } catch (Exception e) {
            RXHLog.logCustomMessage("视频保存失败:"+e.getMessage());
            showToast("视频存储失败");
            return null;
        }
    }

    /**
     * Inserts a MediaStore video row with the name, the video/mp4 type and the relative path
     * DCIM/AISEE/Video, then opens it in "rw" mode. It returns null after a toast when the insert
     * gives no URI or no descriptor can be opened.
     */
    private Output prepareOutputUsingMediaStore(String fileName) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/AISEE/Video");

        ContentResolver resolver = mContext.getContentResolver();
        Uri mediaUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        if (mediaUri != null) {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(mediaUri, "rw");
            if (pfd != null) {
                // 直接返回 FileDescriptor
                FileDescriptor fd = pfd.getFileDescriptor();
                // On this path filePath carries only the display name, not a full path.
                return new Output(fd, mediaUri, fileName, true, pfd);
            } else {
                RXHLog.logCustomMessage("打开视频PFD失败");
                showToast("打开媒体文件失败");
            }
        } else {
            RXHLog.logCustomMessage("视频保存失败: 无效的MediaStore URI");
            showToast("无法插入媒体库");
        }
        return null;
    }

    /**
     * Pre-Android 10 path: it creates the folder and an empty file under the public DCIM directory
     * and returns its location without an open descriptor.
     */
    private Output prepareOutputUsingFileSystem(String fileName) {
        // 创建保存目录
        File saveDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "AISEE/Video"
        );
        // mkdirs also creates any missing parent folders, which the file creation below needs.
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        File file = new File(saveDir, fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = null;
            try {
                // Opening a FileOutputStream without append truncates the file to zero length. The
                // stream is closed straight away, so the Output holds only the path and a file
                // URI.
                fos = new FileOutputStream(file);
                fos.getFD();  // 读取 FD 而不保存这个对象
                fos.close();
            } catch (IOException e) {
                // A stream failure is only logged; the method still goes on to return an Output
                // for the file.
                RXHLog.logCustomMessage("创建文件输出流失败: " + e.getMessage());
            }
            return new Output(null, Uri.fromFile(file), file.getAbsolutePath(), false,null);
        } catch (Exception e) {
            RXHLog.logCustomMessage("创建文件失败:"+e.getMessage());
            showToast("创建文件失败");
        }
        return null;
    }

    /**
     * 从视频文件名提取时间戳
     * 文件名格式: video_yyyyMMdd_HHmmss_SSS.mp4
     */
    public static String extractTimestamp(String videoFileName) {
        // Group 1 is eight digits, an underscore, six digits, an underscore and one or more
        // digits. For example, "video_12345678_123456_789.mp4" gives "12345678_123456_789".
        // Because find() is used, text before "video_" is allowed, and a name without this shape
        // gives null.
        Pattern pattern = Pattern.compile("video_(\\d{8}_\\d{6}_\\d+)\\.mp4");
        Matcher matcher = pattern.matcher(videoFileName);
        if (matcher.find()) {
            return matcher.group(1);  // 返回: yyyyMMdd_HHmmss_SSS
        }
        return null;
    }


    public String generateTimestampFileName() {
        // A new formatter is built on every call, so concurrent calls share no state.
        // Locale.US keeps the digits ASCII, as extractTimestamp's pattern needs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        // The millisecond field keeps names distinct for calls made at least one millisecond
        // apart.
        String timestamp = sdf.format(new Date());
        // 格式: video_yyyyMMdd_HHmmss_SSS.mp4
        return "video_" + timestamp + ".mp4";
    }

    private void showToast(String message) {
        ToastUtils.showToast(mContext, message);
    }

    /**
     * Dispatches on the Android version. result starts as an empty list, so an exception leaves
     * the caller with an empty list rather than null.
     */
    public List<MediaModelInfo> scanSavedVideos() {
        List<MediaModelInfo> result = new ArrayList<>();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+: 使用 MediaStore
                result = query_Video_FromMediaStore();
            } else {
                // Android 9及以下: 使用传统文件系统
                result = scan_video_FromFileSystem();
            }
            RXHLog.logCustomMessage("扫描到 " + result.size() + " 张图片");
        } catch (Exception e) {
            RXHLog.logCustomMessage("扫描图片失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Android 10+ 使用 MediaStore 查询视频
     * 只查询 DCIM/AISEE/Video 目录下的视频
     */
    private List<MediaModelInfo> query_Video_FromMediaStore() {
        // Each matching row becomes a content URI built from its _ID. Rows come back newest first
        // by DATE_ADDED.
        List<MediaModelInfo> result = new ArrayList<>();

        // 查询本应用保存的视频
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED
        };

        // 只查询本应用保存的目录下的视频
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        // The LIKE pattern matches any relative path containing DCIM/AISEE/Video/, so videos in
        // subfolders are included too.
        String[] selectionArgs = {
                "%" + Environment.DIRECTORY_DCIM + "/AISEE/Video/%"
        };

        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String fileName = cursor.getString(nameColumn);

                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                    // 验证文件是否实际存在
                    if (!isFileExists(uri)) {
                        // Index rows whose file can no longer be opened are logged and skipped, so
                        // they never reach the list.
                        RXHLog.logCustomMessage("文件已失效: " + fileName);
                        continue;
                    }

                    MediaModelInfo info = new MediaModelInfo();
                    info.fileName = fileName;
                    info.imageUri = uri;
                    // The path comes from the DATA column and is null when the provider gives
                    // none.
                    info.filePath = getFilePathFromUri(uri);
                    info.imageUriString = uri.toString();
                    info.is_video = true;

                    RXHLog.logCustomMessage("文件名: " + info.filePath);
                    result.add(info);
                }
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("MediaStore查询失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 验证文件是否实际存在
     */
    private boolean isFileExists(Uri uri) {
        // Opening a stream is the existence test. FileNotFoundException is an IOException, so a
        // missing file gives false; an opened stream is closed at once.
        try {
            InputStream is = mContext.getContentResolver().openInputStream(uri);
            boolean exists = (is != null);
            if (is != null) {
                is.close();
            }
            return exists;
        } catch (IOException e) {
            RXHLog.logCustomMessage("文件不存在: " + uri);
            return false;
        }
    }

    /**
     * Android 9及以下 使用传统文件系统查询视频
     */
    private List<MediaModelInfo> scan_video_FromFileSystem() {
        // Pre-Android 10 scan. It returns an empty list when the folder does not exist, and the
        // order follows listFiles, so it is unsorted, unlike the MediaStore query.
        ArrayList<MediaModelInfo> result = new ArrayList<>();
        File aiseeDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "AISEE/Video"
        );
        if (aiseeDir.exists()) {
            // 递归查找视频
            scanDirectoryFor_video(aiseeDir, result);
        }
        return result;
    }
    /**
     * 递归扫描目录中的视频
     */
    private void scanDirectoryFor_video(File directory, List<MediaModelInfo> videoList) {
        // Guards the recursive calls as well as the first call.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }

        // listFiles returns null when the folder cannot be read, and that folder is then skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // 递归扫描子目录
                scanDirectoryFor_video(file, videoList);
            } else if (is_video_File(file)) {
                // 找到视频文件
                MediaModelInfo info = new MediaModelInfo();
                info.fileName = file.getName();
                info.filePath = file.getAbsolutePath();
                info.imageUri = Uri.fromFile(file);
                info.imageUriString = info.imageUri.toString();
                info.is_video = true;
                // Every scanned entry starts unselected.
                info.isSelected = false;
                videoList.add(info);
            }
        }
    }
    /**
     * 检查是否是视频文件
     */
    private boolean is_video_File(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        // Lower-casing makes the check case-insensitive, so "CLIP.MP4" counts as a video.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".mp4");
    }
    /**
     * 获取文件路径
     * 处理 MediaStore URI 和文件 URI
     */
    private String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String path = null;
        try {
            // 处理 null scheme（可能是相对路径或错误的 URI）
            if (scheme == null) {
                return uri.getPath();
            }
            // 处理 file:// URI
            if ("file".equals(scheme)) {
                return uri.getPath();
            }
            // 处理 content:// URI（MediaStore URI）
            if ("content".equals(scheme)) {
                Cursor cursor = null;
                try {
                    // 直接使用 content:// URI 查询，不要转换
                    String[] projection = {MediaStore.Images.Media.DATA};
                    cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider lacks the column, and path
                        // then stays null.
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
                return path;
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("获取文件路径异常: " + e.getMessage());
        }
        return path;
    }

    /**
     * 批量删除视频
     * @param videoUris 要删除的视频URI列表
     * @return 成功删除的数量
     */
    public int deleteMultiple_videos(List<Uri> videoUris) {
        // Each URI goes through delete_video_ByUri, so each one also shows its own toast before
        // the summary. For example, three URIs with one null give a count of 2.
        if (videoUris == null || videoUris.isEmpty()) {
            return 0;
        }

        int successCount = 0;
        for (Uri uri : videoUris) {
            if (delete_video_ByUri(uri)) {
                successCount++;
            }
        }

        RXHLog.logCustomMessage("批量删除完成: 成功 " + successCount + "/" + videoUris.size());
        // 显示结果给用户
        showToast("已删除 " + successCount + " 张图片");

        return successCount;
    }

    /**
     * 通过URI删除视频
     * @param videoUri 要删除的视频URI
     * @return 是否删除成功
     */
    public boolean delete_video_ByUri(Uri videoUri) {
        // A null URI fails early. Otherwise the version decides whether the MediaStore row or the
        // file itself is removed.
        if (videoUri == null) {
            RXHLog.logCustomMessage("删除图片失败: Uri为空");
            showToast("删除失败：图片Uri为空");
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore 删除
                return delete_video_UsingMediaStore(videoUri);
            } else {
                // Android 9及以下 使用文件系统删除
                return delete_video_UsingFileSystem(videoUri);
            }

        } catch (Exception e) {
            RXHLog.logCustomMessage("删除图片异常: " + e.getMessage());
            showToast("删除图片时发生异常");
            return false;
        }
    }

    /**
     * Android 10+ 使用 MediaStore 删除视频
     */
    private boolean delete_video_UsingMediaStore(Uri videoUri) {
        try {
            ContentResolver resolver = mContext.getContentResolver();

            // 删除MediaStore记录
            int rowsDeleted = resolver.delete(videoUri, null, null);

            if (rowsDeleted > 0) {
                RXHLog.logCustomMessage("图片删除成功: " + videoUri.toString());
                showToast("图片删除成功");
                // 通知系统媒体库更新
                notifyMediaStoreChanged();
                return true;
            } else {
                RXHLog.logCustomMessage("图片删除失败，受影响行数: " + rowsDeleted);
                showToast("图片删除失败");
                return false;
            }
        } catch (SecurityException e) {
            // On Android 10+ a SecurityException is thrown when the app may not modify the item,
            // for example one it did not create.
            RXHLog.logCustomMessage("删除权限不足: " + e.getMessage());
            showToast("删除权限不足，请检查应用权限设置");
            return false;
        } catch (Exception e) {
            RXHLog.logCustomMessage("MediaStore删除异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 通知系统媒体库更新
     */
    private void notifyMediaStoreChanged() {
        // 发送广播刷新媒体库
        try {
            // The broadcast carries no file URI, and any failure is only logged.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mContext.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            RXHLog.logCustomMessage("通知媒体库更新异常: " + e.getMessage());
        }
    }

    /**
     * 扫描单个文件更新媒体库
     */
    private void notifyMediaStoreChanged(String filePath) {
        try {
            // Passing null MIME types and a null callback means the scan runs without reporting
            // back.
            MediaScannerConnection.scanFile(mContext,
                    new String[]{filePath},
                    null,
                    null);
        } catch (Exception e) {
            RXHLog.logCustomMessage("通知媒体库更新异常: " + e.getMessage());

        }
    }
    private boolean delete_video_UsingFileSystem(Uri videoUri) {
        try {
            // 将Uri转换为文件路径
            String filePath = getFilePathFromUri(videoUri);
            if (filePath == null) {
                RXHLog.logCustomMessage("无法获取文件路径: " + videoUri.toString());
                showToast("无法找到图片文件");
                return false;
            }

            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                boolean deleted = file.delete();
                if (deleted) {
                    RXHLog.logCustomMessage("文件删除成功: " + filePath);
                    showToast("图片删除成功");

                    // 通知媒体库更新
                    notifyMediaStoreChanged(filePath);
                    return true;
                } else {
                    RXHLog.logCustomMessage("文件删除失败: " + filePath);
                    showToast("图片删除失败");
                    return false;
                }
            } else {
                RXHLog.logCustomMessage("文件不存在或不是文件: " + filePath);
                showToast("图片文件不存在");
                return false;
            }

        } catch (Exception e) {
            RXHLog.logCustomMessage("文件系统删除异常: " + e.getMessage());
            return false;
        }
    }

}
