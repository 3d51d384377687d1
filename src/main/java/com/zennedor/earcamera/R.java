package com.zennedor.earcamera;

/**
 * Wrapper class for all auto-generated project resources
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f050021;

    public static int white=0x7f0502e6;

    private color() {}
  }

  public static final class drawable {
    public static int selector_ear=0x7f0700da;

    public static int selector_record_video=0x7f0700db;

    public static int selector_rotate=0x7f0700dc;

    public static int selector_take_photo=0x7f0700dd;

    private drawable() {}
  }

  public static final class id {
    public static int agree_button=0x7f080047;

    public static int animation_textview=0x7f08004f;

    public static int app_icon_imageview=0x7f080052;

    public static int app_version_textview=0x7f080053;

    public static int app_version_title_textview=0x7f080054;

    public static int back_imageview=0x7f08005c;

    public static int battery_imageview=0x7f08005f;

    public static int bottom_control_layout=0x7f080065;

    public static int bottom_layout=0x7f080066;

    public static int bottom_lineview=0x7f080067;

    public static int camera_preview_textureview=0x7f08006f;

    public static int center_vertical_guide2=0x7f080077;

    public static int circle_mask_view=0x7f08007f;

    public static int connect_device_wifi_guide_imageview=0x7f080088;

    public static int content_textview=0x7f08008d;

    public static int delete_imageview=0x7f08009d;

    public static int device_icon_imageview=0x7f0800a5;

    public static int device_version_textview=0x7f0800a6;

    public static int device_version_title_textview=0x7f0800a7;

    public static int disagree_button=0x7f0800af;

    public static int download_imageview=0x7f0800b1;

    public static int go_home_imageview=0x7f0800de;

    public static int go_to_connect_wifi_layout=0x7f0800df;

    public static int imageview=0x7f0800f2;

    public static int jpegglsurfaceview=0x7f0800fb;

    public static int light2_imageview=0x7f080103;

    public static int light_imageview=0x7f080104;

    public static int load_progress_layout=0x7f08010a;

    public static int lock2_imageview=0x7f08010b;

    public static int lock_imageview=0x7f08010c;

    public static int main=0x7f08010e;

    public static int media_count_textview=0x7f080128;

    public static int name_textview=0x7f08014b;

    public static int navigation_layout=0x7f080153;

    public static int ok_textview=0x7f080160;

    public static int open_wifi_set_textview=0x7f080171;

    public static int phone_camera_video_Content_layout=0x7f080180;

    public static int photoView=0x7f080181;

    public static int photo_library_imageview=0x7f080182;

    public static int photo_libraty_imageview=0x7f080183;

    public static int privacy_layout=0x7f080188;

    public static int record_red_view=0x7f08018d;

    public static int record_video_imageview=0x7f08018e;

    public static int recyclerview=0x7f080190;

    public static int right_ear_imageview=0x7f080195;

    public static int rotato_imageview=0x7f080198;

    public static int select_all_imageview=0x7f0801af;

    public static int select_imageview=0x7f0801b1;

    public static int select_textview=0x7f0801b2;

    public static int set_imageview=0x7f0801b5;

    public static int share_textview=0x7f0801b6;

    public static int soft_version_imageview=0x7f0801c5;

    public static int sub_textview=0x7f0801db;

    public static int switch_site_imageview=0x7f0801df;

    public static int take_photo_imageview=0x7f0801ee;

    public static int textureview=0x7f0801ff;

    public static int title_textview=0x7f080204;

    public static int top_show_type2_layout=0x7f080208;

    public static int tv_title=0x7f080212;

    public static int type_1_index_1_textview=0x7f080213;

    public static int type_1_index_2_textview=0x7f080214;

    public static int type_1_index_3_textview=0x7f080215;

    public static int type_1_index_4_textview=0x7f080216;

    public static int type_2_index_1_textview=0x7f080217;

    public static int type_2_index_2_textview=0x7f080218;

    public static int type_2_index_3_textview=0x7f080219;

    public static int type_2_index_4_textview=0x7f08021a;

    public static int version_content_layout=0x7f080220;

    public static int version_layout=0x7f080221;

    public static int videoView=0x7f080223;

    public static int video_content_layout=0x7f080224;

    public static int video_play_imageview=0x7f080225;

    public static int video_record_info_layout=0x7f080226;

    public static int video_record_time_textview=0x7f080227;

    public static int video_show_type_1_layout=0x7f080228;

    public static int video_show_type_1_textview=0x7f080229;

    public static int video_show_type_2_layout=0x7f08022a;

    public static int video_show_type_2_textview=0x7f08022b;

    public static int viewPager=0x7f08022c;

    public static int webview=0x7f080235;

    public static int wifi_is_close_layout=0x7f080237;

    public static int wifi_is_close_textview=0x7f080238;

    private id() {}
  }

  public static final class layout {
    public static int activity_applaunch=0x7f0b001c;

    public static int activity_device_play=0x7f0b001d;

    public static int activity_go_to_connect_device=0x7f0b001e;

    public static int activity_local_video_play=0x7f0b001f;

    public static int activity_main=0x7f0b0020;

    public static int activity_media_library_center=0x7f0b0021;

    public static int activity_set=0x7f0b0022;

    public static int activity_txblack_device_play=0x7f0b0023;

    public static int activity_view_picture_detail=0x7f0b0024;

    public static int activity_web_view=0x7f0b0025;

    public static int item_media_library_center_recyclerview_item_layout=0x7f0b0036;

    public static int item_picture_view_page2_image=0x7f0b0037;

    public static int item_set_recyclerview=0x7f0b0038;

    private layout() {}
  }

  public static final class mipmap {
    public static int ai_ear_camera_icon=0x7f0d0000;

    public static int app_icon=0x7f0d0001;

    public static int app_launch_image=0x7f0d0002;

    public static int back_white=0x7f0d0003;

    public static int battery_level_100=0x7f0d0004;

    public static int battery_level_25=0x7f0d0005;

    public static int battery_level_50=0x7f0d0006;

    public static int battery_level_75=0x7f0d0007;

    public static int battery_level_charge=0x7f0d0008;

    public static int connect_device_wifi_guide=0x7f0d0009;

    public static int enter_home_icon=0x7f0d000a;

    public static int light_icon_select=0x7f0d000b;

    public static int light_icon_unselect=0x7f0d000c;

    public static int local_video_play_icon=0x7f0d000d;

    public static int luck_icon=0x7f0d000e;

    public static int media_delete_icon=0x7f0d000f;

    public static int media_download_icon=0x7f0d0010;

    public static int media_library_select_all_icon=0x7f0d0011;

    public static int media_library_select_background=0x7f0d0012;

    public static int media_select_icon=0x7f0d0013;

    public static int no_device_connect=0x7f0d0014;

    public static int photo_library_icon=0x7f0d0015;

    public static int record_video_icon_select=0x7f0d0016;

    public static int record_video_icon_unselect=0x7f0d0017;

    public static int right_arrow_icon=0x7f0d0018;

    public static int right_ear_icon_select=0x7f0d0019;

    public static int right_ear_icon_unselect=0x7f0d001a;

    public static int rotate_icon_select=0x7f0d001b;

    public static int rotate_icon_unselect=0x7f0d001c;

    public static int soft_version_icon=0x7f0d001d;

    public static int success_green=0x7f0d001e;

    public static int take_photo_icon=0x7f0d001f;

    public static int take_photo_icon_select=0x7f0d0020;

    public static int top_right_set=0x7f0d0021;

    public static int txblack_icon=0x7f0d0022;

    public static int unluck_icon=0x7f0d0023;

    public static int video_play_switch_location=0x7f0d0024;

    public static int yellow_4_corner_background=0x7f0d0025;

    public static int zoom_in_icon=0x7f0d0026;

    public static int zoom_out_icon=0x7f0d0027;

    private mipmap() {}
  }

  public static final class string {
    public static int Agree=0x7f0f0000;

    public static int Bluetooth_must_be_turned_on_to_scan_devices=0x7f0f0001;

    public static int Camera_permission_required_to_preview=0x7f0f0002;

    public static int Disagreenquitapp=0x7f0f0003;

    public static int Ear_Cleaning_Mode=0x7f0f0004;

    public static int Failed_to_create_recording_file=0x7f0f0005;

    public static int File_Show_Manager_Title_Select=0x7f0f0006;

    public static int Focus=0x7f0f0007;

    public static int In_the_search_device=0x7f0f0008;

    public static int Low_battery_alert=0x7f0f0009;

    public static int Permission_required_to_scan_Bluetooth_devices=0x7f0f000a;

    public static int Please_select_a_single_video_to_share=0x7f0f000b;

    public static int Please_select_the_content_to_share=0x7f0f000c;

    public static int Please_select_the_image_to_be_deleted=0x7f0f000d;

    public static int Please_turn_on_Wi_Fi=0x7f0f000e;

    public static int Portrait_Mode=0x7f0f000f;

    public static int Privacy_Policy=0x7f0f0010;

    public static int Save_failed=0x7f0f0011;

    public static int Settings=0x7f0f0012;

    public static int Share=0x7f0f0013;

    public static int Storage_permission_denied=0x7f0f0014;

    public static int The_image_has_been_saved_to_the_album=0x7f0f0015;

    public static int Unable_to_open_Wi_Fi_settings=0x7f0f0016;

    public static int Video_Preview=0x7f0f0017;

    public static int Waiting_for_Wi_Fi=0x7f0f0018;

    public static int Wide_angle=0x7f0f0019;

    public static int Your_devices_battery_is_almost_depleted_Please_charge_it_promptly=0x7f0f001a;

    public static int app_name=0x7f0f0037;

    public static int cancel=0x7f0f003f;

    public static int choose=0x7f0f0043;

    public static int confirm=0x7f0f0045;

    public static int current_app_version=0x7f0f0046;

    public static int current_device_version=0x7f0f0047;

    public static int disconnect_device=0x7f0f0048;

    public static int exit_app=0x7f0f004b;

    public static int go_to_connect=0x7f0f004f;

    public static int media_libraty=0x7f0f0079;

    public static int privacy_agreen_content=0x7f0f00bd;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_EarCamera=0x7f100059;

    public static int Theme_EarCamera=0x7f100228;

    public static int Theme_EarCamera_Launch_Solid=0x7f100229;

    public static int Theme_EarCamera_Launch_transparent=0x7f10022a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f120000;

    public static int data_extraction_rules=0x7f120001;

    public static int file_paths=0x7f120002;

    public static int network_security_config=0x7f120003;

    private xml() {}
  }
}
