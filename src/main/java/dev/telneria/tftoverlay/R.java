package dev.telneria.tftoverlay;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bubble_bg = 2131165313;
        public static int chip_bg = 2131165314;
        public static int ic_dock_panel = 2131165350;
        public static int ic_launcher_foreground = 2131165352;
        public static int ic_stat_overlay = 2131165361;
        public static int panel_bg = 2131165435;
        public static int strip_bg = 2131165436;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int home_dock = 2131427373;
        public static int home_offline = 2131427374;
        public static int overlay_bubble = 2131427434;
        public static int overlay_panel = 2131427435;
        public static int row_comp = 2131427436;
        public static int row_stage = 2131427437;
    }

    public static final class id {
        private id() {}

        public static int app_root = 2131230796;
        public static int auto_scan_hint = 2131230804;
        public static int btn_check_update = 2131230812;
        public static int btn_force_refresh = 2131230813;
        public static int btn_grant_notif = 2131230814;
        public static int btn_grant_overlay = 2131230815;
        public static int btn_home_native = 2131230816;
        public static int btn_home_retry = 2131230817;
        public static int btn_import = 2131230818;
        public static int btn_resync = 2131230819;
        public static int btn_scan_health = 2131230820;
        public static int btn_share_capture = 2131230821;
        public static int btn_start = 2131230822;
        public static int btn_stop = 2131230823;
        public static int comp_active_badge = 2131230842;
        public static int comp_card = 2131230843;
        public static int comp_delete = 2131230844;
        public static int comp_icons = 2131230845;
        public static int comp_list = 2131230846;
        public static int comp_meta = 2131230847;
        public static int comp_name = 2131230848;
        public static int comp_one_trick = 2131230849;
        public static int comp_own_stats = 2131230850;
        public static int comp_share = 2131230851;
        public static int comp_style = 2131230852;
        public static int comp_tier = 2131230853;
        public static int dock = 2131230886;
        public static int dock_icon = 2131230887;
        public static int dock_info = 2131230888;
        public static int dock_label = 2131230889;
        public static int dock_name = 2131230890;
        public static int dock_start = 2131230891;
        public static int home_stack = 2131230943;
        public static int native_layer = 2131231030;
        public static int panel_augments = 2131231064;
        public static int panel_close = 2131231065;
        public static int panel_empty = 2131231066;
        public static int panel_notes = 2131231067;
        public static int panel_patch = 2131231068;
        public static int panel_scroll = 2131231069;
        public static int panel_stats = 2131231070;
        public static int panel_stop = 2131231071;
        public static int panel_teamcode = 2131231072;
        public static int panel_title = 2131231073;
        public static int row_perm_notif = 2131231101;
        public static int row_perm_overlay = 2131231102;
        public static int section_board_body = 2131231123;
        public static int section_board_grid = 2131231124;
        public static int section_board_header = 2131231125;
        public static int section_board_scroll = 2131231126;
        public static int section_carousel_header = 2131231127;
        public static int section_carousel_row = 2131231128;
        public static int section_emblems_anchor = 2131231129;
        public static int section_emblems_body = 2131231130;
        public static int section_emblems_flat_header = 2131231131;
        public static int section_emblems_flat_list = 2131231132;
        public static int section_emblems_header = 2131231133;
        public static int section_emblems_list = 2131231134;
        public static int section_emblems_more_header = 2131231135;
        public static int section_emblems_more_list = 2131231136;
        public static int section_levels_header = 2131231137;
        public static int section_levels_list = 2131231138;
        public static int section_matchups_header = 2131231139;
        public static int section_matchups_list = 2131231140;
        public static int section_stages_header = 2131231141;
        public static int section_stages_list = 2131231142;
        public static int section_traits_header = 2131231143;
        public static int section_traits_list = 2131231144;
        public static int section_units_body = 2131231145;
        public static int section_units_header = 2131231146;
        public static int section_units_list = 2131231147;
        public static int section_units_notes = 2131231148;
        public static int section_units_scroll = 2131231149;
        public static int stage_label = 2131231174;
        public static int stage_plan = 2131231175;
        public static int switch_auto_scan = 2131231187;
        public static int switch_auto_update = 2131231188;
        public static int sync_status = 2131231189;
        public static int txt_perm_overlay = 2131231239;
        public static int txt_service_state = 2131231240;
        public static int web_container = 2131231253;
        public static int web_layer = 2131231254;
        public static int web_offline = 2131231255;
    }

    public static final class string {
        private string() {}

        public static int active_badge = 2131689499;
        public static int app_name = 2131689501;
        public static int augment_list_missing = 2131689503;
        public static int augment_none = 2131689504;
        public static int augment_results_title = 2131689505;
        public static int auto_scan_armed = 2131689506;
        public static int auto_scan_hint = 2131689507;
        public static int auto_scan_label = 2131689508;
        public static int auto_update_label = 2131689509;
        public static int board_rule_hint = 2131689510;
        public static int btn_check_update = 2131689517;
        public static int btn_force_refresh = 2131689518;
        public static int btn_grant = 2131689519;
        public static int btn_import = 2131689520;
        public static int btn_resync = 2131689521;
        public static int btn_scan_health = 2131689522;
        public static int btn_share_capture = 2131689523;
        public static int btn_start_overlay = 2131689524;
        public static int btn_stop_overlay = 2131689525;
        public static int bubble_text = 2131689526;
        public static int bundle_url_label = 2131689527;
        public static int bundle_url_reset = 2131689528;
        public static int bundled_label = 2131689529;
        public static int cancel = 2131689537;
        public static int capture_blank = 2131689538;
        public static int capture_fail = 2131689539;
        public static int carry_badge = 2131689540;
        public static int chip_avg_place = 2131689544;
        public static int chip_unrated = 2131689545;
        public static int copy_team_code = 2131689565;
        public static int delete = 2131689566;
        public static int delete_comp_msg = 2131689567;
        public static int delete_comp_title = 2131689568;
        public static int dock_nothing = 2131689569;
        public static int dock_on = 2131689570;
        public static int dock_open_app = 2131689571;
        public static int dock_pick_hint = 2131689572;
        public static int dock_start = 2131689573;
        public static int dock_stop = 2131689574;
        public static int force_failed = 2131689580;
        public static int force_not_configured = 2131689581;
        public static int force_requested = 2131689582;
        public static int force_timeout = 2131689583;
        public static int force_token_hint = 2131689584;
        public static int force_url_hint = 2131689585;
        public static int hint_main = 2131689587;
        public static int home_native_list = 2131689588;
        public static int home_offline_body = 2131689589;
        public static int home_offline_title = 2131689590;
        public static int home_retry = 2131689591;
        public static int icons_missing = 2131689593;
        public static int import_failed = 2131689594;
        public static int import_ok = 2131689595;
        public static int imported_label = 2131689596;
        public static int item_holder_line = 2131689597;
        public static int item_results_title = 2131689598;
        public static int item_stat_line = 2131689599;
        public static int level_holder = 2131689601;
        public static int level_label = 2131689602;
        public static int level_new_mark = 2131689603;
        public static int level_open_slot = 2131689604;
        public static int level_planned = 2131689605;
        public static int level_rolls = 2131689606;
        public static int level_share = 2131689607;
        public static int matchups_hint = 2131689624;
        public static int measured_section = 2131689647;
        public static int my_comp_tier = 2131689710;
        public static int no_comps = 2131689711;
        public static int notif_channel_name = 2131689712;
        public static int notif_text = 2131689713;
        public static int notif_title = 2131689714;
        public static int one_trick_forced = 2131689715;
        public static int one_trick_label = 2131689716;
        public static int one_trick_published = 2131689717;
        public static int overlay_running = 2131689718;
        public static int overlay_stopped = 2131689719;
        public static int own_stats_bracket_header = 2131689720;
        public static int own_stats_bracket_line = 2131689721;
        public static int own_stats_line = 2131689722;
        public static int own_stats_panel = 2131689723;
        public static int panel_augments = 2131689724;
        public static int panel_close = 2131689725;
        public static int panel_no_comp = 2131689726;
        public static int panel_stop = 2131689727;
        public static int perm_notif_missing = 2131689733;
        public static int perm_overlay_granted = 2131689734;
        public static int perm_overlay_missing = 2131689735;
        public static int popup_cost = 2131689736;
        public static int popup_items_header = 2131689737;
        public static int popup_meta = 2131689738;
        public static int popup_needs_overlay = 2131689739;
        public static int popup_popular_header = 2131689740;
        public static int preview_use = 2131689741;
        public static int resync_failed = 2131689742;
        public static int resync_ok = 2131689743;
        public static int resync_retired = 2131689744;
        public static int resync_unchanged = 2131689745;
        public static int scan_clear = 2131689746;
        public static int scan_label_hint = 2131689747;
        public static int scan_label_pick = 2131689748;
        public static int scan_label_save = 2131689749;
        public static int scan_label_title = 2131689750;
        public static int section_board = 2131689755;
        public static int section_board_level = 2131689756;
        public static int section_carousel = 2131689757;
        public static int section_comps = 2131689758;
        public static int section_levels = 2131689759;
        public static int section_matchups = 2131689760;
        public static int section_stages = 2131689761;
        public static int section_units = 2131689762;
        public static int share_comp = 2131689763;
        public static int site_pick_failed = 2131689766;
        public static int site_pick_running = 2131689767;
        public static int site_pick_stopped = 2131689768;
        public static int stages_hint = 2131689769;
        public static int stages_hint_planned = 2131689770;
        public static int strip_handle = 2131689772;
        public static int strip_scan = 2131689773;
        public static int sync_settings_hint = 2131689774;
        public static int sync_settings_title = 2131689775;
        public static int sync_status = 2131689776;
        public static int team_code_copied = 2131689777;
        public static int tier_section = 2131689778;
        public static int trait_add = 2131689779;
        public static int trait_add_to_reach = 2131689780;
        public static int trait_could_add = 2131689781;
        public static int trait_emblem_craft = 2131689782;
        public static int trait_emblem_uncraftable = 2131689783;
        public static int trait_from = 2131689784;
        public static int trait_have = 2131689785;
        public static int trait_pool_entry = 2131689786;
        public static int trait_rung = 2131689787;
        public static int trait_rung_here = 2131689788;
        public static int trait_worth = 2131689789;
        public static int trend_declining = 2131689790;
        public static int trend_improving = 2131689791;
        public static int unit_note_line = 2131689792;
        public static int update_failed = 2131689793;
        public static int update_found = 2131689794;
        public static int update_none = 2131689795;
        public static int update_ready = 2131689796;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }

    public static final class color {
        private color() {}

        public static int app_bg = 2131034141;
        public static int app_surface = 2131034142;
        public static int cost_1 = 2131034172;
        public static int cost_2 = 2131034173;
        public static int cost_3 = 2131034174;
        public static int cost_4 = 2131034175;
        public static int cost_5 = 2131034176;
        public static int dock_bg = 2131034219;
        public static int ic_launcher_background = 2131034226;
        public static int overlay_accent = 2131034883;
        public static int overlay_bubble_bg = 2131034884;
        public static int overlay_danger = 2131034885;
        public static int overlay_panel_bg = 2131034886;
        public static int overlay_strip_bg = 2131034887;
        public static int overlay_stroke = 2131034888;
        public static int overlay_text_primary = 2131034889;
        public static int overlay_text_secondary = 2131034890;
        public static int tier_a = 2131034911;
        public static int tier_other = 2131034912;
        public static int tier_s = 2131034913;
        public static int trait_style_bronze = 2131034916;
        public static int trait_style_gold = 2131034917;
        public static int trait_style_inactive = 2131034918;
        public static int trait_style_prismatic = 2131034919;
        public static int trait_style_silver = 2131034920;
        public static int trait_style_top = 2131034921;
        public static int trait_style_unique = 2131034922;
    }

    public static final class style {
        private style() {}

        public static int Theme_TftOverlay = 2131755636;
    }
}
