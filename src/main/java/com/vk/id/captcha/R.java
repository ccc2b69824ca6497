package com.vk.id.captcha;

public final class R {

  private R() {
  }

  public static final class anim {

    private anim() {
    }

    public static int fade_in=2130771992;
    public static int fade_out=2130771993;
  }

  public static final class color {

    private color() {
    }

    public static int vk_background_accent=2131099752;
    public static int vk_background_modal=2131099753;
    public static int vk_background_tint=2131099754;
    public static int vk_text_contrast=2131099755;
    public static int vk_text_primary=2131099756;
    public static int vk_text_subhead=2131099757;
  }

  public static final class drawable {

    private drawable() {
    }

    public static int antenna=2131230799;
    public static int logo_vkid=2131230898;
    public static int vk_button_bg=2131230916;
    public static int vk_captcha_dialog_bg=2131230917;
    public static int vk_captcha_dialog_bg_inset=2131230918;
    public static int vk_captcha_progress_bar=2131230919;
  }

  public static final class id {

    private id() {
    }

    public static int antenna=2131361860;
    public static int error_description=2131361897;
    public static int error_title=2131361898;
    public static int progress_bar=2131362003;
    public static int retry_btn=2131362009;
    public static int vkid_logo=2131362098;
    public static int webview=2131362099;
  }

  public static final class layout {

    private layout() {
    }

    public static int vk_captcha_no_internet_fragment=2131558481;
    public static int vkcaptcha_activity=2131558482;
  }

  public static final class string {

    private string() {
    }

    public static int vk_loading_error=2131755198;
    public static int vk_loading_error_description=2131755199;
    public static int vk_retry=2131755200;
  }

  public static final class style {

    private style() {
    }

    public static int VKCaptchaTheme=2131820895;
  }
}
