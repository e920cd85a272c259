package com.galsavel.myflight.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.R;

import java.util.Objects;

public class RealmSessionsAdapter extends ListAdapter<bdSessionItem, RealmSessionsAdapter.RealmSessionsViewHolder> {
    private OnItemClickListener listener;

    private static final DiffUtil.ItemCallback<bdSessionItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<bdSessionItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull bdSessionItem oldItem, @NonNull bdSessionItem newItem) {
            // The id is a primitive long, so == compares the values.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull bdSessionItem oldItem, @NonNull bdSessionItem newItem) {
            // Contents are what the row shows, so name, date or duration changes on the same
            // session are redrawn.
            return oldItem.id == newItem.id
                    && Objects.equals(oldItem.nombre, newItem.nombre)
                    && Objects.equals(oldItem.fecha, newItem.fecha)
                    && Objects.equals(oldItem.duration, newItem.duration);
        }
    };

    public RealmSessionsAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public RealmSessionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.realm_session_item_layout, parent, false);

        return new RealmSessionsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RealmSessionsViewHolder holder, int position) {
        bdSessionItem currenItem = getItem(position);
        holder.tv_realm_session_duration.setText(currenItem.duration);
        holder.tv_realm_session_name.setText(currenItem.nombre);
        holder.tv_realm_session_date.setText(currenItem.fecha);
    }

    public bdSessionItem getSessionAt(int position) {
        return getItem(position);
    }

    class RealmSessionsViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_realm_session_duration;
        private final TextView tv_realm_session_name;
        private final TextView tv_realm_session_date;

        public RealmSessionsViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_realm_session_duration = itemView.findViewById(R.id.tv_realm_session_duration);
            tv_realm_session_name = itemView.findViewById(R.id.tv_realm_session_name);
            tv_realm_session_date = itemView.findViewById(R.id.tv_realm_session_date);

            // setOnClickListener() define el metodo a ejecutar cuando se pulsa una sesion.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the other adapters, a click on a row being removed (NO_POSITION) is
                    // ignored.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClick(getItem(getAdapterPosition()));
                    }
                }
            });
        }
    }

    // Define la interfaz OnItemClickListener para el evento de sesiones pulsadas
    public interface OnItemClickListener {
        void onItemClick(bdSessionItem session);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
