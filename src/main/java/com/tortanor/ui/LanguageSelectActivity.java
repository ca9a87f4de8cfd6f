/*
 * Lets the user pick the app language from a list built from the "supportedLangugaes" feature list
 * plus a final "automatic" entry, each row pairing a caption with a language code. A row is marked
 * with an icon when it matches the stored "USER_SELECTED_LANGUAGE" preference, which falls back to
 * "default_app_language". Picking the current language just finishes. Picking another asks for
 * confirmation, then stores the code, updates the locale and runs the exit-application command.
 * onExitClicked relaunches SplashActivity, delayed through AlarmManager when the system
 * always-finish-activities setting is on.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.command.CommandManager;
import com.talsatix.log.LogManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageSelectActivity extends MenuActivity {
    /**
     * Intent extra; when true, the title and the dialog use the second-language strings.
     */
    public static final String IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW = "IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW";
    /**
     * Row map keys: the caption bound to R.id.languageCaption and the code stored in preferences.
     */
    private static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    private static final String TWO_LETTER_CODE = "TWO_LETTER_CODE";
    @NonNull
    List<Map<String, String>> langugaesList = new ArrayList<>();
    /**
     * Stays null when the intent has no extras; otherwise it takes the extra, where an absent key
     * reads as false.
     */
    private Boolean mIsOpenFromRegistrationFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the flag is already set for anything the parent's
        // onCreate calls.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsOpenFromRegistrationFlow = bundle.getBoolean(IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_language_activity);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        List<String> languaglesList = FeatureConfig.getStringList("supportedLangugaes");

        // Each code becomes a row captioned with its own-language name, capitalized; for example,
        // "fr" gives "Français".
        for (String language : languaglesList) {
            String languageText = getLanguageName(language);
            langugaesList.add(createLanguage(getCapitalizedString(languageText), language));
        }
        // The automatic entry always comes last and stores the literal code "automatic".
        langugaesList.add(createLanguage(getString(R.string.select_language_automatic), "automatic"));
        SimpleAdapter adapter = new SimpleAdapter(this, langugaesList, R.layout.language_select_item, new String[]{LANGUAGE_KEY}, new int[]{R.id.languageCaption}) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                String defaultLang = FeatureConfig.getString("default_app_language");
                SharedPreferences settings = KandyApplication.getInstance().getStartPreferences();
                String langTwoLetter = settings.getString("USER_SELECTED_LANGUAGE", defaultLang);
                ImageView imageView = (ImageView) view.findViewById(R.id.languageIcon);
                // The icon is hidden first because recycled row views keep their earlier
                // visibility.
                imageView.setVisibility(View.GONE);
                Map<String, String> selectedLang = langugaesList.get(position);
                // Every value in the row is compared, caption as well as code, so the icon shows
                // when either equals the stored language.
                for (String key : selectedLang.keySet()) {
                    if (selectedLang.get(key).equals(langTwoLetter)) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.languageCaption);
                    if (textView != null) {
                        textView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));
                    }
                }
                return view;
            }

        };

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, final View v, int position, long id) {
                LogManager.debug("LanguageSelectActivity:onItemClick seelcted pos=" + position + ",id=" + id);
                String defaultLang = FeatureConfig.getString("default_app_language");
                SharedPreferences settings = KandyApplication.getInstance().getStartPreferences();
                String langTwoLetter = settings.getString("USER_SELECTED_LANGUAGE", defaultLang);
                final String languageCode = langugaesList.get(position).get(TWO_LETTER_CODE);
                // RESULT_OK is set whether or not the language changes. The codes compare ignoring
                // case, so re-picking the current language only closes the screen.
                setResult(Activity.RESULT_OK);
                if (langTwoLetter.equalsIgnoreCase(languageCode)) {
                    finish();
                } else {
                    showCloseApplicationDialog(languageCode);
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @NonNull
    private static String getCapitalizedString(String src) {
        String firstLetter = src.substring(0, 1).toUpperCase();
        String restLetters = src.substring(1, src.length());
        src = firstLetter + restLetters;
        return src;
    }

    private void showCloseApplicationDialog(final String languageCode) {

        BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.dialog_title_after_change_language);
        if (mIsOpenFromRegistrationFlow) {
            dialogFragment.setMessage(getString(R.string.close_application_after_change_language_second_language));
            dialogFragment.setNeutralButtonText(R.string.cancel_label_second_language);
            dialogFragment.setPositiveButtonText(R.string.ok_label_second_language);
        } else {
            dialogFragment.setMessage(getString(R.string.close_application_after_change_language));
            dialogFragment.setNeutralButtonText(R.string.cancel_label);
            dialogFragment.setPositiveButtonText(R.string.ok_label);
        }

        // With no cancel button and no cancel on back, the user must answer with OK or with the
        // neutral button, which does nothing.
        dialogFragment.setShowCancel(false);

        dialogFragment.setCancelable(false);
        // The listener goes through a static setter rather than onto this dialog instance.
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
                editor.putString("USER_SELECTED_LANGUAGE", languageCode);
                // commit writes synchronously, so the choice is stored before the locale update
                // and the exit command run.
                editor.commit();
                updateLocale(languageCode);
                CommandManager.getInstance().execute(CommandManager.CommandType.EXIT_APPLICATION.toString());
            }

            @Override
            public void onNeutral() {
                // Don't care
            }

            @Override
            public void onNegative() {
                // Don't care
            }
        });

        try {
            dialogFragment.show(getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            LogManager.debug("LanguageSelectActivity:showCloseApplicationDialog failed to show dialog " + e);
        }
    }

    /**
     * Names the language in the activity's current locale; for example, "fr" with an English UI
     * gives "French".
     */
    public static String getLanguageText(@NonNull Activity activity, String language) {
        Locale locale = new Locale(language);
        return getCapitalizedString(locale.getDisplayName(activity.getResources().getConfiguration().locale));
    }

    /**
     * Both locales are the same, so the name comes out in the language itself, as in the list
     * captions.
     */
    public static String getLanguageName(String language) {
        Locale locale = new Locale(language);
        Locale localeBylanguage = new Locale(language);
        return localeBylanguage.getDisplayName(locale);
    }

    public static String getLanguageTextFromStrings(@NonNull Context context, @NonNull String language) {
        try {
            // Looks up the string "name_" plus the lower-cased code. An unknown name ends in the
            // caught NotFoundException, and an empty string is returned.
            int resourceId = context.getResources().getIdentifier("name_" + language.toLowerCase(), "string", context.getPackageName());
            if (resourceId != -1) {
                return context.getString(resourceId);
            }
        } catch (Resources.NotFoundException e) {
            LogManager.error("LanguageSelectActivity:getLanguageText reource not found:" + language);
        }
        return "";
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        // The title is set on both the activity and the fragment, then the top bar switches to
        // sub-screen mode.
        if (mIsOpenFromRegistrationFlow) {
            setTitle(getString(R.string.more_setting_language_second_language));
            mTitleFragment.setTitleText(getString(R.string.more_setting_language_second_language));
        } else {
            setTitle(getString(R.string.more_setting_language));
            mTitleFragment.setTitleText(getString(R.string.more_setting_language));
        }
        mTitleFragment.setTopBarMode(MenuTopFragment.TopBarMode.SUB_SCREEN);
    }

    @NonNull
    private HashMap<String, String> createLanguage(String languageDst, String language) {
        HashMap<String, String> hm;
        hm = new HashMap<>();
        hm.put(LANGUAGE_KEY, languageDst);
        hm.put(TWO_LETTER_CODE, language);
        return hm;
    }

    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.SELECT_LANGUAGE;
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState state) {
        // Nothing to handle here
    }

    @Override
    public void onExitClicked() {
        super.onExitClicked();
        // restart application
        final int apiLevel = Build.VERSION.SDK_INT;
        // Reads the system setting that finishes every activity once it is left; the default 0
        // means off.
        int value = Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        if (value == 1) {
            //enabled
            LogManager.debug("LanguageSelectActivity:onExitClicked: ALWAYS_FINISH_ACTIVITIES enabled");
            // With that setting on, the splash screen is scheduled one second later through
            // AlarmManager instead of started now. FLAG_CANCEL_CURRENT replaces any earlier
            // pending relaunch.
            Intent launchIntent = new Intent(this, SplashActivity.class);
            PendingIntent intent = PendingIntent.getActivity(this, 123456, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        } else {
            // disabled
            LogManager.debug("LanguageSelectActivity:onExitClicked: ALWAYS_FINISH_ACTIVITIES disabled");
            // Otherwise the splash screen is started straight away.
            startActivity(new Intent(this, SplashActivity.class));
        }
    }
}
