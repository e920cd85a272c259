package com.galsavel.myflight.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Models.GsmFlightMarker;
import com.galsavel.myflight.R;

// Clase que controla las marcas gsm.
public class GsmFlightMarkerAdapter extends ListAdapter<GsmFlightMarker, GsmFlightMarkerAdapter.GsmFlightMarkerItemViewHolder> {
    /**
     * Static, so the selection is shared across instances. Unlike FlightMarkerAdapter, -1 here
     * keeps every row unselected until the first click.
     */
    public static int lastClickedPosition = -1;
    private OnItemClickListener listener;

    // DIFF_CALLBACK: Comprueba la diferencia entre elementos en la lista, y nos ayudara
    // tanto a nosotros como a la capa de UI a mostrar los elementos una vez modificados.
    private static final DiffUtil.ItemCallback<GsmFlightMarker> DIFF_CALLBACK = new DiffUtil.ItemCallback<GsmFlightMarker>() {
        @Override
        public boolean areItemsTheSame(@NonNull GsmFlightMarker oldItem, @NonNull GsmFlightMarker newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull GsmFlightMarker oldItem, @NonNull GsmFlightMarker newItem) {
            // Rows are redrawn when the date changes. Other fields that change under the same id
            // and date are not redrawn.
            return oldItem.getId() == newItem.getId()
                    && oldItem.getDate().equals(newItem.getDate());
        }
    };

    public GsmFlightMarkerAdapter() {
        super(DIFF_CALLBACK);
    }

    // onCreateViewHolder crea y devuelve una instancia del inner class GsmFlightMarkerItemViewHolder
    @NonNull
    @Override
    public GsmFlightMarkerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.flightmarker_item_layout, parent, false);

        return new GsmFlightMarkerItemViewHolder(itemView);
    }

    // onBindViewHolder define los estilos y el comportamiento de una marca segun su posicion en
    // el vector de datos.
    @Override
    public void onBindViewHolder(@NonNull GsmFlightMarkerItemViewHolder holder, int position) {
        GsmFlightMarker currentItem = getItem(position);
        holder.tv_marker_item_id.setText(String.valueOf(currentItem.getId()));
        holder.img_marker_item_icon.setImageResource(currentItem.iconResource);

        // Selection is tracked by position rather than id, so after the list is reordered the
        // highlight stays on the same slot.
        if (lastClickedPosition == position)
            holder.ly_selected_gsm.setVisibility(View.VISIBLE);
        else
            holder.ly_selected_gsm.setVisibility(View.GONE);
    }

    public GsmFlightMarker getMarkerAt(int position) {
        return getItem(position);
    }

    class GsmFlightMarkerItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_marker_item_id;
        private final ImageView img_marker_item_icon;
        private final LinearLayout ly_selected_gsm;

        // Constructor de GsmFlightMarkerItemViewHolder asocia las variables de los elementos de la vista a sus IDs
        public GsmFlightMarkerItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_marker_item_id = itemView.findViewById(R.id.tv_marker_item_id);
            img_marker_item_icon = itemView.findViewById(R.id.img_marker_item_icon);
            ly_selected_gsm = itemView.findViewById(R.id.ly_selected_gsm);

            // setOnClickListener() define el metodo a ejecutar cuando se pulsa una marca gsm.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        // The position is stored before notifyDataSetChanged so the rebind that
                        // follows already sees the new selection.
                        lastClickedPosition = position;
                        notifyDataSetChanged();
                        listener.onItemClick(getItem(position).getId());
                    }
                }
            });
        }
    }

    // Define la interfaz OnItemClickListener para el evento de Marcas Gsm pulsadas
    public interface OnItemClickListener {
        void onItemClick(Integer markerId);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
