/*
 * Binds a list of session items to an Android list view, with each row showing its item's
 * duration, name and date. Views are recycled through a holder kept in the row tag. Each bind
 * installs a new click listener that passes the current item to the callback supplied in the
 * constructor.
 */
package com.galsavel.myflight.Components.Adapters.RealmSession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.R;

import java.util.List;

public class NewRealmSessionsAdapter extends BaseAdapter {

    private OnRealmSessionsAdapterClickListener callback;
    private LayoutInflater mInflater;
    /**
     * Kept by reference, not copied; getCount and getItem read it live, so the caller's list
     * decides the row count.
     */
    private List<bdSessionItem> aModel;


    public NewRealmSessionsAdapter(Context context, List<bdSessionItem> model, OnRealmSessionsAdapterClickListener callback) {
        mInflater = LayoutInflater.from(context);
        this.aModel = model;
        this.callback = callback;

    }

    @Override
    public int getCount() {
        return aModel.size();
    }

    @Override
    public bdSessionItem getItem(int position) {
        return aModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SessionViewHolder viewHolder;
        // New rows are inflated without a parent and their three text views are looked up once;
        // recycled rows take the holder from their tag instead.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.realm_session_item_layout, null);
            viewHolder = new SessionViewHolder();

            viewHolder.tv_realm_session_duration = convertView.findViewById(R.id.tv_realm_session_duration);
            viewHolder.tv_realm_session_name = convertView.findViewById(R.id.tv_realm_session_name);
            viewHolder.tv_realm_session_date = convertView.findViewById(R.id.tv_realm_session_date);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SessionViewHolder) convertView.getTag();
        }

        final bdSessionItem session = getItem(position);
        viewHolder.tv_realm_session_duration.setText(session.duration);
        viewHolder.tv_realm_session_name.setText(session.nombre);
        viewHolder.tv_realm_session_date.setText(session.fecha);
        // Set on each bind, since a recycled row can carry a different session than the one it was
        // created for.
        convertView.setOnClickListener(new RealmSessionItemOnClickListener(callback, session));
        return convertView;
    }


    /**
     * Caches the row's text views so that rebinding a recycled row skips repeated findViewById
     * lookups.
     */
    static class SessionViewHolder {

        TextView tv_realm_session_duration;
        TextView tv_realm_session_name;
        TextView tv_realm_session_date;

    }



}
