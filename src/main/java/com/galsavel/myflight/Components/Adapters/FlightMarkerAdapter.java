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

import com.galsavel.myflight.Models.FlightMarker;
import com.galsavel.myflight.R;

// Clase que controla las marcas de vuelo.
public class FlightMarkerAdapter extends ListAdapter<FlightMarker, FlightMarkerAdapter.FlightMarkerItemViewHolder> {
    /**
     * Shared by every instance of this adapter because it is static. -1 means no marker chosen
     * yet, and the first bind then takes its row as the selection.
     */
    public static int lastClickedPosition = -1;

    private OnItemClickListener listener;


    // DIFF_CALLBACK: Comprueba la diferencia entre elementos en la lista, y nos ayudara
    // tanto a nosotros como a la capa de UI a mostrar los elementos una vez modificados.
    private static final DiffUtil.ItemCallback<FlightMarker> DIFF_CALLBACK = new DiffUtil.ItemCallback<FlightMarker>() {
        @Override
        public boolean areItemsTheSame(@NonNull FlightMarker oldItem, @NonNull FlightMarker newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull FlightMarker oldItem, @NonNull FlightMarker newItem) {
            // Contents count as equal only while the update time matches. A changed update time
            // redraws the row even when the id stays the same.
            return oldItem.getId() == newItem.getId()
                    && oldItem.getUpdateTime().equals(newItem.getUpdateTime());
        }
    };

    public FlightMarkerAdapter() {
        super(DIFF_CALLBACK);
    }

    // onCreateViewHolder crea y devuelve una instancia del inner class FlightMarkerItemViewHolder
    @NonNull
    @Override
    public FlightMarkerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.flightmarker_item_layout, parent, false);

        return new FlightMarkerItemViewHolder(itemView);
    }

    // onBindViewHolder define los estilos y el comportamiento de una marca segun su posicion en
    // el vector de datos.
    @Override
    public void onBindViewHolder(@NonNull FlightMarkerItemViewHolder holder, int position) {
        FlightMarker currentItem = getItem(position);
        holder.tv_marker_item_id.setText(String.valueOf(currentItem.getId()));
        holder.img_marker_item_icon.setImageResource(currentItem.iconResource);

        // When nothing is selected, whichever row binds first becomes selected. That is usually
        // position 0, but after a scroll it can be another visible row.
        if (lastClickedPosition == -1) {
            lastClickedPosition = position;
            holder.ly_selected_radio.setVisibility(View.VISIBLE);
        } else {
            if (lastClickedPosition == position)
                holder.ly_selected_radio.setVisibility(View.VISIBLE);
            else
                holder.ly_selected_radio.setVisibility(View.GONE);
        }
    }

    public FlightMarker getMarkerAt(int position) {
        return getItem(position);
    }

    class FlightMarkerItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_marker_item_id;
        private final ImageView img_marker_item_icon;
        private final LinearLayout ly_selected_radio;

        // Constructor de FlightMarkerItemViewHolder asocia las variables de los elementos de la vista a sus IDs
        public FlightMarkerItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_marker_item_id = itemView.findViewById(R.id.tv_marker_item_id);
            img_marker_item_icon = itemView.findViewById(R.id.img_marker_item_icon);
            ly_selected_radio = itemView.findViewById(R.id.ly_selected_radio);

            // setOnClickListener() define el metodo a ejecutar cuando se pulsa una marca de vuelo.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION comes back while the item is being removed or the list is
                    // mid-update. Calling getItem with it would fail.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION){
                        lastClickedPosition = position;
                        // Rebinds every row so the old selection's radio is hidden and the new one
                        // is shown. A plain notifyItemChanged on the new row alone would leave the
                        // old one visible.
                        notifyDataSetChanged();
                        // The listener receives the marker id, not the position, so the caller
                        // does not depend on how the list is ordered.
                        listener.onItemClick(getItem(position).getId());
                    }
                }
            });
        }
    }

    // Define la interfaz OnItemClickListener para el evento de Marcas de Vuelo pulsadas
    public interface OnItemClickListener {
        void onItemClick(Integer markerId);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
