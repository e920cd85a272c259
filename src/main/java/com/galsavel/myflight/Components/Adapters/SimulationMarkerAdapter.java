/*
 * Lists SimulationMarker rows, each showing its id and icon, with a radio marker on the selected
 * row. The selected position is static and shared by every instance. While it is -1, the first row
 * that gets bound takes the selection, so some row is always marked by default. A click moves the
 * marker, redraws all rows and reports only the marker's id to the listener.
 */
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

import com.galsavel.myflight.Models.SimulationMarker;
import com.galsavel.myflight.R;

public class SimulationMarkerAdapter extends ListAdapter<SimulationMarker, SimulationMarkerAdapter.SimulationMarkerItemViewHolder> {

    private OnItemClickListener listener;

    /**
     * A value of -1 means no row is marked yet. Unlike SessionIDAdapter, onBindViewHolder fills it
     * in on the next bind.
     */
    public static int lastClickedPosition=-1;
     public SimulationMarkerAdapter() {
        super(DIFF_CALLBACK);
    }


    private static final DiffUtil.ItemCallback<SimulationMarker> DIFF_CALLBACK=new DiffUtil.ItemCallback<SimulationMarker>() {
        @Override
        public boolean areItemsTheSame(@NonNull SimulationMarker oldItem, @NonNull SimulationMarker newItem) {
            // getId returns an int, so == compares the values.
            return oldItem.getId() == (newItem.getId()) ;
        }

        @Override
        public boolean areContentsTheSame(@NonNull SimulationMarker oldItem, @NonNull SimulationMarker newItem) {
             // A row is redrawn when its marker's update time changes. The old item's update time
             // must not be null, because equals is called on it.
             return oldItem.getId() == (newItem.getId())  && oldItem.getUpdateTime().equals( newItem.getUpdateTime());
        }
    };


    @NonNull
    @Override
    public SimulationMarkerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.flightmarker_item_layout,parent,false);
        return new SimulationMarkerItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SimulationMarkerItemViewHolder holder, int position) {
        SimulationMarker currentItem=getItem(position);
        holder.tv_marker_item_id.setText(String.valueOf(currentItem.getId()));
        // iconResource is a drawable resource id taken directly from the marker's field.
        holder.img_marker_item_icon.setImageResource(currentItem.iconResource);

        // Whichever row binds first while the value is -1 claims the selection. On a fresh list of
        // three markers that is usually row 0, so rows 1 and 2 hide their marker.
        if(lastClickedPosition==-1){
            lastClickedPosition = position;
            holder.ly_selected_radio.setVisibility(View.VISIBLE);
        }
        else if(lastClickedPosition==position){
            holder.ly_selected_radio.setVisibility(View.VISIBLE);
        }else{
            holder.ly_selected_radio.setVisibility(View.GONE);
        }


    }

    public SimulationMarker getMarkerAt(int position){
        return getItem(position);
    }


    //View Holder requiere un constructor, el cual "cachea" el layout del elemento con las clases de los views que tiene en ellos
    // para hacer uso de ellas
    class SimulationMarkerItemViewHolder extends RecyclerView.ViewHolder{

        private final TextView tv_marker_item_id;
        private final ImageView img_marker_item_icon;
        private final LinearLayout ly_selected_radio;

        public SimulationMarkerItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_marker_item_id=itemView.findViewById(R.id.tv_marker_item_id);
            img_marker_item_icon=itemView.findViewById(R.id.img_marker_item_icon);
            ly_selected_radio=itemView.findViewById(R.id.ly_selected_radio);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int currentPosition=getAdapterPosition();
                    // Clicks are ignored without a listener or while the adapter position is
                    // NO_POSITION, so the marker stays where it is.
                    if(listener!=null && currentPosition!=RecyclerView.NO_POSITION){

                        //Actualizar la posicion señalada
                        lastClickedPosition = currentPosition;
                        // Redrawing all rows hides the radio on the row that was marked before.
                        notifyDataSetChanged();

                        //notificar al item que se clickeo
                        listener.onItemClick(getItem(currentPosition).getId());
                    }
                }
            });

        }
    }

    /**
     * Callers get the clicked marker's id and can look up the full object with getMarkerAt if they
     * need it.
     */
    public interface OnItemClickListener{
        void onItemClick(Integer selectedMarkerID);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }
}
