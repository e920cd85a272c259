/*
 * Shows SessionItem rows in a RecyclerView and highlights one selected row in green. DiffUtil
 * matches rows by id and redraws a row when its name, duration or thumbnail changes. The selection
 * lives in two static fields that every instance shares. A click stores the clicked position,
 * redraws all rows and then reports the item. setSelectionByID clears the position so that the
 * next bind of the matching id stores it again.
 */
package com.galsavel.myflight.Components.Adapters;

import android.graphics.Color;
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

import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.R;

import java.util.Date;
import java.util.Objects;

public class SessionAdapter extends ListAdapter<SessionItem, SessionAdapter.SessionViewHolder> {

    private OnItemClickListener listener;

    //declare last selected postition var
    public static int lastClickedPosition=-1;
    /**
     * Read only while lastClickedPosition is -1. A click does not update it.
     */
    public static String selectedID;

    public SessionAdapter() {
        super(DIFF_CALLBACK);
    }


    private static final DiffUtil.ItemCallback<SessionItem> DIFF_CALLBACK=new DiffUtil.ItemCallback<SessionItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull SessionItem oldItem, @NonNull SessionItem newItem) {
            return oldItem.id.equals(newItem.id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull SessionItem oldItem, @NonNull SessionItem newItem) {
            // Contents are what the row shows: a change to name, duration or thumbnail with the
            // same id redraws it.
            return oldItem.id.equals(newItem.id)
                    && Objects.equals(oldItem.name, newItem.name)
                    && Objects.equals(oldItem.duration, newItem.duration)
                    && Objects.equals(oldItem.thumbnail, newItem.thumbnail);
        }
    };


    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.session_item_layout,parent,false);
        return new SessionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
        SessionItem currentItem=getItem(position);
        holder.tv_session_name.setText(currentItem.name);
        // The id is read as epoch milliseconds and printed with Date.toString in the default time
        // zone. A non-numeric id throws NumberFormatException here.
        holder.tv_session_date.setText(new Date(Long.parseLong(currentItem.id)).toString());
        holder.tv_session_duration.setText(currentItem.duration);

        // The else branch is needed because a recycled holder could still show the image of an
        // earlier row.
        if(currentItem.thumbnail!=null){
            holder.img_session_preview.setImageURI((currentItem.thumbnail));
        }else{
            holder.img_session_preview.setImageResource(R.drawable.image_placeholder);
        }



        // Only rows that are actually bound are checked. A selected row that is off screen is
        // found only when it scrolls into view, and until then no row is highlighted.
        if(lastClickedPosition==-1 &&  selectedID!=null && selectedID.equals(currentItem.id)){
            lastClickedPosition=position;
        }

        // For example, if lastClickedPosition is 3, row 3 turns green and every other row is set
        // back to white, which clears the colour left on recycled views.
        holder.ly_session_item.setBackgroundColor(lastClickedPosition == position ? Color.parseColor("#8FFF94") : Color.WHITE);
    }

    public SessionItem getSessionAt(int position){
        return getItem(position);
    }


    //View Holder requiere un constructor, el cual "cachea" el layout del elemento con las clases de los views que tiene en ellos
    // para hacer uso de ellas
    class SessionViewHolder extends RecyclerView.ViewHolder{

        private final LinearLayout ly_session_item;
        private final ImageView img_session_preview;
        private final TextView tv_session_date;
        private final TextView tv_session_name;
        private final TextView tv_session_duration;

        public SessionViewHolder(@NonNull View itemView) {
            super(itemView);

            ly_session_item=itemView.findViewById(R.id.ly_session_item);
            img_session_preview=itemView.findViewById(R.id.img_session_preview);
            tv_session_name =itemView.findViewById(R.id.tv_session_name);
            tv_session_date =itemView.findViewById(R.id.tv_session_date);
            tv_session_duration=itemView.findViewById(R.id.tv_session_duration);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored when no listener is set or when the holder has no adapter
                    // position, for example while a layout change is pending. In those cases the
                    // selection does not change.
                    final int currentPosition=getAdapterPosition();
                    if(listener!=null && currentPosition!=RecyclerView.NO_POSITION){

                        //Actualizar la posicion señalada
                        lastClickedPosition = currentPosition;
                        // Redrawing every row turns the old highlighted row white again. Updating
                        // only the clicked row would leave two rows green.
                        notifyDataSetChanged();

                        //notificar al item que se clickeo
                        listener.onItemClick(getSessionAt(currentPosition));
                    }
                }
            });

        }
    }

    public interface OnItemClickListener{
        void onItemClick(SessionItem selectedSession);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }

    /**
     * A null id is ignored and the current highlight is kept. Otherwise the stored position is
     * cleared, so the next bind of the row with this id decides the highlight.
     */
    public void setSelectionByID(String id){
        if(id!=null){
            lastClickedPosition=-1;
            selectedID=id;
            notifyDataSetChanged();
        }
    }
}
