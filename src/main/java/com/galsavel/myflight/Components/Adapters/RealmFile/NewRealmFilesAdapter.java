/*
 * Feeds a list of realm file items into an Android list view, with one row per item that shows the
 * file name and the schema. Rows are recycled through a view holder stored in each view's tag.
 * Every bind attaches a new click listener that hands that row's item to the callback given at
 * construction.
 */
package com.galsavel.myflight.Components.Adapters.RealmFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.R;

import java.util.List;

public class NewRealmFilesAdapter extends BaseAdapter {

    private OnRealmFilesAdapterClickListener callback;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so getCount and getItem always read the caller's current
     * list.
     */
    private List<realmFileItem> aModel;


    public NewRealmFilesAdapter(Context context, List<realmFileItem> model, OnRealmFilesAdapterClickListener callback) {
        mInflater = LayoutInflater.from(context);
        this.aModel = model;
        this.callback = callback;

    }

    @Override
    public int getCount() {
        return aModel.size();
    }

    @Override
    public realmFileItem getItem(int position) {
        return aModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RealmViewHolder viewHolder;
        // Only a new row is inflated and its views looked up; a recycled row reuses the holder
        // saved in its tag, so both branches must store and read the same holder type.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.realm_item_layout, null);
            viewHolder = new RealmViewHolder();


            viewHolder.tv_realm_title = convertView.findViewById(R.id.tv_realm_title);
            viewHolder.tv_realm_schema = convertView.findViewById(R.id.tv_realm_schema);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RealmViewHolder) convertView.getTag();
        }

        final realmFileItem realm = getItem(position);
        viewHolder.tv_realm_title.setText(realm.file.getName());
        viewHolder.tv_realm_schema.setText("Scheme: " + realm.schema);
        // Replaced on every bind because a recycled row may now show a different item than when it
        // was created.
        convertView.setOnClickListener(new RealmFileItemOnClickListener(callback, realm));
        return convertView;
    }


    static class RealmViewHolder {

        TextView tv_realm_title;
        TextView tv_realm_schema;


    }



}
