/*
 * Adapts the inherited country list for a spinner. The closed spinner shows a country's name with
 * its dialing prefix. Each drop-down row shows the name, a flag drawable found by the lowercased
 * two-letter code, and the prefix. Both views reuse a recycled row through a holder kept in its
 * tag, and they read the inflater, typeface, context and countries list from the superclass.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.util.Locale;

public final class CountriesSpinnerAdapter extends CountryAdapter
{

	public CountriesSpinnerAdapter(Cursor c, Context context)
	{
		super(c, context, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = inflater;
			view = vi.inflate(R.layout.spinner_selected_country_row, null);
			holder = new ViewHolder();

			holder.nameView = (TextView) view.findViewById(R.id.txtCountryName);
			holder.nameView.setTypeface(typeface);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Builds the closed-spinner label: for example, name " France " with prefix "33" gives
		// "France : +33", and an empty or null prefix leaves just the trimmed name.
		StringBuilder name = new StringBuilder(countries.get(position).name.trim());
		String phonePrefix = countries.get(position).phonePrefix;
		if (!TextUtils.isEmpty(phonePrefix)) {
			name.append(" : +");
			name.append(phonePrefix);
		}
		holder.nameView.setText(name.toString());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = inflater;
			view = vi.inflate(R.layout.country_row, null);
			holder = new ViewHolder();

			holder.nameView = (TextView) view.findViewById(R.id.txtCountryName);
			holder.nameView.setTypeface(typeface);
			holder.flagView = (ImageView) view.findViewById(R.id.imgCountry);
			holder.codeView = (TextView) view.findViewById(R.id.txtCountryCode);
			holder.codeView.setTypeface(typeface);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CountryItem country = countries.get(position);
		holder.nameView.setText(country.name.trim());
		// Without a two-letter code there is no drawable to look up, so the recycled row's flag
		// and prefix are cleared rather than left showing another country.
		if (country.twoLetterCode != null) {

			Resources res = context.getResources();
			// The flag is the drawable whose resource name is the lowercased code, so "FR" looks
			// up "fr". A fixed locale keeps the lowercasing independent of the device language.
			int resID = res.getIdentifier(
					country.twoLetterCode.toLowerCase(new Locale("en-us", "EN")),
					"drawable", context.getPackageName());

			holder.flagView.setImageResource(resID);
			holder.codeView.setText("+" + country.phonePrefix);
			LogManager.logger.debug("SpinnerCountriesAdapter:getDropDownView() twoLetterCodes: " + country.twoLetterCode + " resID: " + resID);
		} else {
			holder.flagView.setImageDrawable(null);
			holder.codeView.setText("");
			LogManager.logger.debug("SpinnerCountriesAdapter:getDropDownView() twoLetterCode is null");
		}
		return view;
	}

}
