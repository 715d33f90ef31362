package info.syvolix.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int player_banner = 2130968595;
    public static int player_icon = 2130968596;
    public static int stesha = 2130968597;
    public static int transport_audio = 2130968598;
    public static int transport_forward = 2130968599;
    public static int transport_info = 2130968600;
    public static int transport_menu = 2130968601;
    public static int transport_next = 2130968602;
    public static int transport_pause = 2130968603;
    public static int transport_play = 2130968604;
    public static int transport_previous = 2130968605;
    public static int transport_queue = 2130968606;
    public static int transport_rewind = 2130968607;
    public static int transport_subs = 2130968608;

    private drawable() {}
  }

  public static final class id {
    public static int watched_binding = 2131034187;

    private id() {}
  }

  public static final class raw {
    public static int testclip = 2131230720;

    private raw() {}
  }

  public static final class string {
    public static int allow_install = 2131296256;
    public static int auto_update_check = 2131296258;
    public static int available_version = 2131296259;
    public static int check_again = 2131296267;
    public static int check_failed = 2131296268;
    public static int checking = 2131296269;
    public static int current = 2131296270;
    public static int device_description_url = 2131296271;
    public static int diag_collecting = 2131296272;
    public static int diag_downloaded = 2131296273;
    public static int diag_error = 2131296274;
    public static int diag_receipt = 2131296275;
    public static int diag_receipt_id = 2131296276;
    public static int diag_received = 2131296277;
    public static int diag_save = 2131296278;
    public static int diag_save_failed = 2131296279;
    public static int diag_saved = 2131296280;
    public static int diag_send = 2131296281;
    public static int diag_send_confirm = 2131296282;
    public static int diag_send_failed = 2131296283;
    public static int diag_sending = 2131296284;
    public static int diag_share = 2131296285;
    public static int diag_share_failed = 2131296286;
    public static int diag_title = 2131296287;
    public static int diag_too_large = 2131296288;
    public static int download_failed = 2131296289;
    public static int download_update = 2131296290;
    public static int downloading = 2131296291;
    public static int http_url_required = 2131296301;
    public static int install_update = 2131296302;
    public static int installed_version = 2131296303;
    public static int installer_closed = 2131296304;
    public static int installer_missing = 2131296305;
    public static int interface_language = 2131296306;
    public static int later_update = 2131296307;
    public static int open_settings = 2131296308;
    public static int permission_missing = 2131296309;
    public static int ready = 2131296310;
    public static int show_update = 2131296311;
    public static int system_language = 2131296313;
    public static int torr_auth = 2131296314;
    public static int torr_back = 2131296315;
    public static int torr_buffered = 2131296316;
    public static int torr_buffering = 2131296317;
    public static int torr_connected = 2131296318;
    public static int torr_connecting = 2131296319;
    public static int torr_error = 2131296320;
    public static int torr_failed = 2131296321;
    public static int torr_metadata = 2131296322;
    public static int torr_missing = 2131296323;
    public static int torr_peers = 2131296324;
    public static int torr_preload = 2131296325;
    public static int torr_preload_percent = 2131296326;
    public static int torr_rate = 2131296327;
    public static int torr_resuming = 2131296328;
    public static int torr_retry = 2131296329;
    public static int torr_seeking = 2131296330;
    public static int torr_waiting = 2131296331;
    public static int track_test_title = 2131296332;
    public static int updates = 2131296333;
    public static int video = 2131296334;

    private string() {}
  }

  public static final class xml {
    public static int player_locales = 2131492864;
    public static int report_paths = 2131492865;
    public static int update_paths = 2131492866;

    private xml() {}
  }
}
