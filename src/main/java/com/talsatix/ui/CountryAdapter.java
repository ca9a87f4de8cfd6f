/*
 * Backs a country picker list. The constructor reads country codes and phone prefixes from a
 * cursor, names each country in the user's chosen language, drops those listed in the
 * registration_hideCountries config, sorts by name and can prepend an empty entry. getView renders
 * each entry with a flag drawable looked up by the lowercase code, and findPositionByPrefix maps a
 * phone prefix back to a list position.
 */
package com.talsatix.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter
{
    protected LayoutInflater inflater;
    protected Context context;
    protected ArrayList<CountryItem> countries;
    protected Typeface typeface;

    /**
     * Consumes the cursor from its current position to the end; it neither closes it nor moves it
     * back.
     */
    public CountryAdapter(@NonNull Cursor cursor, @NonNull Context context, boolean addEmpty)
    {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        countries = new ArrayList<>();
        typeface = KandyApplication.getInstance().getFont(R.string.dialer_country_selection_spinner_text_font);
        String defAppLang = FeatureConfig.getString("default_app_language");
        // The stored language falls back to the default_app_language config value; the value
        // automatic means the device locale's language.
        String sdkLang = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE", defAppLang);
        if ("automatic".equals(sdkLang)) {
            sdkLang = Locale.getDefault().getLanguage();
        }
        while (cursor.moveToNext())
        {
            CountryItem item = new CountryItem();
            item.twoLetterCode = cursor.getString(cursor.getColumnIndex("TWO_LETTER_CODE"));
            // Naming the country in a locale built from the app language and its own code gives,
            // for example, language de and code FR the German name of France.
            Locale loc = new Locale(sdkLang, item.twoLetterCode);
            item.name = loc.getDisplayCountry(loc);
            item.phonePrefix = cursor.getString(cursor.getColumnIndex("ITL_PHONE_PREFIX"));

            //Let check with configs do we need to hide item
            if(!FeatureConfig.getStringList("registration_hideCountries").contains(item.twoLetterCode)){
                countries.add(item);
            }
            else {
                LogManager.logger.info("CountriesAdapter:: init hide contry "+ item.name);
            }
        }

        // Sorting happens before the empty entry is added, so that entry stays at position 0.
        Collections.sort(countries);

        if (addEmpty)
        {
            CountryItem item = new CountryItem();
            item.name = context.getString(R.string.country_empty);
            item.twoLetterCode = null;
            // The empty entry has no code or prefix, so getView shows no flag and an empty prefix.
            countries.add(0, item);
        }
    }


    @Override
    public int getCount()
    {
        return countries.size();
    }

    @Override
    public Object getItem(int i)
    {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            // Row views are reused: only a fresh row is inflated and given the typeface, and its
            // child views are cached in a ViewHolder set as the row's tag.
            convertView = inflater.inflate(R.layout.country_row, null);
            holder = new ViewHolder();

            holder.nameView = (TextView)convertView.findViewById(R.id.txtCountryName);
            holder.nameView.setTypeface(typeface);
            holder.flagView = (ImageView)convertView.findViewById(R.id.imgCountry);
            holder.codeView = (TextView)convertView.findViewById(R.id.txtCountryCode);
            holder.codeView.setTypeface(typeface);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        CountryItem item = countries.get(i);
        holder.nameView.setText(item.name);
        holder.codeView.setText(item.phonePrefix != null ? String.format("+%s", item.phonePrefix) : "");
        if (item.twoLetterCode != null)
        {
            // The flag drawable name is the lowercased two-letter code, so US looks up a drawable
            // named us; getIdentifier returns 0 when no such drawable exists.
            int resID = context.getResources().getIdentifier(item.twoLetterCode.toLowerCase(new Locale("en-us","EN")), "drawable", context.getPackageName());
            holder.flagView.setImageResource(resID);
            LogManager.logger.info("CountriesAdapter:getView() twoLetterCodes: " +item.twoLetterCode+  " resID: " +resID);
        }
        else {
            holder.flagView.setImageDrawable(null);
            LogManager.logger.info("CountriesAdapter:getView() twoLetterCode is null");
        }

        return convertView;
    }

    static final class ViewHolder
    {
        public TextView nameView;
        public ImageView flagView;
        public TextView codeView;
    }

    public final class CountryItem implements Comparable
    {
        public String name;
        @Nullable
        public String twoLetterCode;
        public String phonePrefix;

        @Override
        public final int compareTo(@NonNull Object o)
        {
            CountryItem other = (CountryItem)o;
            // Compares names with the default locale's Collator, so accented names sort by
            // language rules rather than by character code.
            return Collator.getInstance().compare(this.name, other.name);

        }
    }

    /**
     * Returns the first position whose prefix equals the given one, or 0 when the prefix is empty
     * or not found; 0 is the empty entry when one was added, otherwise the first country.
     */
    public final int findPositionByPrefix(String prefix)
    {
        if (StringUtils.isEmpty(prefix))
        {
            return 0;
        }

        for (int i = 0; i < countries.size(); i++)
        {
            CountryItem item = countries.get(i);
            if (!StringUtils.isEmpty(item.phonePrefix) && prefix.equals(item.phonePrefix))
            {
                return i;
            }
        }
        return 0;
    }
}
