package kr.dratenor.b2b;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_bg = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f04001b;

    public static int ic_stat = 0x7f04001c;

    public static int dratenor_logo = 0x7f04002a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int gcm_defaultSenderId = 0x7f0a0021;

    public static int google_api_key = 0x7f0a0022;

    public static int google_app_id = 0x7f0a0023;

    public static int google_crash_reporting_api_key = 0x7f0a0024;

    public static int google_storage_bucket = 0x7f0a0025;

    public static int project_id = 0x7f0a0063;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dratenor = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
  }
}
