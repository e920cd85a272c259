package com.galsavel.myflight.Components.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.R;

import java.util.ArrayList;

public class RealmsAdapter extends ArrayAdapter<realmFileItem> {

    public RealmsAdapter(Context context, ArrayList<realmFileItem> realmFiles) {
        // Resource 0 is passed because getView inflates realm_item_layout itself. The base
        // inflation is never used.
        super(context, 0, realmFiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        realmFileItem realmFileItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.realm_item_layout, parent, false);
        }
        // Lookup view for data population
        TextView tv_realm_title = convertView.findViewById(R.id.tv_realm_title);
        // Assumes file is not null. Only the file name is shown, not its path.
        tv_realm_title.setText(realmFileItem.file.getName());

        TextView tv_realm_schema = convertView.findViewById(R.id.tv_realm_schema);
        tv_realm_schema.setText("Scheme: " + realmFileItem.schema);

        // Return the completed view to render on screen
        return convertView;
    }
}
