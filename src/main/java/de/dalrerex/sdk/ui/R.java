package de.dalrerex.sdk.ui;

/** Application-specific resources. */
public final class R {

    /** Style resources. */
    public static final class style {

        public static final int AlertDialogTheme=2131820549;

        public static final int Alert_Button_Negative=2131820545;

        public static final int Alert_Button_Positive=2131820546;

        public static final int DalrerexSDK_Theme_Default=2131820835;

        public static final int ThemeOverlay_Toolbar=2131821320;
    }

    /** String resources. */
    public static final class string {

        public static final int allright=2131755035;

        public static final int already_first_page=2131755036;

        public static final int already_last_page=2131755037;

        public static final int apply_to_all_pages=2131755041;

        public static final int arrange=2131755042;

        public static final int confirm_fragment_title=2131755079;

        public static final int crop=2131755082;

        public static final int cropping_fragment_title=2131755083;

        public static final int delete=2131755084;

        public static final int delete_all_pages=2131755085;

        public static final int delete_current_page=2131755086;

        public static final int document_detection_hint_message=2131755088;

        public static final int document_detection_hint_title=2131755089;

        public static final int done=2131755090;

        public static final int error_cameraPermission=2131755093;

        public static final int error_capture_try_again=2131755094;

        public static final int error_cropping_page=2131755095;

        public static final int error_deleting_page=2131755096;

        public static final int error_filtering_page=2131755097;

        public static final int error_loading_page=2131755099;

        public static final int error_rotating_page=2131755101;

        public static final int filter=2131755109;

        public static final int filter_auto=2131755110;

        public static final int filter_auto2=2131755111;

        public static final int filter_fragment_title=2131755112;

        public static final int filter_gray=2131755113;

        public static final int filter_illustration=2131755114;

        public static final int filter_original=2131755115;

        public static final int filter_sw=2131755116;

        public static final int filter_text=2131755117;

        public static final int hold_still=2131755119;

        public static final int light=2131755122;

        public static final int menu_item_capture_auto=2131755164;

        public static final int menu_item_capture_manual=2131755165;

        public static final int next=2131755230;

        public static final int no_flash_available=2131755231;

        public static final int only_one_page_available=2131755234;

        public static final int processing_pages=2131755244;

        public static final int reorder_fragment_title=2131755245;

        public static final int retake=2131755246;

        public static final int rotate=2131755247;
    }

    /** Plurals resources. */
    public static final class plurals {

        public static final int error_batchscan_with_count=2131689472;
    }

    /** Menu resources. */
    public static final class menu {

        public static final int crop_menu=2131558400;

        public static final int editimage_menu=2131558401;

        public static final int order_pages_menu=2131558402;

        public static final int scan_menu=2131558403;
    }

    /** Layout resources. */
    public static final class layout {

        public static final int activity_dalrerex=2131427356;

        public static final int activity_editimage=2131427357;

        public static final int activity_filter=2131427358;

        public static final int activity_scan=2131427359;

        public static final int alert_select_item=2131427362;

        public static final int edge_detection_dialog=2131427385;

        public static final int filter_thumbnail=2131427388;

        public static final int fragment_edit_image=2131427391;

        public static final int fragment_filter=2131427392;

        public static final int fragment_page_cropping=2131427393;

        public static final int fragment_reorder_pages=2131427394;

        public static final int fragment_scan=2131427395;

        public static final int pagenumber_textview=2131427457;

        public static final int progress_dialog=2131427474;

        public static final int reorder_page_item=2131427475;

        public static final int simple_text_toast=2131427480;
    }

    /** ID resources. */
    public static final class id {

        public static final int action_captureMode=2131230778;

        public static final int action_delete=2131230781;

        public static final int action_finish=2131230783;

        public static final int action_full_rect=2131230784;

        public static final int action_load_crop=2131230786;

        public static final int buttonsLayout=2131230836;

        public static final int cameraButton=2131230839;

        public static final int canvasOverlay=2131230841;

        public static final int checkboxFilterAll=2131230853;

        public static final int checkboxFilterAllLayout=2131230854;

        public static final int cropButton=2131230881;

        public static final int cropimage=2131230882;

        public static final int deleteButton=2131230893;

        public static final int drawableView=2131230917;

        public static final int filterButton=2131230943;

        public static final int finishButton=2131230944;

        public static final int finishButtonLayout=2131230945;

        public static final int fragment_container_view=2131230958;

        public static final int imageView=2131230986;

        public static final int loader=2131231009;

        public static final int loading_msg=2131231010;

        public static final int message=2131231040;

        public static final int orderPageButton=2131231105;

        public static final int pageNumberTextView=2131231110;

        public static final int previewView=2131231128;

        public static final int progressBar=2131231129;

        public static final int progressIndicator=2131231130;

        public static final int recycler_view=2131231138;

        public static final int retakeButton=2131231140;

        public static final int rootLayout=2131231146;

        public static final int rotateButton=2131231147;

        public static final int shutterView=2131231199;

        public static final int textView=2131231262;

        public static final int textView1=2131231263;

        public static final int textViewPageNumber=2131231264;

        public static final int thumbnailView=2131231274;

        public static final int title=2131231276;

        public static final int toolbar=2131231281;

        public static final int toolbar_bottom=2131231282;

        public static final int toolbar_title=2131231283;

        public static final int torchButton=2131231287;
    }

    /** Drawable resources. */
    public static final class drawable {

        public static final int baseline_redo_24=2131165306;

        public static final int hint_edge_detection=2131165346;

        public static final int ic_baseline_close_24=2131165349;

        public static final int ic_baseline_crop_24=2131165350;

        public static final int ic_baseline_crop_free_24=2131165351;

        public static final int ic_baseline_done_24=2131165352;

        public static final int ic_baseline_info_24=2131165353;

        public static final int ic_baseline_order_pages_24=2131165354;

        public static final int ic_baseline_photo_camera_24=2131165355;

        public static final int ic_baseline_rotate_right_24=2131165356;

        public static final int ic_baseline_torch_24=2131165357;

        public static final int ic_baseline_tune_24=2131165358;

        public static final int ic_baseline_zoom_out_map_24=2131165359;

        public static final int pagenumber_background=2131165454;

        public static final int ripple=2131165460;

        public static final int selector_filter_thumbnail=2131165461;

        public static final int selector_torch_button=2131165462;
    }

    /** Dimension resources. */
    public static final class dimen {

        public static final int fab_margin=2131099800;

        public static final int margin_large=2131100176;

        public static final int margin_medium=2131100177;

        public static final int margin_small=2131100178;

        public static final int margin_xlarge=2131100179;

        public static final int margin_xsmall=2131100180;

        public static final int rect_button_height=2131100434;

        public static final int rect_button_margin=2131100435;

        public static final int rect_button_width=2131100436;

        public static final int round_button_large=2131100437;

        public static final int round_button_medium=2131100438;

        public static final int round_button_small=2131100439;

        public static final int shutter_button_margin=2131100440;

        public static final int spacing_large=2131100442;

        public static final int spacing_medium=2131100443;

        public static final int spacing_small=2131100444;

        public static final int stroke_large=2131100445;

        public static final int stroke_medium=2131100446;

        public static final int stroke_small=2131100447;
    }

    /** Color resources. */
    public static final class color {

        public static final int dalrerex_colorBottomBarBackground=2131034313;

        public static final int dalrerex_colorBottomBarForeground=2131034314;

        public static final int dalrerex_colorError=2131034315;

        public static final int dalrerex_colorOnSecondary=2131034316;

        public static final int dalrerex_colorPrimary=2131034317;

        public static final int dalrerex_colorRipple=2131034318;

        public static final int dalrerex_colorScanButtonsForeground=2131034319;

        public static final int dalrerex_colorScanButtonsLayoutBackground=2131034320;

        public static final int dalrerex_colorScanPolygon=2131034321;

        public static final int dalrerex_colorSecondary=2131034322;

        public static final int dalrerex_colorStatusBar=2131034323;

        public static final int dalrerex_colorSurfaceBelowImage=2131034324;

        public static final int dalrerex_colorTopBarBackground=2131034325;

        public static final int dalrerex_colorTopBarForeground=2131034326;

        public static final int dalrerex_colorTopBarTitle=2131034327;
    }

    /** Attribute resources. */
    public static final class attr {

        public static final int dalrerex_colorBottomBarBackground=2130903455;

        public static final int dalrerex_colorBottomBarForeground=2130903456;

        public static final int dalrerex_colorOnSecondary=2130903457;

        public static final int dalrerex_colorPrimary=2130903458;

        public static final int dalrerex_colorRipple=2130903459;

        public static final int dalrerex_colorScanButtonsForeground=2130903460;

        public static final int dalrerex_colorScanButtonsLayoutBackground=2130903461;

        public static final int dalrerex_colorScanPolygon=2130903462;

        public static final int dalrerex_colorSecondary=2130903463;

        public static final int dalrerex_colorTopBarBackground=2130903464;

        public static final int dalrerex_colorTopBarForeground=2130903465;

        public static final int dalrerex_colorTopBarTitle=2130903466;
    }
}
