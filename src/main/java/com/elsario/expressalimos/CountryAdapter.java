/*
 * All three resource arrays are read by the same index, so they must list the countries in the
 * same order and at the same length: row n is name n, code n and flag n. displayListAlert builds a
 * list dialog over this adapter, and getView draws each of its rows. The click listener then sets
 * the button's image and passes the code to the LoginFragment.
 */
package com.elsario.expressalimos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsario.expressalimos.fragments.LoginFragment;

/**
 * The countries of the resource arrays, each with its name, dialling code and flag. A pick shows
 * its flag on the countries button and hands its code to the shown LoginFragment.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    private final ImageButton btCountries;
    private final String[] codes;
    /**
     * Looked up by position both when drawing rows and on a click; a missing entry gives resource
     * id 0.
     */
    private final TypedArray flags;

    public CountryAdapter(Context context, ImageButton btCountries) {
        super(context, android.R.layout.select_dialog_item, context.getResources().getStringArray(R.array.country_names));
        this.btCountries = btCountries;
        codes = context.getResources().getStringArray(R.array.country_codes);
        flags = context.getResources().obtainTypedArray(R.array.country_flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // A row reads as the name, a space and the code after a plus sign; code 357 shows as
        // "+357".
        row.setText(getItem(position) + " +" + codes[position]);
        // The flag sits left of the text, and id 0 leaves that side empty.
        row.setCompoundDrawablesWithIntrinsicBounds(flags.getResourceId(position, 0), 0, 0, 0);
        return row;
    }

    public void displayListAlert() {
        new AlertDialog.Builder(getContext()).setAdapter(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, the same index used for codes and flags. The
                // code goes to the fragment without the plus sign.
                btCountries.setImageResource(flags.getResourceId(which, 0));
                ((LoginFragment) ((MainActivity) getContext()).currentFragment).setPrefix(codes[which]);
            }
        }).show();
    }
}
