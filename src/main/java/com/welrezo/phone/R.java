package com.welrezo.phone;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165299;
    public static int ic_launcher_monochrome = 2131165300;
    public static int ic_stat_call = 2131165303;
    public static int ic_stat_chat = 2131165304;
    public static int rn_edit_text_material = 2131165322;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131820544;

    private xml() {}
  }

  public static final class string {
    public static int answer = 2131623965;
    public static int app_name = 2131623966;
    public static int channel_chat = 2131624011;
    public static int channel_incoming = 2131624012;
    public static int channel_ongoing = 2131624013;
    public static int channel_sms = 2131624014;
    public static int channel_voicemail = 2131624015;
    public static int decline = 2131624035;
    public static int gcm_defaultSenderId = 2131624037;
    public static int google_api_key = 2131624038;
    public static int google_app_id = 2131624039;
    public static int google_storage_bucket = 2131624040;
    public static int hang_up = 2131624041;
    public static int incoming_call = 2131624045;
    public static int mentioned_you = 2131624049;
    public static int new_message = 2131624053;
    public static int new_message_waiting = 2131624054;
    public static int new_voicemail = 2131624055;
    public static int new_voicemail_duration = 2131624056;
    public static int ongoing_call = 2131624057;
    public static int ongoing_call_muted = 2131624058;
    public static int project_id = 2131624061;
    public static int react_native_dev_server_ip = 2131624063;
    public static int scam_likely = 2131624065;
    public static int spam_likely = 2131624068;
    public static int text_message = 2131624080;
    public static int unknown_caller = 2131624083;
    public static int voicemail = 2131624084;

    private string() {}
  }

  public static final class color {
    public static int welrezo_primary = 2131034212;
    public static int window_background = 2131034215;

    private color() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296261;

    private integer() {}
  }

  public static final class style {
    public static int AppTheme = 2131689479;

    private style() {}
  }
}
