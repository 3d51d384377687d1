/*
 * Shows the app's saved photos and videos in a four-column grid, newest first, and lets the user
 * open, select, share or delete them. initData merges the image and video scans, attaches a
 * first-frame thumbnail path to each video, derives a timestamp from each file name and sorts the
 * result. That list is passed to the adapter and also kept in media_model_list, where the click
 * handlers read and write each item's isSelected flag. The select button shows or hides the bottom
 * bar of actions, and deleting leaves select mode. Tapping an item outside select mode opens
 * either the image pager or the video player.
 */
package com.zennedor.earcamera.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.Image.ImageSaveUtil;
import com.zennedor.earcamera.Tool.Image.VideoSaveUtil;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.ShareUtils;
import com.zennedor.earcamera.UI.Adapter.MediaLibraryCenterRecyclerviewAdapter;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaLibraryCenterActivity extends AppCompatActivity {
    private RecyclerView recyclerview;
    private MediaLibraryCenterRecyclerviewAdapter adapter;
    private ImageView back_imageview;
    private TextView select_textview;
    /**
     * False until the select button is tapped; while it is true, item taps refresh the selection
     * count instead of opening a viewer.
     */
    private boolean is_select_mode;
    private ConstraintLayout bottom_layout;
    private ImageView select_all_imageview;
    private ImageView delete_imageview;
    /**
     * Every image and video currently shown, sorted by descending timestamp; the item click
     * handler treats adapter positions as indexes into this list.
     */
    private List<MediaModelInfo> media_model_list;
    private TextView media_count_textview;
    private TextView share_textview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_media_library_center);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        recyclerview = findViewById(R.id.recyclerview);
        // Four cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerview.setLayoutManager(gridLayoutManager);
        adapter = new MediaLibraryCenterRecyclerviewAdapter();
        recyclerview.setAdapter(adapter);
        select_textview = findViewById(R.id.select_textview);
        back_imageview = findViewById(R.id.back_imageview);
        bottom_layout = findViewById(R.id.bottom_layout);
        select_all_imageview = findViewById(R.id.select_all_imageview);
        // INVISIBLE keeps the bar's space in the layout, so the grid does not shift when select
        // mode shows it.
        bottom_layout.setVisibility(View.INVISIBLE);
        delete_imageview = findViewById(R.id.delete_imageview);
        media_count_textview = findViewById(R.id.media_count_textview);
        share_textview = findViewById(R.id.share_textview);
    }

    private void initData() {
        ImageSaveUtil imageSaveUtil = new ImageSaveUtil(this);
        List<MediaModelInfo> imageInfoList = imageSaveUtil.scanSavedImages();
        List<MediaModelInfo> mediaModelInfoList = new ArrayList<>();
        for (MediaModelInfo imageInfo : imageInfoList) {
            RXHLog.logCustomMessage("imageInfo.fileName:"+imageInfo.fileName);
            // A file whose name carries no parsable stamp gets -1, which puts it after every dated
            // item in the descending sort below.
            imageInfo.timestamp = extractTimeFromFilename(imageInfo.fileName);
            mediaModelInfoList.add(imageInfo);
        }
        VideoSaveUtil videoSaveUtil = new VideoSaveUtil(this);
        List<MediaModelInfo> videoInfoList = videoSaveUtil.scanSavedVideos();
        for (MediaModelInfo videoInfo : videoInfoList) {
            RXHLog.logCustomMessage("videoInfo.fileName:"+videoInfo.fileName);
            videoInfo. timestamp = extractTimeFromFilename(videoInfo.fileName);
            // Thumbnails are looked up in the first_frame_image folder under the app-specific
            // external Pictures directory.
            File appSpecificExternalDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File destinationDirectory = new File(appSpecificExternalDir, "first_frame_image");

            if (destinationDirectory.exists()) {
                // Find the corresponding image file
                String videoFilename = videoInfo.fileName;
                // String.replace swaps every ".mp4" in the name, so clip.mp4 maps to clip.jpg; a
                // name without that text is used unchanged.
                String imageFilename = videoFilename.replace(".mp4", ".jpg"); // Assuming the same base name
                File thumbnailFile = new File(destinationDirectory, imageFilename);
                // Only the folder's existence is checked here, not whether this particular
                // thumbnail file exists.
                videoInfo.fist_frame_image_path = thumbnailFile.getAbsolutePath();
            }

            mediaModelInfoList.add(videoInfo);
        }
        // Long.compare with the arguments swapped gives descending order: 2000 sorts before 1000,
        // and entries stamped -1 sink to the end.
        mediaModelInfoList.sort((o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
        adapter.setMedia_model_list(mediaModelInfoList);
        media_model_list = mediaModelInfoList;
    }

    // 提取时间戳的辅助方法
    public long extractTimeFromFilename(String filename) {
        // 定义正则表达式模式
        // 日期: (\\d{8})
        // 时间: (\\d{6})
        // 毫秒: (\\d{3})
        String pattern = "(\\d{8})_(\\d{6})_(\\d{3})";


        // 编写正则表达式
        Pattern compiledPattern = Pattern.compile(pattern);

        // 使用正则表达式匹配文件名
        Matcher matcher = compiledPattern.matcher(filename);

        // 如果找到匹配的时间戳
        if (matcher.find()) {
            // 构建时间戳字符串（日期格式 + 时间格式 + 毫秒）
            String timestamp = String.format("%s %s %s", matcher.group(1), matcher.group(2), matcher.group(3));

            // 定义时间戳格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss SSS", Locale.getDefault());

            // find takes the first run of 8 digits, 6 digits and 3 digits joined by underscores
            // anywhere in the name. The groups are rejoined with spaces and parsed as
            // year-month-day, hour-minute-second and milliseconds in the default time zone, giving
            // epoch milliseconds.
            try {
                // 解析时间戳字符串，返回对应的时间戳（以毫秒为单位）
                return sdf.parse(timestamp).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                // The same -1 is returned when parsing fails and when no stamp is found, so
                // callers cannot tell the two cases apart.
                return -1; // 返回-1表示解析失败
            }
        } else {
            return -1; // 返回-1表示文件名不包含时间戳
        }
    }

    private void initListener() {
        share_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RXHLog.logCustomMessage("share_textview clicked");
                List<MediaModelInfo> selected_media_list = new ArrayList<>();
                // The selected items are collected in list order while counting how many of them
                // are videos.
                int video_count = 0;
                for (MediaModelInfo mediaModelInfo : media_model_list) {
                    if (mediaModelInfo.isSelected) {
                        selected_media_list.add(mediaModelInfo);
                        if(mediaModelInfo.is_video) {
                            video_count += 1;
                        }
                    }
                }
                if(selected_media_list.size() == 0) {
                    Toast.makeText(MediaLibraryCenterActivity.this, getString(R.string.Please_select_the_content_to_share), Toast.LENGTH_SHORT).show();
                } else {
                    RXHLog.logCustomMessage("selected_media_list.size():" + selected_media_list.size());
                    RXHLog.logCustomMessage("video_count:" + video_count);
                    // Any video in the selection limits sharing to that one file. For example, one
                    // video plus two images gives a size of 3, so only the toast appears.
                    if(video_count >= 1) {
                        if(selected_media_list.size() > 1) {
                            Toast.makeText(MediaLibraryCenterActivity.this, getString(R.string.Please_select_a_single_video_to_share), Toast.LENGTH_SHORT).show();
                        } else {
                            // With at least one video counted and a selection size of 1, the
                            // single selected item is that video.
                            String videoPath = selected_media_list.get(0).filePath;
                            ShareUtils.shareFile(MediaLibraryCenterActivity.this, videoPath, "video/mp4");
                        }

                    } else {
                        ArrayList<String> selected_media_list_image = new ArrayList<>();
                        for (MediaModelInfo mediaModelInfo : selected_media_list) {
                            selected_media_list_image.add(mediaModelInfo.filePath);
                        }
                        // A single image uses the one-file share; two or more go through the
                        // multiple-image share, all typed as image/jpeg.
                        if(selected_media_list_image.size() == 1) {
                            ShareUtils.shareFile(MediaLibraryCenterActivity.this, selected_media_list_image.get(0), "image/jpeg");
                        } else {
                            ShareUtils.shareMultipleImages(MediaLibraryCenterActivity.this, selected_media_list_image, "image/jpeg");
                        }

                    }
                }
            }
        });
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Context context = recyclerView.getContext();
                if(context != null) {
                    // Glide loads are paused while the grid is dragged or settling and resumed
                    // once it is idle, so cells that scroll past quickly do not start loads.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(context).resumeRequests();
                    } else if(newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                            newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        Glide.with(context).pauseRequests();
                    }
                }
            }
        });
        select_textview.setOnClickListener(view -> {
            // Leaving select mode hides the bar but keeps the isSelected flags; they are cleared
            // only the next time select mode is entered.
            if(is_select_mode) {
                is_select_mode = false;
                select_textview.setText(R.string.choose);
                bottom_layout.setVisibility(View.INVISIBLE);
            } else {
                is_select_mode = true;
                select_textview.setText(R.string.cancel);
                bottom_layout.setVisibility(View.VISIBLE);
                // 去除所有条目的选中状态
                for (MediaModelInfo mediaModelInfo : media_model_list) {
                    mediaModelInfo.isSelected = false;
                }
                updateMediaCountTextView(); // 更新选中数
            }
            // Runs in both branches, so the adapter is told the new mode on every toggle.
            adapter.setIs_select_mode(is_select_mode);
        });
        back_imageview.setOnClickListener(v -> finish());
        select_all_imageview.setOnClickListener(v -> {
            // 检查 media_model_list 是否每一个 MediaModelInfo 的 isSelected 都为 true
            boolean allSelected = true;
            // An empty list counts as all selected, so a tap then changes nothing and the count
            // stays at 0.
            for (MediaModelInfo mediaModelInfo : media_model_list) {
                if (!mediaModelInfo.isSelected) {
                    allSelected = false;
                    break;
                }
            }
            // 遍历 media_model_list 中的所有 MediaModelInfo 对象
            for (MediaModelInfo mediaModelInfo : media_model_list) {
                // If every item is already selected, the tap clears them all; otherwise it selects
                // all. For example, 3 of 5 selected becomes 5 of 5, and a second tap gives 0.
                if (allSelected) {
                    mediaModelInfo.isSelected = false;
                } else {
                    mediaModelInfo.isSelected = true;
                }
            }
            // fresh adapter data
            adapter.notifyDataSetChanged();
            updateMediaCountTextView(); // 更新选中数
        });
        delete_imageview.setOnClickListener(v -> {
            List<MediaModelInfo> selected_media_list = new ArrayList<>();
            for (MediaModelInfo mediaModelInfo : media_model_list) {
                if (mediaModelInfo.isSelected) {
                    selected_media_list.add(mediaModelInfo);
                }
            }
            // The selection is gathered first so that an empty selection only shows a toast and
            // deletes nothing.
            if(selected_media_list.size() == 0) {
                Toast.makeText(MediaLibraryCenterActivity.this, getString(R.string.Please_select_the_image_to_be_deleted), Toast.LENGTH_SHORT).show();
            } else {
                //删除
                // 从 media_model_list 中删除选中的条目
                media_model_list.removeAll(selected_media_list);
                // fresh adapter data
                adapter.notifyDataSetChanged();
                // delete image and video
                List<Uri> imagesToDeleteList = new ArrayList<>();
                // Items are split by is_video so each store's delete helper receives only its own
                // URIs; the imageUri field is what gets passed for videos as well as images.
                List<Uri> videos_list = new ArrayList<>();
                List<MediaModelInfo> list_video = new ArrayList<>();
                for (MediaModelInfo mediaModelInfo : selected_media_list) {
                    if(!mediaModelInfo.is_video) {
                        imagesToDeleteList.add(mediaModelInfo.imageUri);
                    } else {
                        videos_list.add(mediaModelInfo.imageUri);
                        list_video.add(mediaModelInfo);
                    }
                }
                ImageSaveUtil imageSaveUtil = new ImageSaveUtil(this);
                imageSaveUtil.deleteMultipleImages(imagesToDeleteList);
                VideoSaveUtil videoSaveUtil = new VideoSaveUtil(this);
                videoSaveUtil.deleteMultiple_videos(videos_list);
                // delete first frame image
                for (MediaModelInfo mediaModelInfo : list_video) {
                    // Each deleted video also has its first-frame jpg removed from app storage; a
                    // failed delete is only logged.
                    String first_frame_image_path = mediaModelInfo.fist_frame_image_path;
                    File imageFile = new File(first_frame_image_path);
                    boolean isDeleted = imageFile.delete();
                    if (isDeleted) {
                        RXHLog.logCustomMessage("第一帧文件删除成功: " + first_frame_image_path);
                    } else {
                        RXHLog.logCustomMessage("第一帧文件删除失败: " + first_frame_image_path);
                    }
                }


                // Deleting always ends select mode, with the same view changes as the cancel
                // branch of the select toggle.
                is_select_mode = false;
                select_textview.setText(R.string.choose);
                bottom_layout.setVisibility(View.INVISIBLE);
                adapter.setIs_select_mode(is_select_mode);
            }
        });
        adapter.setOnItemClickListener(new MediaLibraryCenterRecyclerviewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if(is_select_mode) {
                    // In select mode this handler only recounts the flags; the flag on the tapped
                    // item is not changed here.
                    updateMediaCountTextView(); // 更新选中数
                } else {
                    //jump to detail view activity
                    MediaModelInfo media_model_info = media_model_list.get(position);
                    if(!media_model_info.is_video) {
                        Intent intent = new Intent(MediaLibraryCenterActivity.this, ViewPictureDetailActivity.class);

                        // Only images go to the pager. imageUriString is filled in on each one so
                        // the receiving screen has a string form of its URI after the list is
                        // serialized into the extra.
                        List<MediaModelInfo> imageInfoList = new ArrayList<>();
                        for (MediaModelInfo mediaModelInfo : media_model_list) {
                            if(!mediaModelInfo.is_video) {
                                mediaModelInfo.imageUriString = mediaModelInfo.imageUri.toString();
                                imageInfoList.add(mediaModelInfo);
                            }
                        }
                        // indexOf maps the tapped position in the mixed list to its index among
                        // images only. With [video, image A, image B], tapping position 2 gives 1.
                        int true_position = imageInfoList.indexOf(media_model_info);
                        intent.putExtra("imageInfoList", (Serializable) imageInfoList);
                        intent.putExtra("position", true_position);
                        RXHLog.logCustomMessage("imageInfoList: "+imageInfoList);
                        RXHLog.logCustomMessage("position: "+true_position);
                        MediaLibraryCenterActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(MediaLibraryCenterActivity.this, LocalVideoPlayActivity.class);
                        // The player parses this string back into a Uri.
                        intent.putExtra("video_uri", media_model_info.imageUri.toString());
                        MediaLibraryCenterActivity.this.startActivity(intent);
                    }
                }
            }
        });

    }

    // 更新 TextView 的方法
    private void updateMediaCountTextView() {
        int selected_count = 0;
        for (MediaModelInfo mediaModelInfo : media_model_list) {
            if (mediaModelInfo.isSelected) {
                selected_count += 1;
            }
        }
        String selects_count_str = String.valueOf(selected_count);
        // 使用参数化字符串资源
        String text = getString(R.string.File_Show_Manager_Title_Select, selects_count_str);
        media_count_textview.setText(text);
    }

}
