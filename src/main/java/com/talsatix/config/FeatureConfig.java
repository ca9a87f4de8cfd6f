/*
 * Keeps one static registry that maps each remote-configuration parameter name to a typed
 * ConfigParam object, and offers typed lookups over it. The static initializer fills the map once,
 * when the class is first used, mostly through small helpers that wrap a name in a string,
 * boolean, int, float or string-list param; three names are put directly with long, object-array
 * and JSON param types. Every typed getter goes through getParam and casts whatever that param's
 * getValue returns, so the name must already be registered and the getter must match the stored
 * Java type. A second group of methods reads and writes switches for debug mode and logging in the
 * application's start SharedPreferences, separately from the registry. PhoneNumberFormat pairs
 * each format constant with the lowercase text it prints as.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.Configuration;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Every member is static, so callers use it through the class name; being final, it cannot be
 * extended to add or override lookups.
 */
public final class FeatureConfig {

    /**
     * The shared registry, keyed by parameter name. HashMap keeps one value per key, so
     * registering a name a second time replaces the earlier param object. Its iteration order is
     * not defined, which is why getSortedParams builds a separately ordered view instead of
     * iterating this map directly.
     */
    @NonNull
    private static final HashMap<String, ConfigParam> params;

    static {
        // Must run before any helper call below, because every helper puts into this map and would
        // otherwise hit a null field. As a static final field it can be assigned only here, once,
        // during class initialization.
        params = new HashMap<>();
        // Int, float and list helpers take only a name and pass no enabled flag. Whatever enabled
        // value such a param carries is therefore set by its own constructor, not by this block.
        addIntParam("configVersion");
        addIntParam("nextConfigurationSyncInSeconds");
        // String and boolean helpers take an explicit enabled flag that is stored on the param and
        // later returned by isParamEnabled. That flag is separate from a boolean param's value,
        // which getBoolean2 returns.
        addStringParam("activationSMScodePrefix", true);
        addStringParam("pstn_normalizationFormat", true);
        addIntParam("pstn_call_number_min_length");
        addListParam("required_permissions_list");
        addListParam("toll_free_prefix_list");
        addStringParam("configEnvironment", true);
        addBooleanParam("featureEnable_configEnvironment_load_from_enviroment_file", true);
        addBooleanParam("app_restartClient", true);
        addBooleanParam("featureEnable_fringout_call_through_SIPTrunk", true);
        addBooleanParam("featureEnable_use_always_default_domain", true);
        addBooleanParam("app_gracefulRestartClient", true);
        addBooleanParam("app_reconnectClient", true);
        addIntParam("getServer_responseTimeoutSeconds");
        addBooleanParam("featureEnable_inviteToFring", true);
        addBooleanParam("featureEnable_invite_subbrand_contact_to_fring", true);
        addBooleanParam("featureShow_phone_number_in_invite_text", true);
        addBooleanParam("featureEnable_edit_invite_text", true);
        addBooleanParam("featureEnable_show_different_invite_text_from_non_branded_user", true);
        addListParam("featureDisable_invite_by_country_code");
        addListParam("featureEnable_invite_by_country_code");
        addBooleanParam("featureEnable_fringoutCall", true);
        addStringParam("featureShow_FringOutCall_OperationUIVisabilityMode", true);
        addBooleanParam("featureShow_rateMyApp", true);
        addStringParam("kandy_domain_api_secret", true);
        addStringParam("kandy_domain_api_key", true);
        addStringParam("kandy_domain_access_token", true);
        addStringParam("kandy_host_url", true);
        addBooleanParam("featureEnable_kandyLoginWithUserPassword", true);
        addBooleanParam("featureEnable_loginWithFacade", true);
        addBooleanParam("featureEnable_noSecretKey", true);
        addBooleanParam("featureEnable_refresh_user_access_token", true);

        addBooleanParam("featureShow_debugMode", true);
        addBooleanParam("featureShow_showOldBuddies", true);
        addBooleanParam("featureShow_mergeAccounts", true);
        addBooleanParam("featureShow_sip", true);

        addBooleanParam("featureShow_main_settings_subheaders", true);
        addBooleanParam("featureShow_enable_logs_settings_section", true);
        addBooleanParam("featureShow_send_logs_in_settings", true);
        addBooleanParam("featureShow_deactivate_in_settings_section", true);
        addBooleanParam("featureShow_message_settings_in_settings_section", true);
        addBooleanParam("featureShow_message_settings_in_user_menu_section", true);

        addBooleanParam("featureShow_message_text_settings", true);
        addBooleanParam("featureShow_message_settings_hint_text", true);

        addBooleanParam("featureShow_floationg_action_button", true);
        addBooleanParam("featureShow_dialer_floationg_action_button", true);
        addBooleanParam("featureShow_balance_in_settings", true);
        addBooleanParam("featureShow_rate_with_credits", true);
        addBooleanParam("featureShow_popup_before_gsm_call", true);
        addBooleanParam("featureShow_fringIn", true);
        addBooleanParam("featureShow_wifiOnlySelect_v2", true);
        addBooleanParam("featureShow_welcomeScreen", true);
        addBooleanParam("featureShow_LayoutHint", true);

        addBooleanParam("featureShow_chooseCountryButton_inDialer", true);
        addStringParam("default_country_phone_prefix", true);
        addBooleanParam("featureShow_chooseCountryButton_inRegistration", true);
        addIntParam("rateMyApp_callCount");
        addIntParam("rateMyApp_chatsCount");
        addIntParam("rateMyApp_callDurationSeconds");
        addIntParam("rateMyApp_nextPopAfterRateDays");

        addIntParam("chatSendFailure_retryTimeoutSeconds");
        addIntParam("registration_sms_timeout");

        //Url parameters

        addStringParam("url_faq", true);
        addStringParam("url_updateApp", true);
        addStringParam("url_privacy", true);
        addStringParam("url_self_care", true);
        addStringParam("url_eula", true);
        addStringParam("url_mainSite", true);
        addStringParam("url_rateMyApp", true);
        addStringParam("url_invitation_path", true);
        addStringParam("url_test_connection_server", true);
        addStringParam("url_fringout_merge_accounts", true);
        addStringParam("url_forgot_password", true);
        addStringParam("url_registration", true);

        addIntParam("fringAppTypeId");
        // Registered with enabled set to false, unlike the true passed for most boolean names.
        // isParamEnabled reports false for this name, while getBoolean2 still reads its value
        // independently.
        addBooleanParam("featureEnable_wifiOnly", false);
        addIntParam("image_disk_cache_size_MB");
        addBooleanParam("use_new_ffmpeg_lib", true);
        addStringParam("url_secondary_privacy_policy", true);
        addIntParam("use_new_ffmpeg_when_sent_frame_coverage_less_then");

        addStringParam("registration_defaultCountry", true);
        addListParam("registration_hideCountries");

        addBooleanParam("contacts_showSharedContactsSection", true);
        addBooleanParam("contacts_showBlockedUsersSection", true);
        addBooleanParam("registration_lockCountryFlag", true);

        addBooleanParam("registration_allowNoCodeSection", true);
        addBooleanParam("registration_allowNoCodeSectionTimer", true);
        addBooleanParam("registration_enable_activation_code_by_call", true);
        addBooleanParam("featureShow_phone_number_in_validation_screen", true);
        addIntParam("featureShow_number_of_digit_to_show_from_phone_number_in_validation_screen");
        addBooleanParam("registration_ActionBarBackNavigation", true);
        addBooleanParam("registration_flowWithLandlineAndMobile", true);
        addIntParam("registration_max_device_name_length");
        addIntParam("registration_max_name_length");
        addIntParam("registration_max_phone_number_length");
        addBooleanParam("registration_with_email",true);

        addStringParam("contacts_actionMode", true);
        addIntParam("chocolate_barPagesNum");
        addBooleanParam("contacts_blurCallBackgroundImage", true);
        addBooleanParam("contacts_showKeypadWithoutMenuBar", true);
        addBooleanParam("contacts_useBothContactImages", true);
        addBooleanParam("contacts_showPhoneNumberInCallInfo", true);
        addBooleanParam("featureEnable_sendAddressBookToServer", true);
        addBooleanParam("featureEnable_getAddressBookHintsFromServer", true);
        addIntParam("address_book_server_failure_number_of_retries");
        addBooleanParam("featureEnable_countryRecognizerService", true);

        addBooleanParam("contacts_showFringSection", true);
        addBooleanParam("contacts_showAllSection", true);
        addBooleanParam("contacts_showFavoritesSection", true);
        addBooleanParam("contacts_actionlessFavoritesEnabled", true);
        addBooleanParam("contacts_showMostRecentSection", true);

        addBooleanParam("featureEnable_gsmCall", true);

        addBooleanParam("featureShow_languageSelection", true);
        addBooleanParam("featureShow_languageSelectionOnRegistration", true);
        addListParam("supportedLangugaes");
        addStringParam("default_app_language", true);
        addBooleanParam("featureEnable_SMSText", true);
        addBooleanParam("featureEnable_SMSOutFromCompanyName", true);
        addBooleanParam("featureEnable_PSTNCall", true);
        addBooleanParam("featureShow_SMSTextOut_OperationUIVisabilityMode", true);
        addBooleanParam("featureEnable_SMSTextForFringers", true);
        addBooleanParam("featureEnable_invite_use_sharing_via_external_app", true);

        addBooleanParam("invite_useNativeSMS", true);
        addBooleanParam("invite_useEditableDialog", true);
        addBooleanParam("featureShow_myAccount", true);

        addBooleanParam("featureEnable_fringChat", true);
        addBooleanParam("featureEnable_groupChat", true);
        addIntParam("groupChat_maxParticipants");
        addBooleanParam("groupDetail_add_or_view_participants", true);

        addBooleanParam("featureEnable_wifiOnlyOnRegistration", true);
        addBooleanParam("feature_show_tapJoy", true);
        addBooleanParam("featureEnable_videoCalls", true);
        addBooleanParam("featureEnable_locationService", true);
        addStringParam("feature_locationServiceURL", true);
        addBooleanParam("featureEnable_audioOnlyCalls", true);
        addBooleanParam("featureEnable_broadcastText", true);
        addIntParam("tutorial_numberOfPages");
        addBooleanParam("diagnosticTool_allowCallTest", true);
        addBooleanParam("diagnosticTool_allowSMSTest", true);
        addBooleanParam("diagnosticTool_allowNetworkQualityTest", true);

        // Lookups through getParam are exact and case-sensitive, so callers must use this name
        // with its capital C. Only getSortedParams ignores case, and there it affects ordering
        // alone.
        addListParam("Call_automaticGSMNumbers");
        addListParam("call_answer_groups_call_pickup_number_prefixes");

        addBooleanParam("featureEnable_open_native_dialer_regarding_voip_regulations", true);
        addListParam("countries_for_voip_regulations");
        addIntParam("max_length_for_voip_regulations");

        addListParam("Call_automaticPSTNNumbers");
        addListParam("international_call_number_preffix");
        addBooleanParam("feature_enable_gracfull_termination_on_bg", true);
        addIntParam("gracfull_termination_on_bg_delay_minutes");

        addBooleanParam("registration_show_terms_before_registration", true);
        addBooleanParam("registration_show_terms_after_validation", true);

        addBooleanParam("featureShow_tutorialPages", true);
        addStringParam("url_legalTerms", true);
        addBooleanParam("featureShow_poweredByFring", true);

        addFloatParam("appVersionDelta");

        addIntParam("registration_minimumUserIdLength");

        addStringParam("localize_defaultLanguageISO", true);

        addBooleanParam("featureEnable_writeToNativeAB", true);

        addBooleanParam("featureEnable_supportGooglePush", true);
        // Registered through addStringParam even though the name starts with featureEnable, so the
        // stored object is a StringConfigParam rather than a BooleanConfigParam. It is also
        // registered with enabled false.
        addStringParam("featureEnable_displayHiddenContactsInList", false);
        addBooleanParam("featureShow_hiddenContactsSelect", true);

        addBooleanParam("feature_show_create_new_contact_in_contact_list", true);
        addBooleanParam("featureEnable_multiplePickerMode", true);


        addBooleanParam("featureShow_block_caller_id_selection", true);
        // The lowercase s in featureshow is part of the key. A lookup written as
        // featureShow_block_home_call_selection finds nothing, and the typed getters then throw
        // NullPointerException.
        addBooleanParam("featureshow_block_home_call_selection", true);
        addBooleanParam("featureShow_change_originator_number", true);

        addIntParam("dialer_minimumNumberOfDigitsToDialLength");

        addBooleanParam("deactivate_needsNetworkConnection", true);
        addBooleanParam("contacts_hideContactsWithoutPhoneNumber", true);

        addBooleanParam("featureEnable_disable_3G_on_launch", true);
        addBooleanParam("featureEnable_disable_3G_periodically", true);
        addIntParam("location_refresh_interval_minutes");
        addIntParam("location_accuracy_threshold_meters");
        addIntParam("location_acquire_threshold_seconds");

        addIntParam("wifiOnly_disable_3G_periodically_interval_minutes");
        addStringParam("wifiOnly_strategyMethod", true);
        addBooleanParam("featureEnable_3g_switch_in_settings", true);

        addBooleanParam("cellularData_useNativeCallsOnly", true);
        addBooleanParam("cellularData_useNativeChatsOnly", true);
        addBooleanParam("cellularData_disableDiagnostics", true);

        addStringParam("google_analytics_key", true);
        addBooleanParam("featureEnable_operationRate", true);

        addBooleanParam("featureEnable_mute_ringtone_on_phone_flip", true);
        addBooleanParam("featureShow_ledNotification", true);
        addBooleanParam("featureEnable_calls", true);
        addBooleanParam("featureEnable_packages", true);
        addBooleanParam("featureEnable_account", true);
        addBooleanParam("featureEnable_my_account_open_in_web_page", true);
        addStringParam("featureEnable_my_account_external_app_package", true);

        addStringParam("appcenter_app_id", true);
        addStringParam("adjust_token", true);

        addBooleanParam("user_menu_show_brand_number", true);
        addBooleanParam("user_menu_share_brand_number", true);

        addBooleanParam("user_menu_show_profile_image", true);
        addBooleanParam("user_menu_show_device_name", true);
        addBooleanParam("featureEnable_send_and_get_device_name_from_server", true);

        addBooleanParam("featureShow_timelineWallpaper", true);
        addBooleanParam("featureEnable_fringCallsForAll", true);
        addBooleanParam("featureEnable_add_default_region_code_for_calls", true);
        addBooleanParam("featureEnable_makeOnlyfringCallsForAllUsers", true);
        addBooleanParam("featureEnable_fringOut_forFringers", true);
        addStringParam("timeline_wallpapersItems", true);

        addStringParam("url_fring_services", true);
        addStringParam("billing_service_operation_rate_path", true);

        addBooleanParam("featureShow_fringerIndicationInContactList", true);
        addBooleanParam("featureEnable_listenAndAddNativeSMS", true);
        addBooleanParam("featureEnable_sendRegularSMSOnNoNetwork", true);

        addBooleanParam("featureShow_contactsAddress", true);
        addBooleanParam("featureEnable_multiSelect", true);

        addBooleanParam("featureShow_send_button_in_contact_info", true);
        addBooleanParam("featureShow_large_contact_icon_in_contact_info", true);
        addBooleanParam("featureShow_timelineButtonInInfoScreenIfUserIsFringer", true);
        addBooleanParam("featureShow_invalidNumberAlert", true);

        addIntParam("last_seen_timeout_between_requests");
        addIntParam("last_seen_online_delay");
        addBooleanParam("featuredisable_connectOnServiceStart", true);

        addIntParam("feature_mediaSharing_maximum_number_of_share_items");
        addBooleanParam("featureEnable_imageSharing", true);
        addBooleanParam("featureEnable_videoSharing", true);
        addBooleanParam("featureEnable_fileSharing", true);
        addBooleanParam("featureEnable_locationSharing", true);
        addBooleanParam("featureEnable_contactSharing", true);
        addBooleanParam("featureEnable_audioRecording", true);
        addBooleanParam("featureShow_lastSeen", true);
        addBooleanParam("timeline_show_chats_section", true);
        addBooleanParam("timeline_show_all_section", true);
        addBooleanParam("timeline_show_calls_section", true);

        addBooleanParam("timeline_show_header", true);

        addStringParam("registration_activation_code_methoud", true);

        addIntParam("featureShow_popup_below_credit");
        addIntParam("featureShow_popup_packege_expire_within_a_period_in_days");
        addBooleanParam("featureShow_customAccountScreen", true);
        addBooleanParam("featureShow_emoji_keyboard", true);
        addBooleanParam("featureEnable_inAppPurchase", true);
        addBooleanParam("featureShow_fringInTabInSettings", true);
        addBooleanParam("featureEnable_currentBalanceClick", true);

        addListParam("url_config_servers");
        addBooleanParam("featureShow_my_profile", true);
        addBooleanParam("featureEnable_ShowWarningBeforeMovingToBackground", true);

        addBooleanParam("featureShow_fringerColorInNewTextScreen", true);

        addBooleanParam("featureEnable_CallTransfer", true);
        addBooleanParam("featureEnable_Add2Call", true);
        addBooleanParam("featureEnable_CallTransferToFamilyOnly", true);
        addStringParam("featureEnable_CallTransferToFamilyOnly_source", true);

        addIntParam("featureVideoMaxFileSizeToSend");

        addBooleanParam("featureEnable_listenAndAddOutgoingNativeSMS", true);

        addBooleanParam("featureShow_fringIconInTitleBar", true);

        addBooleanParam("featureEnable_image_filters", true);
        addBooleanParam("featureEnable_isContactAHintMessage", true);

        addBooleanParam("profileScreen_showImage", true);
        addBooleanParam("profileScreen_showName", true);
        addBooleanParam("profileScreen_showBlockPresence", true);
        addBooleanParam("profileScreen_showUserId", true);
        addBooleanParam("profileScreen_showAcceptFamilyCalls", true);
        addBooleanParam("profileScreen_showAdminSettings", true);
        addBooleanParam("profileScreen_showDeviceSettings", true);
        addBooleanParam("profileScreen_enableEditSettings", true);
        addBooleanParam("should_profile_settings_use_connection_to_miniserver", true);
        addBooleanParam("profileScreen_showEditButtonInActionBar", true);
        addBooleanParam("featureEnable_show_only_did_number", true);
        addBooleanParam("profileScreen_showChooseImageAsAPopup", true);

        addBooleanParam("featureShow_contactInfoButtonInContactToolbar", true);

        addBooleanParam("message_setting_save_gallery", true);
        addIntParam("message_setting_font_size");
        addIntParam("message_setting_auto_download");

        addBooleanParam("featureEnable_sendLocationtoServer", true);
        addBooleanParam("featureShow_sendLocationtoServer_setting", true);
        addBooleanParam("featureEnable_show_location_debug_screen", true);

        addBooleanParam("feature_show_sentAsSMS_text_in_timeline", true);

        addIntParam("uploaded_image_maximal_resolution_width");
        addIntParam("uploaded_image_maximal_resolution_height");
        addIntParam("uploaded_image_compression_quality");
        addFloatParam("timeline_thumbnail_percent_of_screen_width");
        addFloatParam("timeline_thumbnail_percent_of_screen_height");
        addIntParam("content_server_failure_number_of_retries");
        addListParam("url_content_server");
        addIntParam("thumbnailMaxWidth");
        addBooleanParam("featureEnable_reduce_video_size_before_sending", true);
        addIntParam("reduce_video_size_width");
        addIntParam("reduce_video_size_height");
        addIntParam("reduce_video_bitrate");

        addBooleanParam("featureShow_syncAddressBook", true);
        addBooleanParam("featureShow_voicemail_greeting", true);
        addStringParam("featureShow_right_description_sync_address_book", true);
        addIntParam("thumbnailMaxHeight");
        addStringParam("mapThumbnailDownloadUrl", true);
        addBooleanParam("featureShow_video_quality_popup", true);
        addBooleanParam("featureEnable_saveNativeSMSsToTimeline", true);
        addBooleanParam("featureEnable_open_contact_info_from_contact_avatar_in_buddy_list", true);
        addBooleanParam("featureEnable_playing_dtmf_sound_in_call_keypad", true);
        addListParam("googleAnalytics_categoriesToReport");

        addBooleanParam("contacts_showMvasContactsSection", true);
        addStringParam("email_contactSupport", true);
        addBooleanParam("featureShow_contactSupportByMail", true);
        addBooleanParam("featureShow_settingsButtonInRegistration", true);
        addStringParam("featureShow_right_description_in_support_by_mail", true);
        addBooleanParam("featureEnable_send_config_file_in_contact_support_by_mail", true);
        addBooleanParam("featureShow_contactSupportByCall", true);

        addIntParam("analytics_dispatchInterval");
        addFloatParam("analytics_sampleRate");

        addBooleanParam("featureEnable_savePassivePushMessagesToDB", true);
        addStringParam("billing_service_operation_get_package_status_path", true);
        addStringParam("billing_service_operation_get_purchase_packages_path", true);

        addIntParam("connectivity_indicator_indicate_trying_to_connect_timeout");
        addIntParam("connectivity_indicator_indicate_connected_timeout");
        addIntParam("connectivity_indicator_delay_before_showing_indicator");
        addBooleanParam("featureShow_connectivityIndicator", true);

        addBooleanParam("featureShow_legal_screen", true);
        addBooleanParam("featureShow_privacy_terms_links_in_about", true);
        addBooleanParam("featureShow_privacy_terms_links_in_info", true);
        addBooleanParam("featureShow_help_faq_links_in_info", true);
        addBooleanParam("featureShow_exit_in_info", true);
        addBooleanParam("featureEnable_send_ping_to_miniserver_by_timer", true);
        addBooleanParam("featureShow_notificationOnReverseHint", true);

        addBooleanParam("use_action_bar", true);
        addBooleanParam("enable_buddy_list_view_pager", true);
        addBooleanParam("new_contact_info_display", true);

        addBooleanParam("enabled_multiselection", true);
        addBooleanParam("enabled_multiselection_for_conversation", true);
        addBooleanParam("contacts_show_on_list_search_bar_in_contacts", true);
        addBooleanParam("contacts_showRemoteABSection", true);
        addBooleanParam("contacts_showPersonalABSection", true);
        addBooleanParam("contacts_showBrandContactsSection", true);
        addBooleanParam("contacts_show_on_title_search_bar_in_contacts", true);

        addBooleanParam("contacts_show_on_dialer_fab", true);

        addBooleanParam("contacts_list_item_no_action", true);

        addBooleanParam("featureEnable_call_log_dialpad_shortcut", true);
        addBooleanParam("featureEnable_actionBar_navigation_buttons", true);
        addListParam("actionBar_navigation_buttons_array");

        addBooleanParam("featureEnable_navigation_drawer", true);
        addBooleanParam("featureEnable_actionBar_home_button", true);

        addStringParam("invite_sms_text_from_config", true);

        addBooleanParam("featureShow_rateMyAppRitchDialog", true);

        addBooleanParam("feature_enable_send_location_on_start", true);

        addBooleanParam("feature_enable_show_hint_indicator", true);

        addBooleanParam("feature_enable_tutorial_autoscroll", true);
        addIntParam("feature_enable_tutorial_autoscroll_interval");

        addBooleanParam("feature_enable_tutorial_before_registration", true);
        addBooleanParam("featureEnable_named_avatar", true);
        addBooleanParam("featureShow_call_log_caller_icon", true);
        addBooleanParam("featureShow_messages_log_icon", true);

        addBooleanParam("featureEnable_normalizeNumber", true);
        addBooleanParam("featureEnable_actionBar_contacts_spinner_filter", true);
        addBooleanParam("featureEnable_actionBar_calls_spinner_filter", true);


        addBooleanParam("design_dual_side_time_line", true);

        addBooleanParam("feature_sow_alert_button_for_faled_message", true);
        addBooleanParam("design_extended_group_call_presentation", true);

        addBooleanParam("design_voice_recording_on_chat_send_group_layout", true);
        addBooleanParam("feature_enable_timeline_on_voice_recording_call", true);
        addBooleanParam("feature_enable_timeline_send_on_recording_stop", true);
        addBooleanParam("feature_enable_timeline_one_step_media_send", true);
        addBooleanParam("feature_enable_close_dialer_action", true);

        addBooleanParam("design_line_tail_on_empty_timeline", true);

        addStringParam("featureInAppPurchaseType", true);
        addStringParam("activity_transition_type", true);

        addBooleanParam("featureShow_clearAutoCompleteInNewTextScreen", true);
        addBooleanParam("featureShow_subBrandIndicatorInContacts", true);

        // No helper exists for long values, so the LongConfigParam is built and put directly. The
        // key and the constructor argument are written separately and must stay identical, or the
        // map key and the param's own name would disagree.
        params.put("registration_ResendCodeDelay", new LongConfigParam("registration_ResendCodeDelay"));

        addBooleanParam("splash_with_animation", true);

        addIntParam("splash_animation_run_time");

        addBooleanParam("featureShow_splash", true);
        addBooleanParam("featureShow_lastSeenSelect", true);
        addBooleanParam("featureShow_splashGif", true);

        addBooleanParam("featureEnable_pull_config_on_restart", true);
        addBooleanParam("featureEnable_CertificatePinning", true);
        addIntParam("username_max_length");
        addBooleanParam("feature_enable_take_screenshot", true);
        addBooleanParam("feature_show_on3g_enable_dialog", true);
        addBooleanParam("profileScreen_showAdditionalDetails", true);
        addBooleanParam("message_setting_save_gallery_selection", true);
        addBooleanParam("featureShow_exit_in_user_menu", true);
        addBooleanParam("featureEnable_knox", true);
        addBooleanParam("feature_enable_crop_profile_image", true);
        addBooleanParam("registration_change_domain", true);
        addBooleanParam("registration_show_action_bar", true);
        addIntParam("map_thumbnail_default_zoom_level");
        addStringParam("get_external_service_location_url", true);
        addBooleanParam("use_internal_push_server", true);
        addBooleanParam("contacts_showRemoteOnly", true);
        addBooleanParam("contacts_showEmpty", true);
        addBooleanParam("feature_enable_stickers", true);
        addBooleanParam("feature_enable_stickers_difference_download", true);

        addStringParam("sticker_shop_url", true);

        addBooleanParam("featureEnable_open_quick_action_in_buddy_list", true);

        addBooleanParam("quick_action_contact_info_hide_fring_call_for_non_fringer", true);
        addBooleanParam("quick_action_contact_info_hide_video_call_for_non_fringer", true);
        addBooleanParam("featureHide_timeline_button_in_info_screen", true);
        addStringParam("voice_mail_number", true);
        addBooleanParam("feature_show_call_termination_reason_from_server", true);

        addBooleanParam("featureEnable_checkNumberHintedInDialer", true);
        addBooleanParam("featureEnable_callHintedNumberByDefault", true);

        addStringParam("conflict_call_termination_error_code", true);
        addBooleanParam("featureEnable_wifiLocker", true);
        addBooleanParam("feature_disable_kandy_use_web_socket", true);

        addIntParam("stickers_max_recently_used_count");
        addStringParam("feature_support_link_url", true);
        addBooleanParam("featureEnable_disable3GOnBadLocation", false);
        addBooleanParam("feature_enable_get_user_provision_on_registration", true);

        addBooleanParam("featureEnable_collaboration", true);
        addBooleanParam("featureShow_arrow_contact_info_in_call_log", true);
        addBooleanParam("featureShow_single_fringout_call_button", true);

        // Built and put directly for the same reason: there is no helper for object-array params.
        // As with the long param, the key and the name given to the constructor must be kept
        // identical by hand.
        params.put("dial_plan_policy", new ObjectArrayConfigParam("dial_plan_policy"));

        addBooleanParam("featureShow_invite_button_in_contact_info", true);

        addStringParam("url_inquery_and_request", true);
        addStringParam("url_about", true);
        addStringParam("url_join", true);
        addStringParam("url_spec_commercial_transaction_law", true);
        addStringParam("url_recommended_apps", true);

        addBooleanParam("featureShow_destination_type_in_call_log_title", true);
        addIntParam("call_seconds_delay_after_caller_message_sent");

        addBooleanParam("featureShow_bottom_menu_side_contact_button", true);
        addBooleanParam("featureShow_bottom_menu_side_hold_button", true);
        addBooleanParam("featureShow_bottom_menu_side_keypad_button", true);
        addBooleanParam("feature_show_free_call_badge", true);
        addBooleanParam("featureShow_version_in_info", true);
        addBooleanParam("featureShow_status_in_info", true);
        addBooleanParam("featureShow_request_in_info", true);
        addIntParam("times_for_invite_message_to_appear");
        addBooleanParam("featureShow_toast_on_invite_result", true);
        addBooleanParam("featureShow_rate_us_in_info", true);
        addBooleanParam("featureShow_terms_and_conditions_in_info", true);
        addBooleanParam("featureShow_terms_and_conditions_in_settings", true);
        addBooleanParam("featureShow_transaction_law_in_info", true);
        addBooleanParam("featureShow_agreement_in_info", true);
        addBooleanParam("featureShow_recommended_apps_in_info", true);
        addBooleanParam("featureShow_corporate_sign", true);
        addBooleanParam("featureEnable_address_book_phonetic_alphabet", true);
        addBooleanParam("featureEnable_sortContactLastNameFirst", true);
        addBooleanParam("featureEnable_sos_in_dialpad", true);
        addBooleanParam("featureShow_fringOut_forFringers_inDialer", true);
        addListParam("promotionUsersList");
        addStringParam("validation_otp_sms_keyword", true);
        addIntParam("ringing_state_maximum_duration");
        addBooleanParam("feature_enable_chat_recieving_on_multy_device", true);

        addBooleanParam("featureShow_congrats_screen", true);
        addStringParam("url_info_about", true);

        addBooleanParam("featureShow_dialog_delete_all_call_logs_second_confirmation", true);

        addBooleanParam("featureShow_main_settings_info_header", true);
        addBooleanParam("featureShow_consumer_protection_rules_in_info", true);
        addBooleanParam("featureShow_about_in_settings", true);

        addStringParam("url_consumer_protect_rules", true);
        addStringParam("url_invite_to_download", true);

        addBooleanParam("featureEnable_pull_pending_message_before_call", true);
        addBooleanParam("featureEnable_invite_user_with_non_mobile_destination_type", true);

        addBooleanParam("featureEnable_find_contact_by_number_on_incoming_fring_call", true);
        addBooleanParam("featureEnable_normalize_incoming_voip_calls", true);

        addBooleanParam("featureDisable_add_contact_floating_button", true);

        addStringParam("registration_secondary_activation_code_methoud", true);
        addBooleanParam("featureEenable_use_default_country_code_for_normalization", true);

        addBooleanParam("featureEnable_show_virtual_number_as_sms_title", true);

        addBooleanParam("feature_enable_multi_party_invite_by_call", true);
        addBooleanParam("feature_enable_multi_party_video_call", true);
        addBooleanParam("featureEnable_multi_party_call_on_group_chat", true);
        addIntParam("multi_party_video_max_participants");

        addIntParam("number_of_recordes_in_get_conversation");
        addBooleanParam("featureEnable_sync_events", true);

        addBooleanParam("featureShow_option_dialog_in_dialer", true);

        addBooleanParam("featureEnable_network_quality_report", true);
        addIntParam("feature_network_quality_report_update_interval");

        addListParam("destination_for_originating_switch");
        addBooleanParam("feature_enable_change_originator_number", true);
        addBooleanParam("remove_leading_zero_on_number", true);

        addBooleanParam("feature_show_credits_in_settings", true);

        addBooleanParam("feature_enable_add_plus_to_outgoing_number", true);
        addBooleanParam("featureEnable_logs", true);
        addBooleanParam("feature_enable_landscape_view_via_calls", true);
        addBooleanParam("featureShow_call_methos_dialog_for_fringin", true);

        addStringParam("feature_sound_on_establish_call_state", true);
        addStringParam("feature_sound_on_dialing_call_state", true);
        addStringParam("feature_sound_on_ringing_call_state", true);
        addStringParam("feature_sound_on_answering_call_state", true);
        addStringParam("feature_sound_on_talking_call_state", true);
        addStringParam("feature_sound_on_hangup_call_state", true);
        addStringParam("feature_sound_on_dropped_call_state", true);
        addStringParam("feature_sound_on_hold_call_state", true);

        addStringParam("email_send_logs", true);
        addBooleanParam("feature_enable_cli_prefix_on_registration_by_call", true);

        addBooleanParam("feature_enable_automatic_login_with_sms", true);

        addBooleanParam("featureShow_network_quality_indicator", true);

        addBooleanParam("featureEnable_check_network_carrier", true);

        addBooleanParam("featureEnable_block_contact", true);

        // This name is registered again further down in this block. The later put replaces this
        // object, so only the second BooleanConfigParam remains in the map.
        addBooleanParam("feature_enable_profile_image_sync", true);

        addBooleanParam("feature_start_native_call_no_connection", true);

        addBooleanParam("featureEnable_single_history_log_for_calls_and_chats", true);

        addBooleanParam("feature_enable_profile_image_sync", true);
        addBooleanParam("featureEnable_heRegistration", true);
        addBooleanParam("feature_enable_profile_name_sync", true);

        // Registered again two calls later with the same type and flag. The map still ends up with
        // a single StringConfigParam under this key, and it is the one created by the second call.
        addStringParam("featureShow_invite_UIVisabilityMode", true);
        addStringParam("feature_custom_date_format", true);
        addStringParam("featureShow_invite_UIVisabilityMode", true);
        addBooleanParam("feature_enable_native_chat_deletion", true);

        addBooleanParam("featureShow_two_letters_avatar_view", true);
        addBooleanParam("featureEnable_chat_read_report", true);

        addBooleanParam("feature_enable_event_log_multiselect", true);
        addBooleanParam("featureShow_favorites_in_buddy_list_activity", true);

        addBooleanParam("feature_enable_outgoing_calls_on_gprs_edge_network", true);
        addBooleanParam("feature_enable_incoming_calls_on_gprs_edge_network", true);
        addBooleanParam("featureShow_avatar_in_buddy_list_all", true);
        addBooleanParam("featureShow_all_buddy_list_item_action_textview", true);
        addBooleanParam("feature_enable_typing_indicator_in_timeline_footer", true);
        // Also registered again near the end of the block. That later BooleanConfigParam replaces
        // this one in the map.
        addBooleanParam("feature_enable_use_app_webview_to_open_urls", true);

        addBooleanParam("featureEnable_exit_on_rooted_device", true);
        addBooleanParam("featureEnable_force_exit_on_rooted_device", true);
        addBooleanParam("feature_enable_kandy_login_without_password_from_server", true);
        addBooleanParam("feature_enable_hunt_group_callback", true);
        addBooleanParam("feature_show_actions_in_contact_info_details_row", true);

        addBooleanParam("feature_enable_screen_share", true);
        addBooleanParam("kandy_should_send_chat_ack", true);
        addBooleanParam("feature_show_sub_header_in_contact_info_phone_list", true);
        addBooleanParam("feature_enable_contact_toolbar_in_contact_info", true);
        addBooleanParam("featureShow_timeline_button_in_contact_info", true);
        addBooleanParam("feature_show_more_setting_in_profile_screen", true);
        addBooleanParam("feature_show_about_in_profile_screen", true);
        addBooleanParam("feature_show_user_profile_list_action_footer", true);
        addBooleanParam("feature_show_own_numbers_with_dids_in_user_profile", true);
        addBooleanParam("feature_enable_extended_packages_list", true);

        addBooleanParam("featureEnable_search_thru_all_contacts", true);
        addBooleanParam("feature_group_image_as_circle", true);
        addBooleanParam("featureEnable_group_details_transparent_actionbar", true);
        addBooleanParam("feature_hide_contact_selection_in_new_group_view", true);
        addBooleanParam("feature_enable_slider_buttons_in_call_screen", true);
        addBooleanParam("feature_show_active_call_bottom_section_buttons", true);
        addBooleanParam("feature_enable_hide_chocolate_bar_on_end_call", true);
        addBooleanParam("feature_show_blur_contact_img_only_in_call_state", true);
        addBooleanParam("feature_enable_add_phone_type_in_call_screen_in_sub_title", true);
        addBooleanParam("feature_show_animated_call_states", true);
        addBooleanParam("feature_show_call_type_on_call_screen_top", true);
        addBooleanParam("feature_show_incoming_call_number", true);
        addBooleanParam("featureEnable_multiple_DID", true);
        addBooleanParam("feature_enable_full_screen_video_call", true);
        addBooleanParam("feature_show_contacts_button_in_video_call", true);
        addBooleanParam("feature_show_bottom_menu_open_button_in_video_call", true);
        addBooleanParam("feature_enable_hide_views_on_video_call", true);
        addIntParam("feature_timeout_to_hide_views_in_video_call");
        addBooleanParam("feature_enable_video_calls_in_timeline_menu", true);
        addStringParam("feature_enable_timeline_custom_date_format", true);
        addBooleanParam("feature_show_avatar_for_outgoing_chat", true);
        addBooleanParam("feature_show_always_event_icon_in_timeline", true);
        addBooleanParam("feature_show_vcf_avatar_circle", true);
        addBooleanParam("featureEnable_switch_view_mode_in_contact_details", true);
        addBooleanParam("feature_show_colorized_sender_name_in_groupchat", true);
        addBooleanParam("featureEnable_admob", true);
        addBooleanParam("featureEnable_ad_hoc_conference", true);
        addBooleanParam("featureShow_my_account_in_settings", true);
        addBooleanParam("feature_enable_use_app_webview_to_open_urls", true);
        addBooleanParam("feature_enable_get_contact_name_from_user_name_parameter", true);
        addBooleanParam("featureShow_imprint_item_in_settings", true);
        addBooleanParam("featureEnable_shared_media_in_user_info", true);

        addStringParam("url_imprint", true);
        addBooleanParam("contacts_showCompatriotSection", true);
        addListParam("feature_settings_ordered_items");
        addBooleanParam("featureShow_close_dialer_button", true);
        addBooleanParam("feature_show_buy_did_item", true);
        addBooleanParam("feature_show_live_camera_preview", true);
        addBooleanParam("feature_show_rmp_overlay_on_text_input", true);
        addBooleanParam("feature_show_credits_and_plans", true);
        addBooleanParam("feature_show_allow_use_addressbook", true);
        addStringParam("url_buy_credits", true);

        addBooleanParam("featureEnable_assign_did_to_contact", true);
        addBooleanParam("feature_enable_phone_number_formatting_in_dialer", true);

        // JSON params have no helper either, so the object is created and stored under a key that
        // must match its constructor argument.
        params.put("fab_buttons", new JsonConfigParam("fab_buttons"));
        addBooleanParam("feature_show_did_with_no_meta_data", true);

        addBooleanParam("featureEnable_discconectPSTNCallsOnMoveToWifi", true);
        addBooleanParam("featureShow_fringersOnlyForMPV", true);
        addBooleanParam("featureShow_messageInCallScreen", true);
        addBooleanParam("feature_enable_selectable_number_before_sending_sms", true);
        addStringParam("product_page", true);
        addStringParam("communicate_with_everyone_page", true);
        addStringParam("boost_page", true);
        addStringParam("url_user_portal", true);
        addStringParam("url_live_support", true);
        addStringParam("url_buy_portal", true);
        addStringParam("url_portal", true);
        addStringParam("feedback_page", true);
        addBooleanParam("use_pstn_call_prefix", true);
        addBooleanParam("featureEnable_icon_selector", true);
        addBooleanParam("feature_show_low_connectivity_popup", true);
        addBooleanParam("featureEnable_ringtone_picker_for_calls", true);
        addBooleanParam("feature_enable_open_contact_info_from_contact_avatar_in_history", true);
        addBooleanParam("feature_show_more_about_fring_link", true);
        addBooleanParam("feature_show_collaboration_in_my_profile", true);

        addBooleanParam("feature_enable_call_on_group", true);
        addBooleanParam("feature_enable_call_transfer_to_external_number", true);

        addBooleanParam("feature_enable_conversation_composer", true);
        addBooleanParam("feature_enable_video_orientation_in_mpv", true);
        addBooleanParam("featureShow_toolbar_custom_icon", true);
        addBooleanParam("feature_enable_use_credentials_in_header", true);
        addBooleanParam("feature_enable_show_domain_user_name", true);
        addBooleanParam("feature_enable_show_number_after_call_on_dialer", true);
        addBooleanParam("featureShow_web_sessions", true);
        addBooleanParam("featureShow_main_did_as_number", true);
        addBooleanParam("featureEnable_search_contacts_by_did_number", true);
        addBooleanParam("featureShow_display_number_without_normalization", true);
        addBooleanParam("feature_show_support_section_in_settings", true);
        addBooleanParam("feature_show_register_with_portal_page", true);
    }

    /**
     * Creates a StringConfigParam and stores it under the same name, so for entries added this way
     * the map key and the param's own name always agree. A repeated name overwrites the earlier
     * entry.
     */
    private static void addStringParam(final String name, final boolean enabled) {
        params.put(name, new StringConfigParam(name, enabled));
    }

    /**
     * Works the same way for BooleanConfigParam. The enabled argument travels into the param
     * unchanged, and the boolean value itself is whatever that param's getValue later returns.
     */
    private static void addBooleanParam(final String name, final boolean enabled) {
        params.put(name, new BooleanConfigParam(name, enabled));
    }

    /**
     * Returns the registry itself rather than a copy. Any put or remove by a caller therefore
     * changes what every later getParam and typed getter sees.
     */
    @NonNull
    public static HashMap<String, ConfigParam> getParams() {
        return params;
    }

    /**
     * Builds an alphabetical view of the registry that ignores case. The map itself stays
     * unordered, so anything that needs a stable listing order uses this view.
     */
    @NonNull
    public static Set<Map.Entry<String, ConfigParam>> getSortedParams() {
        // A new set is built on every call, so each call sorts all entries again. Names added to
        // the registry after the call do not appear in a set that was already returned.
        final Set<Map.Entry<String, ConfigParam>> orderedSet = new TreeSet<>(new Comparator<Map.Entry<String, ConfigParam>>() {
            public int compare(@NonNull final Map.Entry<String, ConfigParam> left, @NonNull final Map.Entry<String, ConfigParam> right) {
                // Both keys are lowercased before comparing. Example: Call_automaticGSMNumbers
                // becomes call_automaticgsmnumbers and sorts after
                // call_answer_groups_call_pickup_number_prefixes, because after the shared call_a
                // the letter n comes before u. Without lowercasing, the uppercase C would place it
                // before every key that starts with a lowercase letter.
                return left.getKey().toLowerCase().compareTo(right.getKey().toLowerCase());
            }
        });
        // addAll inserts each entry through the comparator. Because TreeSet treats a compare
        // result of 0 as a duplicate, a key equal to an existing key when case is ignored would be
        // left out of the view.
        orderedSet.addAll(params.entrySet());
        return orderedSet;
    }

    /**
     * Package-private, so other classes in com.talsatix.config can call it. It only logs at error
     * level and does not throw, so the caller decides what value to use when the name is missing.
     */
    static void logMissingParameter(final String name) {
        // The message text always names getStringConfigParam, whatever type the caller was
        // reading. Because the name is joined by string concatenation, a null name prints as the
        // word null instead of failing.
        LogManager.logger.e("Configuration exception, getStringConfigParam - missing parameter - " + name);
    }

    /**
     * Reads DEBUG_MODE_STATE from the application's start preferences, not from the registry, so
     * the featureShow_debugMode param plays no part here. Only a stored true turns debug mode on.
     */
    public static boolean isDebugMode() {
        final SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        // When the key is absent this branch is skipped and the method returns false. A stored
        // false also gives false, so the two cases cannot be told apart from the result.
        if (preferences.contains("DEBUG_MODE_STATE")) {
            return preferences.getBoolean("DEBUG_MODE_STATE", false);
        }
        return false;
    }

    /**
     * A value written by setLogsEnabled takes precedence. Only when no featureEnable_logs
     * preference has ever been stored does the result fall back to Configuration.enabled. The
     * registry entry with the same name is never consulted by this method.
     */
    public static boolean isLogsEnabled() {
        final SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        // The contains check is what separates an unset key from a stored false. Calling
        // getBoolean alone would turn an unset key into false and hide the Configuration fallback.
        // Example: with nothing stored and Configuration.enabled true, the result is true; after
        // setLogsEnabled(false) the result is false.
        if (preferences.contains("featureEnable_logs")) {
            return preferences.getBoolean("featureEnable_logs", false);
        }
        // Read on every call, so while no preference is stored, the result follows whatever
        // Configuration.enabled holds at that moment.
        return Configuration.enabled;
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, and that result is
     * dropped here. Once written, the key stays present, so isLogsEnabled no longer falls back to
     * Configuration.enabled.
     */
    public static void setLogsEnabled(final boolean value) {
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("featureEnable_logs", value).commit();
    }

    /**
     * Gated by isDebugMode: outside debug mode it returns false without reading its own key.
     */
    public static boolean isLogDuringCalls() {
        if (!isDebugMode()) {
            return false;
        }
        // In debug mode an unset featureEnable_log_during_calls key counts as true. This is the
        // opposite default from the connectivity-monitor switch below, so enabling debug mode
        // turns logging during calls on unless it was stored as false.
        return KandyApplication.getInstance().getStartPreferences().getBoolean("featureEnable_log_during_calls", true);
    }

    /**
     * Same gating as isLogDuringCalls: with debug mode off the result is false no matter what is
     * stored under featureEnable_connectivity_monitor.
     */
    public static boolean isConnectivityMonitorEnabled() {
        if (!isDebugMode()) {
            return false;
        }
        // Defaults to false when the key is unset, so the monitor needs both debug mode and an
        // explicitly stored true.
        return KandyApplication.getInstance().getStartPreferences().getBoolean("featureEnable_connectivity_monitor", false);
    }

    /**
     * Float entries take only a name. The value they hold must be read with getFloat, since the
     * boxed casts in the other getters do not convert between numeric types.
     */
    private static void addFloatParam(final String name) {
        params.put(name, new FloatConfigParam(name));
    }

    /**
     * Stores an IntConfigParam under its own name. Such entries fit getInt, whose cast expects an
     * Integer.
     */
    private static void addIntParam(final String name) {
        params.put(name, new IntConfigParam(name));
    }

    /**
     * Stores a StringListConfigParam under its own name. Such entries are meant to be read as
     * lists through getStringList, for example by isSettingsInActionBar.
     */
    private static void addListParam(final String name) {
        params.put(name, new StringListConfigParam(name));
    }

    /**
     * A plain map lookup that returns null for any name never registered. Every typed getter below
     * dereferences that result directly, so an unknown or misspelled name ends in
     * NullPointerException there rather than a default value.
     */
    public static ConfigParam getParam(@NonNull final String name) {
        return params.get(name);
    }

    /**
     * The cast is checked only at runtime. If the stored param's getValue returns something other
     * than a String, this throws ClassCastException.
     */
    @NonNull
    public static String getString(@NonNull final String name) {
        return (String) getParam(name).getValue();
    }

    /**
     * Unboxes the Integer, so besides a wrong type, a null value from getValue throws
     * NullPointerException instead of yielding 0.
     */
    public static int getInt(@NonNull final String name) {
        return (Integer) getParam(name).getValue();
    }

    /**
     * Boxed casts do not widen. An Integer value cast to Long throws ClassCastException, so int
     * entries must be read with getInt even though an int fits in a long.
     */
    public static long getLong(@NonNull final String name) {
        return (Long) getParam(name).getValue();
    }

    /**
     * Follows the same rule as getLong: a Double or Integer value does not become a Float through
     * this cast. A null value also fails when it is unboxed.
     */
    public static float getFloat(@NonNull final String name) {
        return (Float) getParam(name).getValue();
    }

    /**
     * The single method behind the boolean aliases and the sharing and timeline checks, so a
     * change here affects all of them. It reads the param's value, not its enabled flag.
     */
    public static boolean getBoolean2(@NonNull final String name) {
        return (Boolean) getParam(name).getValue();
    }

    /** Same as getBoolean2, under the names most callers use. */
    public static boolean getBoolean(@NonNull final String name) {
        return getBoolean2(name);
    }

    /**
     * Despite its name, this returns the stored boolean value through getBoolean2, not the param's
     * enabled flag. isParamEnabled is the method that reads that flag.
     */
    public static boolean isEnabled(@NonNull final String name) {
        return getBoolean2(name);
    }

    /**
     * Another alias for getBoolean2, with the same behaviour on unknown names and mismatched
     * types.
     */
    public static boolean isFeatureEnabled(@NonNull final String name) {
        return getBoolean2(name);
    }

    /**
     * Because of type erasure, the unchecked cast verifies only that the value is an ArrayList. A
     * list holding non-String items passes here and fails later, at the point where an element is
     * used as a String.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getStringList(@NonNull final String name) {
        return (ArrayList<String>) getParam(name).getValue();
    }

    /**
     * The same erasure rule applies here. Only the ArrayList type is checked now, and each element
     * is checked as a JSONObject only when a caller reads it.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static ArrayList<JSONObject> getJsonObjectList(@NonNull final String name) {
        return (ArrayList<JSONObject>) getParam(name).getValue();
    }

    /**
     * Casts a single value to JSONObject. A value of any other type throws ClassCastException at
     * this point.
     */
    @NonNull
    public static JSONObject getJsonObject(@NonNull final String name) {
        return (JSONObject) getParam(name).getValue();
    }

    /**
     * Returns a constant fixed in the code. It does not read the configVersion param registered in
     * the static block, so the two values can differ.
     */
    public static int getConfigVersion() {
        return 71;
    }

    /**
     * Reads the enabled field of the param object, which for string and boolean entries is the
     * flag given at registration. Like the getters, it throws NullPointerException for an
     * unregistered name.
     */
    public static boolean isParamEnabled(@NonNull final String name) {
        return getParam(name).enabled;
    }

    /**
     * True as soon as one of the five listed flags is true. The || operators stop at the first
     * true, so later flags are not read. Example: with image sharing false and video sharing true,
     * the location, audio-recording and contact flags are never looked up.
     */
    public static boolean isSharingEnabled() {
        return getBoolean2("featureEnable_imageSharing") ||
                getBoolean2("featureEnable_videoSharing") ||
                getBoolean2("featureEnable_locationSharing") ||
                getBoolean2("featureEnable_audioRecording") ||
                getBoolean2("featureEnable_contactSharing");
    }

    /**
     * Returns true if any one of the three timeline section flags is true, and false only when all
     * three are false. Evaluation stops at the first true flag, just as in isSharingEnabled.
     */
    public static boolean isTimelineSectionVisible() {
        return FeatureConfig.getBoolean2("timeline_show_chats_section")
                || FeatureConfig.getBoolean2("timeline_show_all_section")
                || FeatureConfig.getBoolean2("timeline_show_calls_section");
    }

    public static boolean isSettingsInActionBar() {
        // Expects the registered list param for this name. If getValue returns a list of another
        // element type, the failure shows up only in contains, where elements are compared with
        // equals.
        ArrayList<String> actionBarItems = FeatureConfig.getStringList("actionBar_navigation_buttons_array");
        // contains uses String.equals, so only an exact, case-sensitive settings entry counts;
        // Settings or SETTINGS would not match. An empty list gives false.
        return actionBarItems.contains("settings");
    }

    /**
     * Each constant carries the lowercase text used for it. toString returns that text, so string
     * concatenation prints e164 rather than E164, while name() and valueOf still use the uppercase
     * constant names; valueOf("e164") therefore throws IllegalArgumentException.
     */
    public enum PhoneNumberFormat {
        NONE("none"),
        E164("e164"),
        E123("e123");
        /**
         * Package-private and final, set once per constant by the constructor and then only read
         * by toString.
         */
        final String type;

        PhoneNumberFormat(final String type) {
            this.type = type;
        }

        /**
         * Overriding toString changes only the printed form, not the constant's identity. Code
         * that compares formats should compare constants or call name(), because toString no
         * longer returns the constant name.
         */
        @Override
        public final String toString() {
            return type;
        }
    }
}
