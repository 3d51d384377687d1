/*
 * Robolectric tests save photos and videos through the app's own save helpers into the media store
 * that Phone installs before each test, then open the media library and drive its grid. They check
 * the newest-first order, selection mode and its counter, deletion from both the store and the
 * disk, the share rules, and the photo viewer and video player opened from a cell. Each activity
 * is opened through open, which records its controller so tearDown destroys all of them. The
 * library field is set by openLibrary, and the cell, click, count and shared helpers read it, so
 * they need openLibrary to run first.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.Image.ImageSaveUtil;
import com.zennedor.earcamera.Tool.Image.VideoSaveUtil;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The media library over the media store stand-in, the photo viewer, the video player. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryCenterActivityTest {
    /**
     * The Robolectric application, used as the Context for the save helpers and as the owner of
     * the external files directory for covers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened in a test, the library plus any viewer or player, so teardown can
     * pause, stop, and destroy each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MediaLibraryCenterActivity library;

    @Before
    public void setUp() {
        Phone.installMediaStore();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
    }

    /** A photo saved the way the photo button saves it; names carry the millisecond, so saves are spaced. */
    private void savePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The save helper returns false on failure, and this assertion stops the test there rather
        // than letting it open an incomplete library.
        assertTrue(new ImageSaveUtil(app).saveImageToGallery(bitmap));
        Thread.sleep(5);
    }

    /** A video saved the way the record button saves it: media store output, then its cover. */
    private File saveVideo() throws Exception {
        // prepareOutput creates the media store entry and returns its file descriptor together
        // with the timestamp used in the entry's name.
        VideoSaveUtil.Output out = new VideoSaveUtil(app).prepareOutput();
        // AutoCloseOutputStream closes the descriptor when the stream closes, which completes the
        // video entry.
        try (OutputStream video = new ParcelFileDescriptor.AutoCloseOutputStream(out.pfd)) {
            // Eight bytes form a bare MP4 box header: a size of 8, then the type "ftyp".
            video.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        }
        // The cover is named with the same timestamp as the video, so the library can match one to
        // the other; the deletion test then checks that it has been removed.
        File cover = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "first_frame_image/video_" + out.timestamp + ".jpg");
        // The first_frame_image subfolder may not exist yet; mkdirs returns false when it already
        // does, and that result is ignored.
        cover.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        try (OutputStream jpeg = new FileOutputStream(cover)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        Thread.sleep(5);
        return cover;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup brings the activity to resumed, and the Intent passed in is the one the activity
        // receives as its starting Intent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private void openLibrary() {
        library = open(MediaLibraryCenterActivity.class, new Intent(app, MediaLibraryCenterActivity.class));
    }

    private View cell(int position) {
        RecyclerView grid = library.findViewById(R.id.recyclerview);
        // Idling 50 ms lets the RecyclerView lay out and bind; a position that is still unbound
        // yields a null holder and a NullPointerException here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        library.findViewById(id).performClick();
    }

    private String count() {
        return ((TextView) library.findViewById(R.id.media_count_textview)).getText().toString();
    }

    /** The Intent the chooser was asked to share; null when nothing was shared. */
    private Intent shared() {
        Intent chooser = shadowOf(library).getNextStartedActivity();
        if (chooser == null) return null;
        // Sharing always goes through a chooser, so the Intent actually shared is the one wrapped
        // in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void libraryListsNewestFirstAndDeletesSelection() throws Exception {
        // Saved in the order photo, video, photo; newest first, position 0 is the later photo, 1
        // the video and 2 the earlier photo.
        savePhoto();
        File cover = saveVideo();
        savePhoto();
        openLibrary();

        RecyclerView grid = library.findViewById(R.id.recyclerview);
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Only the video cell, position 1, shows the play overlay.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, cell(i).findViewById(R.id.video_play_imageview).getVisibility());
        }
        ImageView videoThumb = cell(1).findViewById(R.id.imageview);
        // The video thumbnail is loaded from the cover asynchronously, so this waits for the
        // drawable instead of asserting it at once.
        Phone.idleUntil(() -> videoThumb.getDrawable() != null, 10000);

        click(R.id.select_textview);
        assertEquals(View.VISIBLE, library.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.select_imageview).getVisibility());
        assertEquals("0 selected", count());
        // The select-all button toggles: the first tap selects all 3, the second clears them back
        // to 0.
        click(R.id.select_all_imageview);
        assertEquals("3 selected", count());
        click(R.id.select_all_imageview);
        assertEquals("0 selected", count());
        click(R.id.delete_imageview);
        // Deleting with nothing selected shows a toast and leaves the items in place.
        assertEquals(library.getString(R.string.Please_select_the_image_to_be_deleted), ShadowToast.getTextOfLatestToast());

        // Saved photo names carry their save time, so the greatest name is the newest photo, the
        // one that must survive.
        String newest = new ImageSaveUtil(app).scanSavedImages().stream().map(p -> p.fileName).max(String::compareTo).get();
        cell(1).performClick();
        // Cells 1 and 2 are the video and the older photo, so the newest photo is the one left.
        cell(2).performClick();
        assertEquals("2 selected", count());
        click(R.id.delete_imageview);

        assertEquals(1, grid.getAdapter().getItemCount());
        List<MediaModelInfo> photos = new ImageSaveUtil(app).scanSavedImages();
        assertEquals(1, photos.size());
        assertEquals(newest, photos.get(0).fileName);
        assertTrue(new VideoSaveUtil(app).scanSavedVideos().isEmpty());
        // Deletion also removes the files under DCIM/AISEE, leaving one image and no video.
        File[] left = new File(Environment.getExternalStorageDirectory(), "DCIM/AISEE/Image").listFiles();
        assertEquals(1, left.length);
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "DCIM/AISEE/Video").listFiles().length);
        assertFalse(cover.exists());
        // After deleting, selection mode ends: the button reads choose again, and the bottom bar
        // and check marks are hidden.
        assertEquals(library.getString(R.string.choose), ((TextView) library.findViewById(R.id.select_textview)).getText().toString());
        assertEquals(View.INVISIBLE, library.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(View.GONE, cell(0).findViewById(R.id.select_imageview).getVisibility());
    }

    @Test
    public void shareRules() throws Exception {
        savePhoto();
        saveVideo();
        savePhoto();
        openLibrary();
        click(R.id.select_textview);

        click(R.id.share_textview);
        assertEquals(library.getString(R.string.Please_select_the_content_to_share), ShadowToast.getTextOfLatestToast());
        // With nothing selected, no chooser starts, so shared returns null.
        assertNull(shared());

        // Cell 1 is the video, so the first share is a single video.
        cell(1).performClick();
        click(R.id.share_textview);
        Intent video = shared();
        assertEquals(Intent.ACTION_SEND, video.getAction());
        assertEquals("video/mp4", video.getType());
        Uri videoUri = video.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zennedor.earcamera.fileprovider", videoUri.getAuthority());
        // The video's content Uri comes from the app's FileProvider and ends in the file name the
        // media store lists.
        assertEquals(new VideoSaveUtil(app).scanSavedVideos().get(0).fileName, videoUri.getLastPathSegment());

        // Adding photo 0 to the selected video makes a mixed selection, which the screen refuses
        // with a toast.
        cell(0).performClick();
        click(R.id.share_textview);
        assertEquals(library.getString(R.string.Please_select_a_single_video_to_share), ShadowToast.getTextOfLatestToast());
        assertNull(shared());

        // Tapping the video again deselects it, leaving only photo 0 selected.
        cell(1).performClick();
        click(R.id.share_textview);
        Intent photo = shared();
        assertEquals(Intent.ACTION_SEND, photo.getAction());
        assertEquals("image/jpeg", photo.getType());
        assertNotNull(photo.getParcelableExtra(Intent.EXTRA_STREAM));

        // Adding the older photo makes two photos, which are shared as one multiple send holding 2
        // Uris.
        cell(2).performClick();
        click(R.id.share_textview);
        Intent photos = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, photos.getAction());
        assertEquals("image/jpeg", photos.getType());
        List<Uri> uris = photos.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith("content://com.zennedor.earcamera.fileprovider/"));
    }

    @Test
    public void orderFollowsFileNameTimeAndUntimedNamesGoLast() throws Exception {
        savePhoto();
        // Rows are inserted straight into the store: one name with no time in it, and one in the
        // IMG_ pattern that parses to a time earlier than the freshly saved photo.
        for (String name : new String[]{"holiday.jpg", "IMG_20200101_120000_000.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/AISEE/Image");
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        openLibrary();

        cell(0).performClick();
        @SuppressWarnings("unchecked")
        List<MediaModelInfo> shown = (List<MediaModelInfo>) shadowOf(library).getNextStartedActivity().getSerializableExtra("imageInfoList");
        assertTrue(shown.get(0).fileName.startsWith("IMG_2"));
        assertEquals("IMG_20200101_120000_000.jpg", shown.get(1).fileName);
        assertEquals("holiday.jpg", shown.get(2).fileName);
        // A name with no parsable time gives -1, which sorts it after every timed name.
        assertEquals(-1, library.extractTimeFromFilename("holiday.jpg"));
    }

    @Test
    public void tappingPhotoOpensViewerAmongPhotosOnly() throws Exception {
        savePhoto();
        saveVideo();
        savePhoto();
        openLibrary();

        // Cell 2 is the older of the two photos, because the newest is at position 0 and the video
        // at 1.
        cell(2).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(ViewPictureDetailActivity.class.getName(), intent.getComponent().getClassName());
        ViewPictureDetailActivity viewer = open(ViewPictureDetailActivity.class, intent);
        TextView title = viewer.findViewById(R.id.tv_title);
        // The viewer holds only the two photos, not the video, and titles them with a 1-based
        // position over the total.
        assertEquals("2/2", title.getText().toString());
        ((ViewPager2) viewer.findViewById(R.id.viewPager)).setCurrentItem(0);
        assertEquals("1/2", title.getText().toString());
    }

    @Test
    public void tappingVideoPlaysItAndKeepsItsPlace() throws Exception {
        saveVideo();
        openLibrary();

        cell(0).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(LocalVideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        String uri = new VideoSaveUtil(app).scanSavedVideos().get(0).imageUriString;
        // Built here rather than through open because the test needs the controller itself for
        // pause, resume, and recreate; it is added to the list by hand so teardown still destroys
        // it.
        ActivityController<LocalVideoPlayActivity> player = Robolectric.buildActivity(LocalVideoPlayActivity.class, intent).setup();
        controllers.add(player);
        VideoView video = player.get().findViewById(R.id.videoView);
        // The player is given the media store Uri of the saved video and starts playing it at
        // once.
        assertEquals(uri, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        video.seekTo(1500);
        // A pause and resume while playing keeps playback going at the position it had reached,
        // 1500 ms.
        player.pause().resume();
        assertTrue(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());
        video.pause();
        // A video the user paused stays paused after a resume.
        player.pause().resume();
        assertFalse(video.isPlaying());
        // Back on screen the player is prepared again; the paused video stays paused.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(video.isPlaying());

        // The position, 1500 ms, survives the activity being recreated.
        player.recreate();
        VideoView again = player.get().findViewById(R.id.videoView);
        assertEquals(1500, again.getCurrentPosition());
    }
}
