package com.seldazo;

public final class R {
  private R() {}

  public static final class color {
    /**
     * 强调色
     */
    public static int accent = 0x7f050019;

    public static int background = 0x7f05001e;

    public static int background_dark = 0x7f05001f;

    public static int black = 0x7f050024;

    public static int divider = 0x7f05005d;

    public static int divider_dark = 0x7f05005e;

    public static int emotion_angry = 0x7f05005f;

    public static int emotion_disgust = 0x7f050060;

    public static int emotion_fear = 0x7f050061;

    public static int emotion_happy = 0x7f050062;

    public static int emotion_neutral = 0x7f050063;

    public static int emotion_sad = 0x7f050064;

    public static int emotion_surprise = 0x7f050065;

    public static int primary = 0x7f0502f9;

    public static int primary_dark = 0x7f0502fa;

    public static int purple_200 = 0x7f050303;

    public static int purple_500 = 0x7f050304;

    public static int purple_700 = 0x7f050305;

    public static int status_error = 0x7f05030c;

    public static int status_info = 0x7f05030d;

    public static int status_success = 0x7f05030e;

    public static int status_warning = 0x7f05030f;

    public static int surface = 0x7f050310;

    public static int surface_dark = 0x7f050311;

    public static int teal_200 = 0x7f050318;

    public static int teal_700 = 0x7f050319;

    public static int text_primary = 0x7f05031a;

    public static int text_primary_dark = 0x7f05031b;

    public static int text_secondary = 0x7f05031c;

    public static int text_secondary_dark = 0x7f05031d;

    public static int white = 0x7f050320;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070090;

    private drawable() {}
  }

  public static final class id {
    public static int surfaceView = 0x7f0801b0;

    public static int webview = 0x7f0801ed;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int audio_permission = 0x7f0f001e;

    public static int back = 0x7f0f001f;

    public static int camera_permission = 0x7f0f002d;

    public static int cancel = 0x7f0f002e;

    public static int confirm = 0x7f0f0033;

    public static int error = 0x7f0f0034;

    public static int loading = 0x7f0f003d;

    public static int monitor_mode = 0x7f0f0064;

    public static int network_error = 0x7f0f00a3;

    public static int permission_denied = 0x7f0f00a9;

    public static int practice_mode = 0x7f0f00aa;

    public static int reminder_mode = 0x7f0f00ab;

    public static int replay_mode = 0x7f0f00ac;

    public static int start = 0x7f0f00b3;

    public static int stop = 0x7f0f00b5;

    public static int success = 0x7f0f00b6;

    private string() {}
  }

  public static final class style {
    public static int Theme_SeldaZo = 0x7f100227;

    public static int Theme_SeldaZo_Launcher = 0x7f100228;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f120000;

    private xml() {}
  }
}
