package com.eltabex.baymedia;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bm_background = 0x7f030002;
    public static int bm_lime = 0x7f030003;
    public static int bm_primary = 0x7f030004;
    public static int ic_launcher_background = 0x7f03000e;
    public static int pj_logo_blue = 0x7f030012;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_brand_mark = 0x7f050052;
    public static int ic_launcher_foreground = 0x7f050059;
    public static int ic_notification = 0x7f05005a;
  }

  public static final class font {
    private font() {}

    public static int jakarta_bold = 0x7f060000;
    public static int jakarta_extrabold = 0x7f060001;
    public static int jakarta_medium = 0x7f060002;
    public static int jakarta_regular = 0x7f060003;
    public static int jakarta_semibold = 0x7f060004;
    public static int vazirmatn_bold = 0x7f060006;
    public static int vazirmatn_medium = 0x7f060007;
    public static int vazirmatn_regular = 0x7f060008;
    public static int vazirmatn_semibold = 0x7f060009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_BayMedia = 0x7f0d002f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0f0000;
  }
}
