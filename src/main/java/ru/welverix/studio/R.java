package ru.welverix.studio;

public final class R {

  private R() {
  }

  public static final class drawable {

    private drawable() {
    }

    public static int ic_launcher_legacy=2131230896;
    public static int ic_stat_studio=2131230897;
  }

  public static final class id {

    private id() {
    }

    public static int studio_player=2131362045;
  }

  public static final class layout {

    private layout() {
    }

    public static int studio_player_view=2131558479;
  }

  public static final class raw {

    private raw() {
    }

    public static int isrg_root_x1=2131689472;
  }

  public static final class string {

    private string() {
    }

    public static int app_name=2131755038;
  }

  public static final class style {

    private style() {
    }

    public static int Theme_Studio=2131820885;
  }

  public static final class xml {

    private xml() {
    }

    public static int file_paths=2131951616;
    public static int network_security_config=2131951618;
  }
}
