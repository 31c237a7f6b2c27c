package space.mana.smartbag;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;
    public static int ic_bg = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int bag_mark = 0x7f040000;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_stat_bag = 0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Theme_SmartBag = 0x7f0a0008;
  }
}
