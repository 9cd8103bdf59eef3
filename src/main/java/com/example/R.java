package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f040002;
    public static int purple_200=0x7f040020;
    public static int purple_500=0x7f040021;
    public static int purple_700=0x7f040022;
    public static int teal_200=0x7f040024;
    public static int teal_700=0x7f040025;
    public static int white=0x7f040028;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f06006c;
    public static int ic_launcher_foreground=0x7f06006d;
    public static int ic_notification=0x7f06006e;
    public static int img_app_icon=0x7f06006f;
    public static int img_hero_banner=0x7f060070;
    public static int img_poster_k_romance=0x7f060071;
    public static int img_poster_k_thriller=0x7f060072;
    public static int tv_banner=0x7f060080;
  }

  public static final class font {
    private font() {}

    public static int iransans=0x7f070000;
    public static int iransans_black=0x7f070001;
    public static int iransans_bold=0x7f070002;
    public static int iransans_light=0x7f070003;
    public static int iransans_medium=0x7f070004;
    public static int iransans_ultralight=0x7f070005;
    public static int iransansx_bold=0x7f070006;
    public static int iransansx_regular=0x7f070007;
    public static int iransansxfanum_bold=0x7f070008;
    public static int iransansxfanum_regular=0x7f070009;
  }

  public static final class id {
    private id() {}

    public static int player_view=0x7f08008d;
  }

  public static final class layout {
    private layout() {}

    public static int player_texture_view=0x7f0a001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0b0000;
    public static int ic_launcher_round=0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e0001;
    public static int default_web_client_id=0x7f0e0020;
    public static int firebase_database_url=0x7f0e005c;
    public static int gcm_defaultSenderId=0x7f0e005d;
    public static int google_api_key=0x7f0e005e;
    public static int google_app_id=0x7f0e005f;
    public static int google_crash_reporting_api_key=0x7f0e0060;
    public static int google_storage_bucket=0x7f0e0061;
    public static int project_id=0x7f0e009f;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication=0x7f0f002f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f110000;
    public static int data_extraction_rules=0x7f110001;
    public static int file_paths=0x7f110002;
  }
}
