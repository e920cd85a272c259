package com.galsavel.myflight.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Components.Adapters.Models.RTSVersionItem;
import com.galsavel.myflight.R;

public class RTSVersionAdapter extends ListAdapter<RTSVersionItem, RTSVersionAdapter.RTSVersionItemViewHolder> {
    /**
     * Static selection shared across instances. -1 leaves every row unmarked until the first
     * click.
     */
    public static int lastClickedPosition = -1;

    private OnItemClickListener listener;

    // DIFF_CALLBACK: Comprueba la diferencia entre elementos en la lista, y nos ayudara
    // tanto a nosotros como a la capa de UI a mostrar los elementos una vez modificados.
    private static final DiffUtil.ItemCallback<RTSVersionItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<RTSVersionItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull RTSVersionItem oldItem, @NonNull RTSVersionItem newItem) {
            // Ids are compared as strings here, while clicks convert them to Integer. An id that
            // is not numeric shows fine but fails when clicked.
            return oldItem.id.equals(newItem.id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull RTSVersionItem oldItem, @NonNull RTSVersionItem newItem) {
            return oldItem.id.equals(newItem.id)
                    && oldItem.version.equals(newItem.version);
        }
    };

    public RTSVersionAdapter() {
        super(DIFF_CALLBACK);
    }

    // onCreateViewHolder crea y devuelve una instancia del inner class RTSVersionItemViewHolder
    @NonNull
    @Override
    public RTSVersionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rts_version_item_layout, parent, false);

        return new RTSVersionItemViewHolder(itemView);
    }

    // onBindViewHolder define los estilos y el comportamiento de una version segun su posicion en
    // el vector de datos.
    @Override
    public void onBindViewHolder(@NonNull RTSVersionItemViewHolder holder, int position) {
        RTSVersionItem currentItem = getItem(position);
        holder.tv_rts_id.setText(currentItem.id);
        holder.tv_rts_version.setText(currentItem.version);

        if (lastClickedPosition == position)
            holder.v_selected.setVisibility(View.VISIBLE);
        else
            holder.v_selected.setVisibility(View.INVISIBLE);
    }

    public RTSVersionItem getItemAt(int position) {
        return getItem(position);
    }

    public void clear() {
    }

    class RTSVersionItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_rts_id;
        private final TextView tv_rts_version;
        private final View v_selected;

        // Constructor de RTSVersionItemViewHolder asocia las variables de los elementos de la vista a sus IDs
        public RTSVersionItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_rts_id = itemView.findViewById(R.id.tv_rts_id);
            tv_rts_version = itemView.findViewById(R.id.tv_rts_version);
            v_selected = itemView.findViewById(R.id.v_selected);

            // setOnClickListener() define el metodo a ejecutar cuando se pulsa una version RTS.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION){
                        lastClickedPosition = position;
                        notifyDataSetChanged();
                        // Integer.valueOf throws NumberFormatException if id is not a decimal
                        // integer string.
                        listener.onItemClick(Integer.valueOf(getItem(position).id));
                    }
                }
            });
        }
    }

    // Define la interfaz OnItemClickListener para el evento de versiones RTS pulsadas
    public interface OnItemClickListener {
        void onItemClick(Integer itemId);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(RTSVersionAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
}
