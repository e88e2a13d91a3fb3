/*
 * Collects int resource identifiers in one final holder, with one nested class per resource kind:
 * styleable attribute arrays with their index constants, styles, strings, layouts, view IDs,
 * drawables, colors, booleans and attributes. Nothing here runs or holds state. Callers read the
 * static final fields and pass them to Android APIs such as getString, setContentView,
 * findViewById or obtainStyledAttributes, which resolve them against the packaged resources. Where
 * two classes connect, the link is only numeric: each Styleable array entry equal to an Attr
 * constant must stay equal to it, and each index constant must keep pointing at its slot. The int
 * fields are compile-time constants, so Java copies their values into every class that uses them,
 * and a changed value only takes effect once those classes are recompiled.
 */
package com.torvazo.common;

/**
 * Silences every compiler warning for this class and all its nested classes, so no diagnostic is
 * reported for anything declared in this file.
 */
@SuppressWarnings("all")
public final class Resources2 {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.styleable

  public static final class Styleable {
    /**
     * The ints paired with each array below are slot numbers in that array, not resource IDs. For
     * example, ChooserView_usePrepareLayout = 1 selects ChooserView[1] = 2130903609, the same
     * number as Attr.usePrepareLayout. A TypedArray from obtainStyledAttributes(attrs,
     * Styleable.ChooserView) is read with these indices, and reading it with an index meant for
     * another array returns an unrelated attribute without any error.
     */
    public static final int ChooserView_useHeaderLayout = 0;
    /**
     * Index 1 sits between the header (0) and sub-header (2) entries because the array values
     * ascend: 2130903608, 2130903609, 2130903610. These equal Attr.useHeaderLayout,
     * Attr.usePrepareLayout and Attr.useSubHeaderLayout in that order.
     */
    public static final int ChooserView_usePrepareLayout = 1;
    public static final int ChooserView_useSubHeaderLayout = 2;
    /**
     * ExpanderLayout indices run 0 to 7 in the same order as the ascending array. exp_bodyStyle 0
     * maps to 2130903241, and each later index maps one higher, up to exp_title 7, which maps to
     * 2130903248. These values equal Attr.exp_bodyStyle through Attr.exp_title. Inserting a value
     * into the middle of the array would shift every later slot, so each following index constant
     * would need to grow by one.
     */
    public static final int ExpanderLayout_exp_bodyStyle = 0;
    public static final int ExpanderLayout_exp_expanded = 1;
    public static final int ExpanderLayout_exp_headerStyle = 2;
    /**
     * exp_maximizedIcon (3) and exp_minimizedIcon (6) are not adjacent, because the order follows
     * the full attribute names rather than their meaning. Index 3 reads 2130903244 and index 6
     * reads 2130903247.
     */
    public static final int ExpanderLayout_exp_maximizedIcon = 3;
    public static final int ExpanderLayout_exp_menuIcon = 4;
    public static final int ExpanderLayout_exp_menuStyle = 5;
    public static final int ExpanderLayout_exp_minimizedIcon = 6;
    public static final int ExpanderLayout_exp_title = 7;
    /**
     * FontFamilyFont uses a separate three-slot array. font 0 maps to 2130903276, fontStyle 1 to
     * 2130903284, and fontWeight 2 to 2130903285. The gap between the first two values means an
     * index cannot be found by subtracting the first value, since 2130903284 - 2130903276 = 8, not
     * 1.
     */
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;
    /**
     * FontFamily indices 0 to 5 map to the consecutive values 2130903278 through 2130903283, which
     * equal Attr.fontProviderAuthority through Attr.fontProviderQuery. For example,
     * FontFamily_fontProviderFetchTimeout = 3 reads FontFamily[3] = 2130903281.
     */
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    /**
     * HeaderLayout indices 0 to 3 map to 2130903299 through 2130903302, which equal
     * Attr.hdl_leftIcon, hdl_rightIcon, hdl_title and hdl_titleStyle in that order. So
     * HeaderLayout_hdl_title = 2 reads HeaderLayout[2] = 2130903301.
     */
    public static final int HeaderLayout_hdl_leftIcon = 0;
    public static final int HeaderLayout_hdl_rightIcon = 1;
    public static final int HeaderLayout_hdl_title = 2;
    public static final int HeaderLayout_hdl_titleStyle = 3;
    /**
     * The fields are declared in name order, so descendantFocusability (index 1) comes before
     * orientation (index 0). Slot order comes from the array, not from the declaration order.
     * Index 0 holds 16842948 and index 1 holds 16842993. Both are far smaller than every other
     * value, which puts them first in the ascending array.
     */
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    /**
     * Indices 2 to 6 map to the consecutive values 2130903270 through 2130903274. No Attr constant
     * in this holder has those values, so these index constants are the only names given to them
     * here. RecyclerView_fastScrollVerticalThumbDrawable = 5 reads RecyclerView[5] = 2130903273.
     */
    public static final int RecyclerView_fastScrollEnabled = 2;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
    /**
     * The last four indices match Attr constants. layoutManager 7 maps to 2130903345,
     * reverseLayout 8 to 2130903461, spanCount 9 to 2130903494 and stackFromEnd 10 to 2130903504.
     * The array has 11 entries, so 10 is the highest valid index, and any larger index would fall
     * outside it.
     */
    public static final int RecyclerView_layoutManager = 7;
    public static final int RecyclerView_reverseLayout = 8;
    public static final int RecyclerView_spanCount = 9;
    public static final int RecyclerView_stackFromEnd = 10;
    /**
     * SomeMoreLayout indices 0 to 3 map to 2130903490 through 2130903493, which equal
     * Attr.sml_displayIcon, sml_itemStyle, sml_itemWidth and sml_maxDisplay.
     * SomeMoreLayout_sml_maxDisplay = 3 therefore reads 2130903493.
     */
    public static final int SomeMoreLayout_sml_displayIcon = 0;
    public static final int SomeMoreLayout_sml_itemStyle = 1;
    public static final int SomeMoreLayout_sml_itemWidth = 2;
    public static final int SomeMoreLayout_sml_maxDisplay = 3;
    /**
     * TextProgressBar indices 0 to 2 map to 2130903601 through 2130903603, which equal
     * Attr.tpb_text, tpb_textColor and tpb_textSize. The slot order is text, then textColor, then
     * textSize.
     */
    public static final int TextProgressBar_tpb_text = 0;
    public static final int TextProgressBar_tpb_textColor = 1;
    public static final int TextProgressBar_tpb_textSize = 2;
    /**
     * TextSpinner has two slots. Index 0 is 2130903495, which equals Attr.spi_chooserTitle, and
     * index 1 is 2130903496, which equals Attr.spi_style.
     */
    public static final int TextSpinner_spi_chooserTitle = 0;
    public static final int TextSpinner_spi_style = 1;
    /**
     * TintableImageView has one slot, so 0 is its only valid index. It reads 2130903591, which
     * equals Attr.tiv_tint.
     */
    public static final int TintableImageView_tiv_tint = 0;
    /**
     * TitleDivider indices 0 to 7 match Attr.dividerColor through Attr.dividerTextStyle. The
     * values skip 2130903208 and 2130903210, so dividerMargin 1 reads 2130903209 and dividerSize 2
     * reads 2130903211, and a value's offset from the first entry is not its index.
     */
    public static final int TitleDivider_dividerColor = 0;
    public static final int TitleDivider_dividerMargin = 1;
    public static final int TitleDivider_dividerSize = 2;
    public static final int TitleDivider_dividerText = 3;
    public static final int TitleDivider_dividerTextColor = 4;
    public static final int TitleDivider_dividerTextMargin = 5;
    public static final int TitleDivider_dividerTextSize = 6;
    public static final int TitleDivider_dividerTextStyle = 7;
    /**
     * Each array lists attribute IDs in ascending order, and the index constants above point into
     * it. Unlike the int fields, an array is not a compile-time constant, so callers read it from
     * this class when their code runs. The arrays are declared in name order, which puts
     * FontFamily before FontFamilyFont, not in the order of their values.
     */
    public static final int[] ChooserView = new int[]{2130903608, 2130903609, 2130903610};
    /**
     * Eight entries, one for each ExpanderLayout index from 0 to 7. The values run consecutively
     * from 2130903241 to 2130903248, matching the exp_ attributes in Attr.
     */
    public static final int[] ExpanderLayout = new int[]{2130903241, 2130903242, 2130903243, 2130903244, 2130903245,
        2130903246, 2130903247, 2130903248};
    /**
     * Six consecutive entries, matching the six FontFamily index constants. The last index, 5,
     * reads 2130903283.
     */
    public static final int[] FontFamily = new int[]{2130903278, 2130903279, 2130903280, 2130903281, 2130903282,
        2130903283};
    /**
     * Three entries that are not consecutive (276, then 284 and 285 in the last three digits). The
     * lookup is by index, not by arithmetic on the values, so the gap has no effect.
     */
    public static final int[] FontFamilyFont = new int[]{2130903276, 2130903284, 2130903285};
    /**
     * Four entries for the HeaderLayout indices 0 to 3. They equal the hdl_ constants in Attr.
     */
    public static final int[] HeaderLayout = new int[]{2130903299, 2130903300, 2130903301, 2130903302};
    /**
     * Eleven entries. The two small values come first because the array ascends, which is why the
     * android_ index constants are 0 and 1 while the others start at 2.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130903270, 2130903271, 2130903272,
        2130903273, 2130903274, 2130903345, 2130903461, 2130903494, 2130903504};
    /**
     * Four entries, matching the sml_ constants in Attr and the indices 0 to 3 above.
     */
    public static final int[] SomeMoreLayout = new int[]{2130903490, 2130903491, 2130903492, 2130903493};
    /**
     * Three entries, matching the tpb_ constants in Attr.
     */
    public static final int[] TextProgressBar = new int[]{2130903601, 2130903602, 2130903603};
    /**
     * Two entries, matching Attr.spi_chooserTitle and Attr.spi_style.
     */
    public static final int[] TextSpinner = new int[]{2130903495, 2130903496};
    /**
     * A one-element array. TintableImageView_tiv_tint = 0 is its only valid index.
     */
    public static final int[] TintableImageView = new int[]{2130903591};
    /**
     * Eight entries with gaps after the first and second values, matching Attr.dividerColor
     * through Attr.dividerTextStyle at indices 0 to 7.
     */
    public static final int[] TitleDivider = new int[]{2130903207, 2130903209, 2130903211, 2130903212, 2130903213,
        2130903214, 2130903215, 2130903216};
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.style

  public static final class Style {
    /**
     * Style IDs are meant for calls such as setTheme or for the style arguments of views and
     * dialogs. Within this class they ascend in name order, but not without gaps: 2131624127 is
     * absent between CommonTheme_Light and Default_ButtonNegative. So a neighbouring style ID must
     * never be derived by adding 1.
     */
    public static final int CommonTheme = 2131624124;
    public static final int CommonTheme_Dark = 2131624125;
    public static final int CommonTheme_Light = 2131624126;
    /**
     * Names beginning with an uppercase letter come before lowercase ones throughout this holder,
     * and within each class the values follow the same order. That is why CommonTheme and the
     * Default_ styles come first here.
     */
    public static final int Default_ButtonNegative = 2131624128;
    public static final int Default_ButtonNeutral = 2131624129;
    public static final int Default_ButtonPositive = 2131624130;
    /**
     * The ChooserGrid styles occupy 2131624131 to 2131624140 and the ChooserList styles occupy
     * 2131624141 to 2131624152. Each block is contiguous here, but only name order determines
     * where a new entry would fall.
     */
    public static final int Default_ChooserGrid = 2131624131;
    public static final int Default_ChooserGridItem = 2131624132;
    public static final int Default_ChooserGridItemCheckBox = 2131624133;
    public static final int Default_ChooserGridItemDetailsLayout = 2131624134;
    public static final int Default_ChooserGridItemIcon = 2131624135;
    public static final int Default_ChooserGridItemLeftDetail = 2131624136;
    public static final int Default_ChooserGridItemMiniIcon = 2131624137;
    public static final int Default_ChooserGridItemOverlap = 2131624138;
    public static final int Default_ChooserGridItemRightDetail = 2131624139;
    public static final int Default_ChooserGridItemTitle = 2131624140;
    public static final int Default_ChooserList = 2131624141;
    public static final int Default_ChooserListItem = 2131624142;
    public static final int Default_ChooserListItemCheckBox = 2131624143;
    public static final int Default_ChooserListItemDetailsLayout = 2131624144;
    public static final int Default_ChooserListItemIcon = 2131624145;
    public static final int Default_ChooserListItemLeftDetail = 2131624146;
    public static final int Default_ChooserListItemMiniIcon = 2131624147;
    public static final int Default_ChooserListItemOverlap = 2131624148;
    public static final int Default_ChooserListItemRightDetail = 2131624149;
    public static final int Default_ChooserListItemTitle = 2131624150;
    public static final int Default_ChooserListItemTitleDetail = 2131624151;
    public static final int Default_ChooserListItemTitleLayout = 2131624152;
    /**
     * The dialog, drop-down and expander styles continue the same ascending run without gaps, from
     * 2131624153 to 2131624167.
     */
    public static final int Default_DialogDescription = 2131624153;
    public static final int Default_DialogMessage = 2131624154;
    public static final int Default_DropDownGridItem = 2131624155;
    public static final int Default_DropDownGridItemExtra = 2131624156;
    public static final int Default_DropDownGridItemIcon = 2131624157;
    public static final int Default_DropDownGridItemText = 2131624158;
    public static final int Default_DropDownListItem = 2131624159;
    public static final int Default_DropDownListItemExtra = 2131624160;
    public static final int Default_DropDownListItemIcon = 2131624161;
    public static final int Default_DropDownListItemText = 2131624162;
    public static final int Default_DropDownSectionDivider = 2131624163;
    public static final int Default_ExpanderBody = 2131624164;
    public static final int Default_ExpanderHeader = 2131624165;
    public static final int Default_ExpanderMenu = 2131624166;
    public static final int Default_ExpanderRoot = 2131624167;
    public static final int Default_FooterItem = 2131624168;
    public static final int Default_FooterTitle = 2131624169;
    public static final int Default_HeaderItem = 2131624170;
    public static final int Default_HeaderTitle = 2131624171;
    public static final int Default_InfoListItem = 2131624172;
    public static final int Default_InfoListItemIcon = 2131624173;
    public static final int Default_ItemAction = 2131624174;
    public static final int Default_ItemButton_1 = 2131624175;
    public static final int Default_ItemButton_2 = 2131624176;
    public static final int Default_ItemSmallText = 2131624177;
    public static final int Default_ItemText = 2131624178;
    public static final int Default_LayoutFooter = 2131624179;
    public static final int Default_LayoutHeader = 2131624180;
    public static final int Default_LayoutRoot = 2131624181;
    public static final int Default_LayoutSubHeader = 2131624182;
    /**
     * The OptionGrid and OptionList styles occupy 2131624183 to 2131624188. The run then continues
     * through the text styles and ends with Default_TextSubtitle at 2131624199.
     */
    public static final int Default_OptionGridItem = 2131624183;
    public static final int Default_OptionGridItemCheck = 2131624184;
    public static final int Default_OptionGridItemIcon = 2131624185;
    public static final int Default_OptionListItem = 2131624186;
    public static final int Default_OptionListItemCheck = 2131624187;
    public static final int Default_OptionListItemIcon = 2131624188;
    public static final int Default_ScrollArea = 2131624189;
    public static final int Default_SlidingSideBody = 2131624190;
    public static final int Default_SlidingSideTab = 2131624191;
    public static final int Default_SubHeaderTag = 2131624192;
    public static final int Default_TextCommon = 2131624193;
    public static final int Default_TextInput = 2131624194;
    public static final int Default_TextLink = 2131624195;
    public static final int Default_TextSmall = 2131624196;
    public static final int Default_TextSmallLink = 2131624197;
    public static final int Default_TextSpinner = 2131624198;
    public static final int Default_TextSubtitle = 2131624199;
    /**
     * The values jump from 2131624199 to 2131624314 at the TextAppearance_Compat_Notification
     * styles. Those ten styles are consecutive from 2131624314 to 2131624323.
     */
    public static final int TextAppearance_Compat_Notification = 2131624314;
    public static final int TextAppearance_Compat_Notification_Info = 2131624315;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131624316;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131624317;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624318;
    public static final int TextAppearance_Compat_Notification_Media = 2131624319;
    public static final int TextAppearance_Compat_Notification_Time = 2131624320;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131624321;
    public static final int TextAppearance_Compat_Notification_Title = 2131624322;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131624323;
    /**
     * The two Widget_Compat styles are consecutive at 2131624445 and 2131624446, after another gap
     * in the numbering.
     */
    public static final int Widget_Compat_NotificationActionContainer = 2131624445;
    public static final int Widget_Compat_NotificationActionText = 2131624446;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.string

  public static final class String {
    /**
     * Inside Resources2, the simple name String refers to this nested class and shadows
     * java.lang.String. Any code added to this file that needs a text type must write
     * java.lang.String. From outside, the class is reached as Resources2.String, and its constants
     * go to getString or setText(int), which look up the text.
     */
    public static final int about_app = 2131558432;
    /**
     * Values ascend with the names but skip numbers, for example from accept 2131558433 to add_new
     * 2131558442. So no string ID can be computed from its neighbour.
     */
    public static final int accept = 2131558433;
    public static final int add_new = 2131558442;
    public static final int added = 2131558445;
    public static final int all_rights_reserved = 2131558447;
    public static final int already_exists_file = 2131558448;
    public static final int already_exists_folder = 2131558449;
    public static final int any = 2131558450;
    public static final int app_info = 2131558453;
    public static final int app_name = 2131558454;
    public static final int application = 2131558457;
    public static final int apply_to_all = 2131558459;
    public static final int audio = 2131558461;
    /**
     * Several names here also appear in the Id class with different values. For example,
     * String.add_new is 2131558442 while Id.add_new is 2131230751. Both are plain ints, so passing
     * the wrong one compiles and only fails when the lookup runs.
     */
    public static final int cancel = 2131558470;
    public static final int checking = 2131558474;
    public static final int checking_database = 2131558475;
    public static final int checking_license = 2131558476;
    public static final int combine = 2131558480;
    public static final int combine_folder = 2131558481;
    public static final int company_name = 2131558500;
    public static final int company_url = 2131558501;
    public static final int confirmation = 2131558505;
    public static final int contains_destination_folder = 2131558506;
    public static final int content = 2131558507;
    public static final int copied_to_clipboard = 2131558509;
    public static final int copy_name = 2131558512;
    public static final int copy_path = 2131558514;
    public static final int copyright_year = 2131558515;
    public static final int custom = 2131558518;
    public static final int custom_size = 2131558519;
    public static final int custom_time = 2131558520;
    public static final int days = 2131558523;
    public static final int delete_system_files = 2131558524;
    public static final int deselect_all = 2131558526;
    public static final int destination_folder_is_subfolder_of_source_folder = 2131558528;
    public static final int details = 2131558529;
    public static final int document = 2131558535;
    public static final int done = 2131558537;
    public static final int duration = 2131558542;
    public static final int empty = 2131558545;
    public static final int empty_file = 2131558546;
    /**
     * The enter_ strings form a consecutive run from 2131558549 to 2131558554, followed directly
     * by exists_file_with_same_name at 2131558555.
     */
    public static final int enter_file_name = 2131558549;
    public static final int enter_file_name_keep_extension = 2131558550;
    public static final int enter_file_name_provide_extension = 2131558551;
    public static final int enter_folder_name = 2131558552;
    public static final int enter_name = 2131558553;
    public static final int enter_value_to_search = 2131558554;
    public static final int exists_file_with_same_name = 2131558555;
    public static final int exit = 2131558556;
    public static final int file = 2131558558;
    public static final int file_already_exists = 2131558559;
    public static final int file_not_found = 2131558562;
    public static final int file_not_readable = 2131558563;
    public static final int file_not_writable = 2131558564;
    public static final int files = 2131558568;
    public static final int folder = 2131558569;
    public static final int folders = 2131558571;
    public static final int from = 2131558572;
    public static final int hide = 2131558580;
    public static final int hours = 2131558583;
    public static final int image = 2131558585;
    public static final int internet_offline_try_again = 2131558590;
    public static final int invalid_file_name_avoids_these_chars = 2131558595;
    public static final int invalid_range = 2131558599;
    public static final int items = 2131558600;
    public static final int keep_both = 2131558601;
    public static final int last_modified = 2131558603;
    public static final int learn_more = 2131558604;
    public static final int links = 2131558606;
    public static final int location = 2131558612;
    public static final int milliseconds = 2131558619;
    public static final int minutes = 2131558620;
    public static final int months = 2131558621;
    public static final int name = 2131558625;
    public static final int new_file = 2131558626;
    public static final int new_folder = 2131558627;
    public static final int new_version_available = 2131558628;
    public static final int new_version_message = 2131558629;
    public static final int no_write_permission = 2131558634;
    public static final int not_enough_space = 2131558635;
    public static final int not_have_reading_permission = 2131558637;
    public static final int not_have_writing_permission = 2131558638;
    public static final int not_removed_all_files = 2131558641;
    public static final int not_selected_correct_directory = 2131558642;
    public static final int open = 2131558646;
    public static final int open_as = 2131558647;
    /**
     * The operation_ strings run consecutively from operation_canceled 2131558651 to
     * operation_not_completed_try_again 2131558659.
     */
    public static final int operation_canceled = 2131558651;
    public static final int operation_complete = 2131558652;
    public static final int operation_failed = 2131558653;
    public static final int operation_failed_try_again = 2131558654;
    public static final int operation_failed_try_again_later = 2131558655;
    public static final int operation_finished = 2131558656;
    public static final int operation_not_available = 2131558657;
    public static final int operation_not_completed = 2131558658;
    public static final int operation_not_completed_try_again = 2131558659;
    public static final int other = 2131558662;
    public static final int overwrite = 2131558663;
    public static final int overwrite_file = 2131558664;
    public static final int past_years = 2131558668;
    public static final int permission_granted = 2131558676;
    public static final int permissions = 2131558677;
    public static final int please_grant_writing_permission_to = 2131558679;
    public static final int preparing = 2131558681;
    public static final int quick_search_uses_media_database = 2131558685;
    public static final int read = 2131558687;
    public static final int reload = 2131558689;
    public static final int remaining_time = 2131558690;
    public static final int remove = 2131558691;
    public static final int remove_selection = 2131558693;
    public static final int removed = 2131558695;
    public static final int rename = 2131558696;
    public static final int report_error_description = 2131558697;
    public static final int required_space = 2131558698;
    public static final int resolution = 2131558699;
    public static final int retry = 2131558703;
    public static final int scan_media = 2131558716;
    public static final int scope = 2131558717;
    public static final int search = 2131558718;
    public static final int search_in_file_hierarchy_slower = 2131558719;
    public static final int seconds = 2131558721;
    public static final int select = 2131558725;
    public static final int select_all = 2131558726;
    public static final int selection = 2131558732;
    public static final int send = 2131558735;
    public static final int send_mail = 2131558736;
    public static final int sending = 2131558737;
    public static final int share = 2131558740;
    public static final int share_app = 2131558741;
    public static final int share_via = 2131558744;
    public static final int show_extension = 2131558748;
    public static final int show_hidden = 2131558750;
    public static final int size = 2131558752;
    public static final int skip = 2131558753;
    public static final int status_bar_notification_info_overflow = 2131558758;
    public static final int steps = 2131558759;
    /**
     * sure_delete_file and sure_delete_selected_files are adjacent IDs, 2131558762 and 2131558763.
     * Each still has to be looked up by its own constant.
     */
    public static final int sure_delete_file = 2131558762;
    public static final int sure_delete_selected_files = 2131558763;
    public static final int text = 2131558767;
    public static final int thanks_for_cooperation = 2131558769;
    public static final int this_month = 2131558773;
    public static final int this_week = 2131558776;
    public static final int this_year = 2131558777;
    /**
     * String.time (2131558778) and Id.time (2131231070) share a name but not a value. A static
     * import of both classes would make the simple name time ambiguous.
     */
    public static final int time = 2131558778;
    public static final int to = 2131558780;
    public static final int today = 2131558782;
    public static final int transaction_to_long_separate_data_in_several_operations = 2131558785;
    public static final int type = 2131558786;
    /**
     * The unable_ strings run consecutively from 2131558787 to 2131558793.
     */
    public static final int unable_create_file = 2131558787;
    public static final int unable_get_file = 2131558788;
    public static final int unable_open_file = 2131558789;
    public static final int unable_read_file = 2131558790;
    public static final int unable_to_open_the_apps_manager = 2131558791;
    public static final int unable_verify_license = 2131558792;
    public static final int unable_write_file = 2131558793;
    public static final int unexpected_error = 2131558796;
    public static final int unknown = 2131558797;
    public static final int unknown_file_type = 2131558798;
    public static final int unlicensed_application = 2131558799;
    public static final int update = 2131558801;
    public static final int version = 2131558810;
    public static final int video = 2131558811;
    public static final int want_to_try_again = 2131558813;
    public static final int warning = 2131558814;
    public static final int write = 2131558816;
    public static final int years = 2131558817;
    public static final int yesterday = 2131558819;
    public static final int you_want_to_continue = 2131558821;
    /**
     * you_want_to_continue_without_these_elements at 2131558822 is the highest string ID in this
     * class.
     */
    public static final int you_want_to_continue_without_these_elements = 2131558822;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.layout

  public static final class Layout {
    /**
     * Layout IDs go to setContentView or LayoutInflater.inflate, which create the view tree they
     * name. ___layout, at 2131361792, is the lowest value in this class, and the rest ascend in
     * name order.
     */
    public static final int ___layout = 2131361792;
    public static final int about_view = 2131361820;
    public static final int chooser_grid_item = 2131361829;
    public static final int chooser_list_item = 2131361830;
    public static final int chooser_view = 2131361831;
    public static final int crash_view = 2131361835;
    public static final int custom_from_to = 2131361836;
    public static final int dialog_list_section = 2131361851;
    public static final int dialog_view = 2131361852;
    public static final int drop_down_grid_item = 2131361853;
    public static final int drop_down_list_item = 2131361854;
    public static final int expander_layout = 2131361855;
    public static final int ext_storage_permission_request = 2131361856;
    public static final int file_search = 2131361857;
    public static final int header_layout = 2131361867;
    public static final int info_list_row = 2131361869;
    public static final int launch_preview = 2131361874;
    /**
     * The notification layouts from 2131361880 to 2131361894 form one consecutive run. The option_
     * layouts continue it at 2131361895 and 2131361896.
     */
    public static final int notification_action = 2131361880;
    public static final int notification_action_tombstone = 2131361881;
    public static final int notification_media_action = 2131361882;
    public static final int notification_media_cancel_action = 2131361883;
    public static final int notification_template_big_media = 2131361884;
    public static final int notification_template_big_media_custom = 2131361885;
    public static final int notification_template_big_media_narrow = 2131361886;
    public static final int notification_template_big_media_narrow_custom = 2131361887;
    public static final int notification_template_custom_big = 2131361888;
    public static final int notification_template_icon_group = 2131361889;
    public static final int notification_template_lines_media = 2131361890;
    public static final int notification_template_media = 2131361891;
    public static final int notification_template_media_custom = 2131361892;
    public static final int notification_template_part_chronometer = 2131361893;
    public static final int notification_template_part_time = 2131361894;
    public static final int option_grid_item = 2131361895;
    public static final int option_list_item = 2131361896;
    /**
     * pro_launcher_view and progress_dialog are adjacent, at 2131361897 and 2131361898. After
     * progress_dialog the values jump to 2131361903 for sliding_side_layout.
     */
    public static final int pro_launcher_view = 2131361897;
    public static final int progress_dialog = 2131361898;
    public static final int sliding_side_layout = 2131361903;
    public static final int text_link = 2131361908;
    public static final int title_divider = 2131361910;
    public static final int update_preview = 2131361914;
    public static final int update_view = 2131361915;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.id

  public static final class Id {
    /**
     * View ID constants go to findViewById on a view tree inflated from one of the layouts above.
     * A lookup only finds a view if that layout actually assigned it this ID. The values ascend in
     * name order, from action0 at 2131230726.
     */
    public static final int action0 = 2131230726;
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230737;
    public static final int action_text = 2131230743;
    public static final int actions = 2131230744;
    /**
     * Id.add_new (2131230751) is a different number from String.add_new (2131558442). findViewById
     * needs the Id constant, not the one with the same name from another class.
     */
    public static final int add_new = 2131230751;
    public static final int async = 2131230766;
    public static final int blocking = 2131230770;
    public static final int button = 2131230774;
    /**
     * The button IDs run consecutively from 2131230774 to 2131230777, skip 2131230778, and
     * continue from 2131230779 to 2131230781.
     */
    public static final int buttonAction = 2131230775;
    public static final int buttonCancel = 2131230776;
    public static final int buttonExit = 2131230777;
    public static final int buttonRetry = 2131230779;
    public static final int buttonSend = 2131230780;
    public static final int buttonUpdate = 2131230781;
    public static final int cancel_action = 2131230782;
    public static final int checkBoxSearchInHierarchy = 2131230788;
    public static final int checkedTextView = 2131230790;
    public static final int chronometer = 2131230792;
    public static final int container = 2131230796;
    public static final int description = 2131230811;
    /**
     * editTextFrom and editTextTo are not adjacent (2131230821 and 2131230826), because
     * editTextInput and other names sort between them.
     */
    public static final int editTextFrom = 2131230821;
    public static final int editTextInput = 2131230822;
    public static final int editTextTo = 2131230826;
    public static final int end_padder = 2131230830;
    public static final int forever = 2131230847;
    public static final int gridViewItems = 2131230852;
    public static final int headerLayout = 2131230855;
    public static final int horizontalScrollViewPath = 2131230858;
    public static final int icon = 2131230859;
    public static final int iconContainer = 2131230860;
    public static final int icon_group = 2131230861;
    public static final int imageView = 2131230865;
    public static final int imageViewAction = 2131230866;
    public static final int imageViewCheckbox = 2131230867;
    public static final int imageViewDesign = 2131230870;
    /**
     * The imageView IDs run from 2131230865 to 2131230884 with gaps, for example between
     * imageViewDesign (870) and imageViewIcon (875).
     */
    public static final int imageViewIcon = 2131230875;
    public static final int imageViewLogo = 2131230876;
    public static final int imageViewMarket = 2131230877;
    public static final int imageViewMenu = 2131230878;
    public static final int imageViewMiniIcon = 2131230879;
    public static final int imageViewOrder = 2131230880;
    public static final int imageViewOverlap = 2131230881;
    public static final int imageViewPreview = 2131230882;
    public static final int imageViewTab = 2131230884;
    public static final int info = 2131230887;
    public static final int italic = 2131230888;
    public static final int item_touch_helper_previous_elevation = 2131230889;
    public static final int leftSep = 2131230892;
    public static final int line1 = 2131230894;
    public static final int line3 = 2131230895;
    public static final int linearLayoutAd = 2131230898;
    /**
     * The linearLayout IDs run from linearLayoutAd at 2131230898 to linearLayoutTitle at
     * 2131230920. There are gaps where names in between are not declared here.
     */
    public static final int linearLayoutBody = 2131230899;
    public static final int linearLayoutComponent = 2131230902;
    public static final int linearLayoutContent = 2131230903;
    public static final int linearLayoutDetails = 2131230904;
    public static final int linearLayoutFooter = 2131230905;
    public static final int linearLayoutHeader = 2131230906;
    public static final int linearLayoutLeft = 2131230907;
    public static final int linearLayoutPath = 2131230910;
    public static final int linearLayoutPrepare = 2131230911;
    public static final int linearLayoutRight = 2131230912;
    public static final int linearLayoutScope = 2131230914;
    public static final int linearLayoutSearchInHierarchy = 2131230915;
    public static final int linearLayoutSecondary = 2131230916;
    public static final int linearLayoutSize = 2131230917;
    public static final int linearLayoutTime = 2131230919;
    public static final int linearLayoutTitle = 2131230920;
    public static final int listViewItems = 2131230923;
    public static final int media_actions = 2131230926;
    public static final int message = 2131230927;
    public static final int normal = 2131230936;
    public static final int notification_background = 2131230937;
    public static final int notification_main_column = 2131230938;
    public static final int notification_main_column_container = 2131230939;
    /**
     * The four progressBar IDs are consecutive, from 2131230946 to 2131230949.
     */
    public static final int progressBar = 2131230946;
    public static final int progressBarPrepare = 2131230947;
    public static final int progressBarPrimary = 2131230948;
    public static final int progressBarSecondary = 2131230949;
    public static final int relativeLayoutRoot = 2131230957;
    /**
     * Id.reload (2131230958) and String.reload (2131558689) share a name. Which class is named
     * decides whether a view or a text is looked up.
     */
    public static final int reload = 2131230958;
    public static final int rightSep = 2131230960;
    public static final int right_icon = 2131230961;
    public static final int right_side = 2131230962;
    public static final int scrollViewBody = 2131230971;
    public static final int scrollViewContent = 2131230972;
    /**
     * show_extension and show_hidden also exist in String, with the values 2131558748 and
     * 2131558750. The Id values here are 2131230989 and 2131230990.
     */
    public static final int show_extension = 2131230989;
    public static final int show_hidden = 2131230990;
    public static final int someMoreLayout = 2131230996;
    /**
     * The spinner IDs run from 2131230999 to 2131231004. 2131231000 is absent between spinnerFrom
     * and spinnerScope.
     */
    public static final int spinnerFrom = 2131230999;
    public static final int spinnerScope = 2131231001;
    public static final int spinnerSize = 2131231002;
    public static final int spinnerTime = 2131231003;
    public static final int spinnerTo = 2131231004;
    public static final int status_bar_latest_event_content = 2131231014;
    /**
     * Id.text (2131231020) and String.text (2131558767) share a name, and so do Id.time and
     * String.time. Each pair resolves to different resource kinds.
     */
    public static final int text = 2131231020;
    public static final int text2 = 2131231021;
    public static final int textView = 2131231024;
    public static final int textViewAppName = 2131231025;
    public static final int textViewCompany = 2131231028;
    public static final int textViewContent = 2131231029;
    public static final int textViewDone = 2131231034;
    public static final int textViewEmpty = 2131231035;
    public static final int textViewExtra = 2131231036;
    public static final int textViewHeader = 2131231037;
    public static final int textViewInfo = 2131231038;
    public static final int textViewLearnMore = 2131231039;
    public static final int textViewLeftDetail = 2131231040;
    public static final int textViewMessage = 2131231041;
    /**
     * The textViewPrimary and textViewSecondary groups each have three IDs in a row: 2131231046 to
     * 2131231048 and 2131231052 to 2131231054.
     */
    public static final int textViewPrimary = 2131231046;
    public static final int textViewPrimarySmallLeft = 2131231047;
    public static final int textViewPrimarySmallRight = 2131231048;
    public static final int textViewRightDetail = 2131231050;
    public static final int textViewRights = 2131231051;
    public static final int textViewSecondary = 2131231052;
    public static final int textViewSecondarySmallLeft = 2131231053;
    public static final int textViewSecondarySmallRight = 2131231054;
    public static final int textViewSelection = 2131231056;
    public static final int textViewSubject = 2131231057;
    public static final int textViewText = 2131231058;
    public static final int textViewTitle = 2131231059;
    public static final int textViewTitleDetail = 2131231060;
    public static final int textViewValue = 2131231061;
    public static final int textViewVersion = 2131231063;
    public static final int time = 2131231070;
    /**
     * title, at 2131231071, is the highest view ID in this class.
     */
    public static final int title = 2131231071;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.drawable

  public static final class Drawable2 {
    /**
     * This class is named Drawable2 and is reached as Resources2.Drawable2. Its IDs go to
     * getDrawable or setImageResource, which load the image. The three Default_ entries come
     * first, at 2131165190 to 2131165192, because uppercase names sort before lowercase ones.
     */
    public static final int Default_ExpanderIconMaximized = 2131165190;
    public static final int Default_ExpanderIconMinimized = 2131165191;
    public static final int Default_ExpanderMenuIcon = 2131165192;
    public static final int android_icon = 2131165276;
    public static final int app_logo = 2131165277;
    public static final int area_border = 2131165279;
    public static final int audio_tic = 2131165280;
    public static final int bg_dark_drop_down_item_extra = 2131165286;
    public static final int bg_dark_sliding_side = 2131165288;
    public static final int bg_light_drop_down_item_extra = 2131165289;
    public static final int bg_light_sliding_side = 2131165291;
    public static final int bottom_line = 2131165292;
    public static final int bs_checkbox = 2131165294;
    /**
     * Dark and light variants of a name are not a fixed distance apart. dark_order is 2131165339
     * and light_order is 2131165544, a difference of 205. dark_deselect_all is 2131165333 and
     * light_deselect_all is 2131165540, a difference of 207. Code that switches between the two
     * sets has to name each constant.
     */
    public static final int bs_dark_expander = 2131165296;
    public static final int bs_dark_expander_header = 2131165297;
    public static final int bs_dark_item = 2131165298;
    public static final int bs_dark_left_tab = 2131165299;
    public static final int bs_dark_right_tab = 2131165300;
    public static final int bs_dark_spinner = 2131165301;
    public static final int bs_google_play_badge = 2131165302;
    public static final int bs_light_expander = 2131165303;
    public static final int bs_light_expander_header = 2131165304;
    public static final int bs_light_item = 2131165305;
    public static final int bs_light_left_tab = 2131165306;
    public static final int bs_light_right_tab = 2131165307;
    public static final int bs_light_spinner = 2131165308;
    public static final int checkbox_off = 2131165309;
    public static final int checkbox_on = 2131165310;
    public static final int checkbox_press = 2131165311;
    public static final int crash_logo = 2131165332;
    /**
     * The dark_ drawables run from 2131165333 to 2131165352. Within that run, the order_down and
     * order_up entries each follow name, size, time and type order.
     */
    public static final int dark_deselect_all = 2131165333;
    public static final int dark_design_grid = 2131165334;
    public static final int dark_design_list = 2131165335;
    public static final int dark_design_list_with_details = 2131165336;
    public static final int dark_order = 2131165339;
    public static final int dark_order_down_name = 2131165340;
    public static final int dark_order_down_size = 2131165341;
    public static final int dark_order_down_time = 2131165342;
    public static final int dark_order_down_type = 2131165343;
    public static final int dark_order_up_name = 2131165344;
    public static final int dark_order_up_size = 2131165345;
    public static final int dark_order_up_time = 2131165346;
    public static final int dark_order_up_type = 2131165347;
    public static final int dark_path_sep = 2131165348;
    public static final int dark_select_all = 2131165349;
    public static final int dark_spinner = 2131165350;
    public static final int dark_underline_activated = 2131165351;
    public static final int dark_underline_default = 2131165352;
    /**
     * The dial_ drawables are consecutive, from 2131165359 to 2131165368.
     */
    public static final int dial_add = 2131165359;
    public static final int dial_delete = 2131165360;
    public static final int dial_details = 2131165361;
    public static final int dial_edit = 2131165362;
    public static final int dial_error = 2131165363;
    public static final int dial_loading = 2131165364;
    public static final int dial_locked = 2131165365;
    public static final int dial_ok = 2131165366;
    public static final int dial_warning = 2131165367;
    public static final int dial_zip = 2131165368;
    public static final int directory = 2131165369;
    public static final int directory_back = 2131165370;
    public static final int directory_front = 2131165371;
    /**
     * expander_ic_maximized and expander_ic_minimized (2131165375 and 2131165376) are different
     * IDs from Default_ExpanderIconMaximized and Default_ExpanderIconMinimized (2131165190 and
     * 2131165191). Code must pick the pair it actually means.
     */
    public static final int expander_ic_maximized = 2131165375;
    public static final int expander_ic_minimized = 2131165376;
    public static final int focused_google_play_badge = 2131165377;
    public static final int fs_dark_item = 2131165378;
    public static final int fs_dark_link = 2131165379;
    public static final int fs_light_item = 2131165380;
    public static final int fs_light_link = 2131165381;
    public static final int image_tic = 2131165533;
    public static final int left_arrow = 2131165537;
    public static final int light_deselect_all = 2131165540;
    public static final int light_design_grid = 2131165541;
    public static final int light_design_list = 2131165542;
    public static final int light_design_list_with_details = 2131165543;
    /**
     * The light_ drawables use the same names as the dark_ ones, from 2131165540 to 2131165557,
     * but with a different spacing within the run.
     */
    public static final int light_order = 2131165544;
    public static final int light_order_down_name = 2131165545;
    public static final int light_order_down_size = 2131165546;
    public static final int light_order_down_time = 2131165547;
    public static final int light_order_down_type = 2131165548;
    public static final int light_order_up_name = 2131165549;
    public static final int light_order_up_size = 2131165550;
    public static final int light_order_up_time = 2131165551;
    public static final int light_order_up_type = 2131165552;
    public static final int light_path_sep = 2131165553;
    public static final int light_select_all = 2131165554;
    public static final int light_spinner = 2131165555;
    public static final int light_underline_activated = 2131165556;
    public static final int light_underline_default = 2131165557;
    public static final int loading = 2131165558;
    public static final int menu_add = 2131165564;
    public static final int menu_checkbox_off = 2131165565;
    public static final int menu_checkbox_on = 2131165566;
    public static final int menu_refresh = 2131165567;
    public static final int normal_google_play_badge = 2131165570;
    /**
     * The notification_ drawables form one consecutive run, from 2131165571 to 2131165582.
     */
    public static final int notification_action_background = 2131165571;
    public static final int notification_bg = 2131165572;
    public static final int notification_bg_low = 2131165573;
    public static final int notification_bg_low_normal = 2131165574;
    public static final int notification_bg_low_pressed = 2131165575;
    public static final int notification_bg_normal = 2131165576;
    public static final int notification_bg_normal_pressed = 2131165577;
    public static final int notification_icon_background = 2131165578;
    public static final int notification_template_icon_bg = 2131165579;
    public static final int notification_template_icon_low_bg = 2131165580;
    public static final int notification_tile_bg = 2131165581;
    public static final int notify_panel_notification_icon_bg = 2131165582;
    public static final int right_arrow = 2131165593;
    public static final int sdcard_permission_steps = 2131165594;
    public static final int symlink_arrow = 2131165595;
    public static final int symlink_arrow_broken = 2131165596;
    public static final int top_line = 2131165601;
    /**
     * txt_file and the unk_ drawables are consecutive, from 2131165602 to 2131165609.
     */
    public static final int txt_file = 2131165602;
    public static final int unk_audio_file = 2131165603;
    public static final int unk_audio_media = 2131165604;
    public static final int unk_file = 2131165605;
    public static final int unk_image_file = 2131165606;
    public static final int unk_image_media = 2131165607;
    public static final int unk_video_file = 2131165608;
    public static final int unk_video_media = 2131165609;
    public static final int video_overlap = 2131165612;
    public static final int video_tic = 2131165613;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.color

  public static final class Color {
    /**
     * These are color resource IDs, not ARGB values. Resources.getColor or a similar lookup turns
     * them into the color int to draw with, and using the constant directly as a color produces an
     * unrelated shade. transparent and notification_action_color_filter are declared first,
     * although by value transparent belongs between translucent_white_75 and turquoise.
     */
    public static final int transparent = 2131034375;
    public static final int notification_action_color_filter = 2131034301;

    /**
     * From here the colors follow name order with ascending values, starting at alice_blue
     * 2131034138. Values are skipped, for example 2131034141 between aquamarine and azure.
     */
    public static final int alice_blue = 2131034138;
    public static final int antique_white = 2131034139;
    public static final int aquamarine = 2131034140;
    public static final int azure = 2131034142;
    public static final int beige = 2131034147;
    public static final int bisque = 2131034148;
    public static final int black = 2131034149;
    public static final int blanched_almond = 2131034150;
    public static final int blue = 2131034151;
    public static final int blue_violet = 2131034152;
    /**
     * bluish and the other names that are not standard color words are still just IDs. Their
     * actual color is only known after the lookup.
     */
    public static final int bluish = 2131034154;
    public static final int brown = 2131034161;
    public static final int burlywood = 2131034162;
    public static final int cadet_blue = 2131034165;
    public static final int chartreuse = 2131034172;
    public static final int chocolate = 2131034173;
    public static final int coral = 2131034185;
    public static final int cornflower_blue = 2131034186;
    public static final int cornsilk = 2131034187;
    public static final int cyan = 2131034188;
    public static final int dark_goldenrod = 2131034190;
    public static final int dark_green = 2131034192;
    public static final int dark_khaki = 2131034193;
    public static final int dark_olive_green = 2131034194;
    public static final int dark_orange = 2131034195;
    public static final int dark_orchid = 2131034196;
    public static final int dark_salmon = 2131034197;
    public static final int dark_sea_green = 2131034198;
    public static final int dark_slate_blue = 2131034200;
    public static final int dark_slate_gray = 2131034201;
    public static final int dark_turquoise = 2131034202;
    public static final int dark_violet = 2131034203;
    public static final int deep_pink = 2131034204;
    public static final int deep_sky_blue = 2131034205;
    public static final int dim_gray = 2131034221;
    public static final int dodger_blue = 2131034222;
    public static final int firebrick = 2131034224;
    public static final int floral_white = 2131034225;
    public static final int forest_green = 2131034228;
    public static final int gainsboro = 2131034229;
    public static final int ghost_white = 2131034230;
    public static final int gold = 2131034231;
    public static final int goldenrod = 2131034232;
    public static final int gray = 2131034233;
    public static final int green = 2131034234;
    public static final int green_yellow = 2131034235;
    public static final int honeydew = 2131034241;
    public static final int hot_pink = 2131034242;
    public static final int indian_red = 2131034243;
    public static final int ivory = 2131034244;
    public static final int khaki = 2131034245;
    public static final int lavender = 2131034246;
    public static final int lavender_blush = 2131034247;
    public static final int lawn_green = 2131034248;
    public static final int lemon_chiffon = 2131034249;
    public static final int light = 2131034250;
    public static final int light_blue = 2131034251;
    public static final int light_coral = 2131034252;
    public static final int light_cyan = 2131034253;
    public static final int light_goldenrod = 2131034254;
    public static final int light_goldenrod_yellow = 2131034255;
    public static final int light_gray = 2131034256;
    public static final int light_pink = 2131034257;
    public static final int light_salmon = 2131034258;
    public static final int light_sea_green = 2131034259;
    public static final int light_sky_blue = 2131034261;
    public static final int light_slate_blue = 2131034262;
    public static final int light_slate_gray = 2131034263;
    public static final int light_steel_blue = 2131034264;
    public static final int light_yellow = 2131034265;
    public static final int lime_green = 2131034266;
    public static final int linen = 2131034267;
    public static final int magenta = 2131034268;
    public static final int maroon = 2131034269;
    public static final int medium = 2131034283;
    public static final int medium_aquamarine = 2131034284;
    public static final int medium_blue = 2131034285;
    public static final int medium_orchid = 2131034286;
    public static final int medium_purple = 2131034287;
    public static final int medium_sea_green = 2131034288;
    public static final int medium_slate_blue = 2131034289;
    public static final int medium_spring_green = 2131034290;
    public static final int medium_turquoise = 2131034291;
    public static final int medium_violet_red = 2131034292;
    public static final int midnight_blue = 2131034295;
    public static final int mint_cream = 2131034296;
    public static final int misty_rose = 2131034297;
    public static final int moccasin = 2131034298;
    public static final int navajo_white = 2131034299;
    public static final int navy_blue = 2131034300;
    public static final int notification_icon_bg_color = 2131034302;
    public static final int notification_material_background_media_default_color = 2131034303;
    public static final int old_lace = 2131034304;
    public static final int olive_drab = 2131034305;
    public static final int orange = 2131034306;
    public static final int orange_red = 2131034307;
    public static final int orchid = 2131034308;
    public static final int pale = 2131034309;
    public static final int pale_goldenrod = 2131034310;
    public static final int pale_green = 2131034311;
    public static final int pale_turquoise = 2131034312;
    public static final int pale_violet_red = 2131034313;
    public static final int papaya_whip = 2131034314;
    public static final int peach_puff = 2131034315;
    public static final int pink = 2131034318;
    public static final int plum = 2131034319;
    public static final int powder_blue = 2131034320;
    /**
     * The material text colors are spread through the alphabetical run, at 2131034325, 2131034341
     * and 2131034342, rather than grouped together.
     */
    public static final int primary_text_default_material_dark = 2131034325;
    public static final int purple = 2131034329;
    public static final int rebeccapurple = 2131034330;
    public static final int red = 2131034331;
    public static final int ripple_material_light = 2131034333;
    public static final int rosy_brown = 2131034334;
    public static final int royal_blue = 2131034335;
    public static final int saddle_brown = 2131034336;
    public static final int salmon = 2131034337;
    public static final int sandy_brown = 2131034338;
    public static final int sea_green = 2131034339;
    public static final int seashell = 2131034340;
    public static final int secondary_text_default_material_dark = 2131034341;
    public static final int secondary_text_default_material_light = 2131034342;
    public static final int sienna = 2131034345;
    public static final int sinbad = 2131034346;
    public static final int sky_blue = 2131034347;
    public static final int slate_blue = 2131034348;
    public static final int slate_gray = 2131034349;
    /**
     * The four slidingSide colors are consecutive, from 2131034350 to 2131034353. Their camelCase
     * names sort among the lowercase snake_case names by code point.
     */
    public static final int slidingSideBackgroundDarkColor = 2131034350;
    public static final int slidingSideBackgroundLightColor = 2131034351;
    public static final int slidingSideBorderDarkColor = 2131034352;
    public static final int slidingSideBorderLightColor = 2131034353;
    public static final int snow = 2131034354;
    public static final int spring_green = 2131034356;
    public static final int steel_blue = 2131034357;
    public static final int tan = 2131034364;
    public static final int thistle = 2131034365;
    public static final int tomato = 2131034366;
    /**
     * The translucent colors come in two pairs: black_25 and black_75 at 2131034369 and
     * 2131034370, and white_25 and white_75 at 2131034373 and 2131034374.
     */
    public static final int translucent_black_25 = 2131034369;
    public static final int translucent_black_75 = 2131034370;
    public static final int translucent_white_25 = 2131034373;
    public static final int translucent_white_75 = 2131034374;
    public static final int turquoise = 2131034376;
    public static final int violet = 2131034383;
    public static final int violet_red = 2131034384;
    public static final int wheat = 2131034385;
    public static final int white = 2131034386;
    public static final int white_smoke = 2131034387;
    public static final int yellow = 2131034388;
    /**
     * yellow_green, at 2131034389, is the highest color ID in this class.
     */
    public static final int yellow_green = 2131034389;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.bool

  public static final class Bool {
    /**
     * Boolean resource IDs go to Resources.getBoolean, which returns the configured value.
     * checkRTL (2130968581) is declared before abc_action_bar_embed_tabs (2130968576), so
     * declaration order here does not follow value order.
     */
    public static final int checkRTL = 2130968581;
    public static final int abc_action_bar_embed_tabs = 2130968576;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // R.attr

  public static final class Attr {
    /**
     * Attribute IDs can be used with Theme.resolveAttribute or in arrays passed to
     * obtainStyledAttributes to read themed values. This first block is not in value order, for
     * example buttonPositive 2130903124 comes before buttonNegative 2130903121. Any array built
     * from these constants needs its own ordering, since the declaration order gives none.
     */
    public static final int buttonPositive = 2130903124;
    public static final int buttonNegative = 2130903121;
    public static final int buttonNeutral = 2130903122;
    public static final int dialogDescription = 2130903200;
    public static final int dialogMessage = 2130903202;
    public static final int headerTitle = 2130903306;
    public static final int footerTitle = 2130903288;
    public static final int infoListItem = 2130903322;
    public static final int infoListItemIcon = 2130903323;
    /**
     * The chooserListItem attributes have the values 2130903146 to 2130903156 but are declared in
     * a different order. The chooserGridItem attributes follow at 2130903136 to 2130903144.
     */
    public static final int chooserListItem = 2130903146;
    public static final int chooserListItemIcon = 2130903149;
    public static final int chooserListItemCheckBox = 2130903147;
    public static final int chooserListItemMiniIcon = 2130903151;
    public static final int chooserListItemLeftDetail = 2130903150;
    public static final int chooserListItemRightDetail = 2130903153;
    public static final int chooserListItemTitle = 2130903154;
    public static final int chooserListItemTitleDetail = 2130903155;
    public static final int chooserListItemDetailsLayout = 2130903148;
    public static final int chooserListItemTitleLayout = 2130903156;
    public static final int chooserListItemOverlap = 2130903152;
    public static final int chooserGridItem = 2130903136;
    public static final int chooserGridItemIcon = 2130903139;
    public static final int chooserGridItemCheckBox = 2130903137;
    public static final int chooserGridItemMiniIcon = 2130903141;
    public static final int chooserGridItemLeftDetail = 2130903140;
    public static final int chooserGridItemRightDetail = 2130903143;
    public static final int chooserGridItemTitle = 2130903144;
    public static final int chooserGridItemDetailsLayout = 2130903138;
    public static final int chooserGridItemOverlap = 2130903142;
    /**
     * The option and dropDown item attributes are declared as list, then grid. By value, the grid
     * attributes come before the list ones, for example optionGridItem 2130903429 and
     * optionListItem 2130903432.
     */
    public static final int optionListItem = 2130903432;
    public static final int optionListItemIcon = 2130903434;
    public static final int optionListItemCheck = 2130903433;
    public static final int optionGridItem = 2130903429;
    public static final int optionGridItemIcon = 2130903431;
    public static final int optionGridItemCheck = 2130903430;
    public static final int dropDownListItem = 2130903228;
    public static final int dropDownListItemIcon = 2130903230;
    public static final int dropDownListItemText = 2130903231;
    public static final int dropDownListItemExtra = 2130903229;
    public static final int dropDownGridItem = 2130903221;
    public static final int dropDownGridItemIcon = 2130903223;
    public static final int dropDownGridItemText = 2130903224;
    public static final int dropDownGridItemExtra = 2130903222;
    /**
     * chooserGrid and chooserGridColumnWidth are adjacent at 2130903134 and 2130903135, and
     * chooserList is at 2130903145.
     */
    public static final int chooserList = 2130903145;
    public static final int chooserGrid = 2130903134;
    public static final int chooserGridColumnWidth = 2130903135;
    public static final int dialogListSelector = 2130903201;
    public static final int slidingSideBodyBackground = 2130903483;
    /**
     * The BackgroundState attributes are spread across many values. Each is resolved by its own
     * number, so how they are grouped here has no effect on lookups.
     */
    public static final int chooserBackgroundState = 2130903133;
    public static final int globalBackgroundState = 2130903295;
    public static final int expanderBackgroundState = 2130903258;
    public static final int headerItemBackgroundState = 2130903304;
    public static final int expanderHeaderBackgroundState = 2130903261;
    public static final int expanderMenuBackgroundState = 2130903266;
    public static final int spinnerBackgroundState = 2130903498;
    public static final int dropDownItemBackgroundState = 2130903225;
    public static final int itemBackgroundState = 2130903329;
    public static final int footerItemBackgroundState = 2130903287;
    public static final int slidingSideTabLeftBackgroundState = 2130903485;
    public static final int slidingSideTabRightBackgroundState = 2130903487;
    public static final int subHeaderTagBackgroundState = 2130903513;
    public static final int dialogButtonBackgroundState = 2130903199;
    public static final int dropDownItemExtraBackground = 2130903226;
    /**
     * The background attributes range from 2130903096 to 2130903101 and are declared in an order
     * other than their values.
     */
    public static final int backgroundRoot = 2130903098;
    public static final int backgroundHeader = 2130903097;
    public static final int backgroundFooter = 2130903096;
    public static final int backgroundSubHeader = 2130903101;
    public static final int globalForegroundState = 2130903297;
    public static final int globalDark = 2130903296;
    /**
     * textColor1 to textColor3 are consecutive, from 2130903553 to 2130903555.
     */
    public static final int textColor1 = 2130903553;
    public static final int textColor2 = 2130903554;
    public static final int textColor3 = 2130903555;
    public static final int expanderHeaderForegroundState = 2130903262;
    public static final int itemForegroundState = 2130903334;
    public static final int slidingSideTabLeftIcon = 2130903486;
    public static final int slidingSideTabRightIcon = 2130903488;
    public static final int subHeaderTagForegroundState = 2130903514;
    public static final int spinnerForegroundState = 2130903500;
    public static final int itemAction = 2130903327;
    public static final int linkForegroundState = 2130903401;
    /**
     * textCommon, textInput, textSmall, textSpinner and textSubtitle are declared apart from
     * textLink and textSmallLink. By value, textLink (2130903561) lies between textInput
     * (2130903560) and textSmall (2130903562).
     */
    public static final int textCommon = 2130903559;
    public static final int textInput = 2130903560;
    public static final int textSpinner = 2130903564;
    public static final int textSubtitle = 2130903565;
    public static final int textSmall = 2130903562;
    public static final int itemButton_1 = 2130903330;
    public static final int itemButton_2 = 2130903331;
    public static final int itemText = 2130903338;
    public static final int itemSmallText = 2130903337;
    public static final int expanderHeader = 2130903260;
    public static final int subHeaderTag = 2130903512;
    public static final int expanderRoot = 2130903268;
    public static final int expanderBody = 2130903259;
    public static final int expanderMenu = 2130903265;
    /**
     * shadowColor1 and shadowColor2 are adjacent, at 2130903475 and 2130903476.
     */
    public static final int shadowColor1 = 2130903475;
    public static final int shadowColor2 = 2130903476;
    public static final int expanderIconMinimized = 2130903264;
    public static final int expanderIconMaximized = 2130903263;
    public static final int slidingSideTab = 2130903484;
    public static final int expanderMenuIcon = 2130903267;
    public static final int slidingSideBody = 2130903482;
    public static final int dropDownBackground = 2130903220;
    public static final int scrollArea = 2130903468;
    public static final int footerItem = 2130903286;
    public static final int dropDownSectionDivider = 2130903233;
    public static final int headerItem = 2130903303;
    public static final int subHeaderSep = 2130903511;
    public static final int subHeaderSearchTagIcon = 2130903510;
    /**
     * The darkDialog, darkDropDown and darkHeader attributes are consecutive, from 2130903195 to
     * 2130903197.
     */
    public static final int darkDialog = 2130903195;
    public static final int darkDropDown = 2130903196;
    public static final int darkHeader = 2130903197;
    /**
     * From here on, declarations follow name order, and many values appear again in the Styleable
     * arrays. dividerColor 2130903207 is TitleDivider[0], and dividerTextStyle 2130903216 is
     * TitleDivider[7]. Changing a value in one place without the other breaks that match.
     */
    public static final int dividerColor = 2130903207;
    public static final int dividerMargin = 2130903209;
    public static final int dividerSize = 2130903211;
    public static final int dividerText = 2130903212;
    public static final int dividerTextColor = 2130903213;
    public static final int dividerTextMargin = 2130903214;
    public static final int dividerTextSize = 2130903215;
    public static final int dividerTextStyle = 2130903216;
    public static final int dropDownItemForegroundState = 2130903227;
    /**
     * The exp_ attributes are the eight entries of Styleable.ExpanderLayout in the same order.
     * exp_bodyStyle 2130903241 sits at index 0 and exp_title 2130903248 at index 7.
     */
    public static final int exp_bodyStyle = 2130903241;
    public static final int exp_expanded = 2130903242;
    public static final int exp_headerStyle = 2130903243;
    public static final int exp_maximizedIcon = 2130903244;
    public static final int exp_menuIcon = 2130903245;
    public static final int exp_menuStyle = 2130903246;
    public static final int exp_minimizedIcon = 2130903247;
    public static final int exp_title = 2130903248;
    /**
     * font, fontStyle and fontWeight are the entries of Styleable.FontFamilyFont. The six
     * fontProvider attributes between them are the entries of Styleable.FontFamily.
     */
    public static final int font = 2130903276;
    public static final int fontProviderAuthority = 2130903278;
    public static final int fontProviderCerts = 2130903279;
    public static final int fontProviderFetchStrategy = 2130903280;
    public static final int fontProviderFetchTimeout = 2130903281;
    public static final int fontProviderPackage = 2130903282;
    public static final int fontProviderQuery = 2130903283;
    public static final int fontStyle = 2130903284;
    public static final int fontWeight = 2130903285;
    /**
     * The hdl_ attributes equal Styleable.HeaderLayout entries 0 to 3.
     */
    public static final int hdl_leftIcon = 2130903299;
    public static final int hdl_rightIcon = 2130903300;
    public static final int hdl_title = 2130903301;
    public static final int hdl_titleStyle = 2130903302;
    /**
     * layoutFooter, layoutHeader, layoutRoot and layoutSubHeader are consecutive with
     * layoutManager, from 2130903343 to 2130903347. Only layoutManager appears in a Styleable
     * array, at RecyclerView index 7.
     */
    public static final int layoutFooter = 2130903343;
    public static final int layoutHeader = 2130903344;
    public static final int layoutManager = 2130903345;
    public static final int layoutRoot = 2130903346;
    public static final int layoutSubHeader = 2130903347;
    /**
     * reverseLayout, spanCount and stackFromEnd are RecyclerView entries 8, 9 and 10. They are
     * declared apart from one another only because of name order.
     */
    public static final int reverseLayout = 2130903461;
    /**
     * The sml_ attributes equal Styleable.SomeMoreLayout entries 0 to 3.
     */
    public static final int sml_displayIcon = 2130903490;
    public static final int sml_itemStyle = 2130903491;
    public static final int sml_itemWidth = 2130903492;
    public static final int sml_maxDisplay = 2130903493;
    public static final int spanCount = 2130903494;
    /**
     * The spi_ attributes equal the two entries of Styleable.TextSpinner.
     */
    public static final int spi_chooserTitle = 2130903495;
    public static final int spi_style = 2130903496;
    public static final int stackFromEnd = 2130903504;
    public static final int textLink = 2130903561;
    public static final int textSmallLink = 2130903563;
    /**
     * tiv_tint equals the single entry of Styleable.TintableImageView.
     */
    public static final int tiv_tint = 2130903591;
    /**
     * The tpb_ attributes equal Styleable.TextProgressBar entries 0 to 2.
     */
    public static final int tpb_text = 2130903601;
    public static final int tpb_textColor = 2130903602;
    public static final int tpb_textSize = 2130903603;
    /**
     * The use attributes equal Styleable.ChooserView entries 0 to 2. useSubHeaderLayout, at
     * 2130903610, is the highest attribute ID declared in this class.
     */
    public static final int useHeaderLayout = 2130903608;
    public static final int usePrepareLayout = 2130903609;
    public static final int useSubHeaderLayout = 2130903610;
  }

}
