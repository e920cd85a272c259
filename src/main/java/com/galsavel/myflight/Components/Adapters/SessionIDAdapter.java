/*
 * Lists Integer ids, one per row, and shows a selection marker only on the last clicked row. The
 * selected position is static, so every instance shares it, and no row is marked until the first
 * click. A click stores the position, redraws all rows and passes the clicked id to the listener.
 */
package com.galsavel.myflight.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.R;

public class SessionIDAdapter extends ListAdapter<Integer, SessionIDAdapter.SessionIDItemViewHolder> {

    /**
     * Shared by all instances. It starts at -1, which matches no position, so no marker is shown
     * at first.
     */
    public static int lastClickedPosition=-1;
    private OnItemClickListener listener;

    public SessionIDAdapter() {
        super(DIFF_CALLBACK);
    }

    /**
     * For boxed ids, identity and contents are the same value, so a row is only inserted or
     * removed and is never updated in place.
     */
    private static final DiffUtil.ItemCallback<Integer> DIFF_CALLBACK = new DiffUtil.ItemCallback<Integer>() {
        @Override
        public boolean areItemsTheSame(@NonNull Integer oldItem, @NonNull Integer newItem) {
            return oldItem.equals( newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Integer oldItem, @NonNull Integer newItem) {
            return oldItem.equals(newItem);
        }
    };

    @NonNull
    @Override
    public SessionIDItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.session_id_item_layout,parent,false);
        return new SessionIDItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionIDItemViewHolder holder, int position) {
        Integer currentItem=getItem(position);
        holder.tv_item_id.setText(String.valueOf(currentItem));


        // Both branches are needed because a recycled holder keeps the visibility it had for its
        // last row.
        if(lastClickedPosition==position){
            holder.ly_selected_id.setVisibility(View.VISIBLE);
        }else{
            holder.ly_selected_id.setVisibility(View.GONE);
        }


    }

    public Integer getIDAt(int position){
        return getItem(position);
    }

    class SessionIDItemViewHolder extends RecyclerView.ViewHolder{
        private final TextView tv_item_id;
        private final LinearLayout ly_selected_id;


        public SessionIDItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_item_id=itemView.findViewById(R.id.tv_item_id);
            ly_selected_id=itemView.findViewById(R.id.ly_selected_id);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int currentPosition=getAdapterPosition();
                    // Without a listener, or while the position is unknown (NO_POSITION), the
                    // click neither moves the marker nor reports anything.
                    if(listener!=null && currentPosition!=RecyclerView.NO_POSITION){

                        //Actualizar la posicion señalada
                        lastClickedPosition = currentPosition;
                        // Redrawing all rows hides the marker on the row that was selected before.
                        notifyDataSetChanged();

                        //notificar al item que se clickeo
                        listener.onItemClick(getItem(currentPosition));
                    }
                }
            });
        }
    }

    public interface OnItemClickListener{
        void onItemClick(Integer selectedID);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }
}
