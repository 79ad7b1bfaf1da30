package com.rentarel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f050021;
    public static int icon_bg = 0x7f05003a;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_fg = 0x7f07005d;
    public static int logo = 0x7f07005f;
    public static int logo_gray = 0x7f070060;
    public static int splash = 0x7f07006e;
    public static int splash_logo = 0x7f07006f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001d;
    public static int asset_statements = 0x7f0d001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_Midas = 0x7f0e010a;
    public static int Theme_Midas_Splash = 0x7f0e010b;

    private style() {}
  }

  public static final class xml {
    public static int filepaths = 0x7f100000;

    private xml() {}
  }
}
