package com.velnenor.photoanalyzer;

public final class R {
    public final static class style {
        public static final int PrioritizedFacesTheme = 0x7f060000;
        public static final int TranslucentTheme = 0x7f060001;
        public static final int DialogRelativeTheme = 0x7f060002;
        public static final int DialogSwitchTheme = 0x7f060003;
        public static final int SstTextAppearance = 0x7f060004;
        public static final int SstTextAppearance_DeviceDefault = 0x7f060005;
    }

    public final static class string {
        public static final int app_name = 0x7f050048;

        public static final int photoanalyzer_dialog_bg_run_conf_title_txt = 0x7f050000;
        public static final int photoanalyzer_dialog_bg_run_conf_text_txt = 0x7f050001;
        public static final int photoanalyzer_dialog_face_detection_setting_desc_txt = 0x7f050002;
        public static final int photoanalyzer_dialog_setting_title_txt = 0x7f050003;
        public static final int photoanalyzer_dialog_setting_scan_photos_txt = 0x7f050004;
        public static final int permgrouplab_facerecognition = 0x7f050005;
        public static final int permgroupdesc_facerecognition = 0x7f050006;
        public static final int permlab_facerecognition_service = 0x7f050007;
        public static final int permdesc_facerecognition_service = 0x7f050008;
        public static final int permlab_read_facerecognition_provider = 0x7f050009;
        public static final int permdesc_read_facerecognition_provider = 0x7f05000a;
        public static final int permlab_write_facerecognition_provider = 0x7f05000b;
        public static final int permdesc_write_facerecognition_provider = 0x7f05000c;
        public static final int face_strings_album_list_untagged_faces_txt = 0x7f05000d;
        public static final int face_strings_edit_name_title_txt = 0x7f05000e;
        public static final int face_strings_album_op_edit_tag_txt = 0x7f05000f;
        public static final int face_strings_faceitem_title_similar_untagged_face_txt = 0x7f050010;
        public static final int face_strings_faceitem_title_untagged_face_txt = 0x7f050011;
        public static final int face_strings_faceitem_btn_write_name_txt = 0x7f050012;
        public static final int face_strings_faceitem_btn_yes_txt = 0x7f050013;
        public static final int face_strings_faceitem_btn_no_txt = 0x7f050014;
        public static final int face_strings_untagged_faces_title_sub_num_txt = 0x7f050015;
        public static final int face_strings_untagged_faces_title_sub_one_txt = 0x7f050016;
        public static final int face_strings_edit_name_dialog_err_name_already_exist_msg_txt = 0x7f050017;
        public static final int face_strings_edit_name_dialog_err_name_already_exist_title_txt = 0x7f050018;
        public static final int face_strings_edit_name_dialog_err_name_already_exist_btn_create_as_new_txt = 0x7f050019;
        public static final int face_strings_edit_name_save_face_dialog_title_txt = 0x7f05002d;
        public static final int face_strings_edit_name_save_face_dialog_txt = 0x7f05002c;
        public static final int face_strings_edit_name_tag_edit_name_txt = 0x7f05001a;
        public static final int face_strings_edit_name_tag_similar_name_txt = 0x7f050035;
        public static final int face_strings_edit_tag_dialog_body_txt = 0x7f05001e;
        public static final int face_strings_edit_tag_dialog_confirmation_remove_frame_btn_delete_txt = 0x7f050032;
        public static final int face_strings_edit_tag_dialog_confirmation_remove_frame_txt = 0x7f050031;
        public static final int face_strings_faceitem_btn_remove_txt = 0x7f050030;
        public static final int face_strings_photoanalyzer_is_disable = 0x7f05002e;
        public static final int face_strings_photoanalyzer_is_not_found = 0x7f05002f;
        public static final int face_strings_edit_name_sub_title_txt = 0x7f050029;
        public static final int face_strings_edit_name_tag_type_albums_txt = 0x7f05002a;
        public static final int face_strings_edit_name_tag_type_contact_txt = 0x7f05002b;
        public static final int face_strings_edit_name_toast_error_photo_loading_txt = 0x7f050023;
        public static final int face_strings_edit_tag_input_hint_name_txt = 0x7f050020;
        public static final int face_strings_edit_tag_input_hint_phonetic_txt = 0x7f050021;
        public static final int face_strings_never_show_dialog = 0x7f05001f;
        public static final int face_strings_gen_toast_no_unnamed_faces_txt = 0x7f050024;
        public static final int face_strings_toast_short_info_error_memory_card_txt = 0x7f050027;
        public static final int face_strings_faceitem_btn_skip_txt = 0x7f050028;
        public static final int face_strings_edit_tag_toast_short_info_for_over_limited_face_num_txt = 0x7f050022;
        public static final int face_strings_edit_tag_toast_short_info_for_edit_txt = 0x7f050025;
        public static final int face_strings_toast_short_info_media_db_changed_txt = 0x7f050026;
        public static final int face_strings_gen_toast_face_db_unavailable_txt = 0x7f05001b;
        public static final int face_strings_edit_name_toast_item_tagged_txt = 0x7f05001c;
        public static final int face_strings_faceitem_btn_discard_txt = 0x7f050033;
        public static final int face_strings_toast_short_info_memory_full_txt = 0x7f050034;
        public static final int face_strings_edit_tag_dialog_title_txt = 0x7f05001d;
        public static final int face_strings_faceitem_btn_done_txt = 0x7f050042;
        public static final int face_strings_similar_suggest_dialog_title_txt  = 0x7f05003a;
        public static final int face_strings_similar_suggest_dialog_body_txt  = 0x7f05003b;
        public static final int face_strings_unknown_face_text_unnamed_face_txt  = 0x7f050041;
        public static final int face_strings_similar_unknown_sub_title_txt  = 0x7f050040;
        public static final int face_strings_faces_txt  = 0x7f05003f;
        public static final int face_strings_initial_setup_waiting_txt  = 0x7f05003d;
        public static final int face_strings_initial_setup_no_face_found_txt  = 0x7f05003e;
        public static final int face_strings_unknown_face_text_do_you_know_txt  = 0x7f050036;
        public static final int face_strings_unknown_face_dis_txt  = 0x7f050037;
        public static final int face_strings_welcome_face_btn_no_txt  = 0x7f050038;
        public static final int face_strings_welcome_face_title_txt  = 0x7f050039;
        public static final int face_strings_welcome_continue_txt  = 0x7f050043;
        public static final int face_strings_other_faces_title_txt  = 0x7f050047;
        public static final int face_strings_welcome_counter_txt  = 0x7f050046;
        public static final int face_strings_welcome_faces_found_txt  = 0x7f050044;
        public static final int face_strings_welcome_no_faces_found_txt  = 0x7f050045;
        public static final int face_strings_add_new_person_txt = 0x7f05003c;
    }

    public final static class drawable {
        public static final int actionbar_morefaces = 0x7f020000;
        public static final int app_icon = 0x7f020001;
        public static final int contact_album = 0x7f020002;
    }

    public final static class id {
        public static final int enabled_layout_for_photo_analysis = 0x7f070000;
        public static final int switch_for_photo_analysis = 0x7f070001;
    }

    public final static class layout {
        public static final int configuration_setting = 0x7f030000;
    }

    public final static class dimen {

        /** Dimension of top padding of configuration setting view. */
        public static final int pa_configuration_setting_padding_top = 0x7f040000;

        /** Dimension of left padding of configuration setting view. */
        public static final int pa_configuration_setting_padding_left = 0x7f040002;

        /** Dimension of right padding of configuration setting view. */
        public static final int pa_configuration_setting_padding_right = 0x7f040003;

        /** Dimension of bottom padding of configuration setting view. */
        public static final int pa_configuration_setting_padding_bottom = 0x7f040001;

        /** Dimension of padding of layout label of configuration setting view. */
        public static final int pa_configuration_setting_label_padding = 0x7f040004;
    }

    public final static class xml {
        public static final int initial_value = 0x7f080000;
    }

    public final static class attr {
    }

}
