/*
 * Shows news items as rows with a title and an image downloaded by Picasso, and passes the info
 * URL of a tapped row to the listener set with setOnItemClickListener. ListAdapter keeps the list
 * and diffs each new one with DIFF_CALLBACK, so only changed rows are rebound. Rows are tappable
 * only after a listener has been set.
 */
package com.galsavel.myflight.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;
import com.squareup.picasso.Picasso;

public class NewAdapter extends ListAdapter<NewsPayload, NewAdapter.NewViewHolder> {
    private OnItemClickListener listener;

    /**
     * Rows are matched by id through equals, so two payloads with equal id strings count as the
     * same news item even if they are different objects.
     */
    private static final DiffUtil.ItemCallback<NewsPayload> DIFF_CALLBACK = new DiffUtil.ItemCallback<NewsPayload>() {
        @Override
        public boolean areItemsTheSame(@NonNull NewsPayload oldItem, @NonNull NewsPayload newItem) {
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull NewsPayload oldItem, @NonNull NewsPayload newItem) {
            // Only the id, the title and the image URL are compared, because those are all the row
            // shows; a change in any other field does not redraw the row.
            return oldItem.getId().equals(newItem.getId())
                    && oldItem.getNombre().equals(newItem.getNombre())
                    && oldItem.getUrlimagen().equals(newItem.getUrlimagen());
        }
    };

    public NewAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public NewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_item_layout, parent, false);
        return new NewViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull NewViewHolder holder, int position) {
        NewsPayload currentItem = getItem(position);
        holder.tv_new.setText(currentItem.getNombre());

        // The placeholder shows until the download ends, and fit() scales the image to the
        // ImageView's measured size.
        try { // Intentamos descargar la imagen y la cargamos en la vista previa
            Picasso.get().load(currentItem.getUrlimagen())
                    .placeholder(R.drawable.image_placeholder)
                    .fit()
                    .into(holder.img_new);
        } catch (Exception e) { // En el caso de no poder descargar la imagen, ponemos un placeholder
            // Only exceptions thrown while the request is built reach this catch; a download that
            // fails later is handled inside Picasso and does not come back here.
            holder.img_new.setImageResource(R.drawable.image_placeholder);
        }
    }

    public NewsPayload getNewAt(int position) {
        return getItem(position);
    }

    class NewViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img_new;
        private final TextView tv_new;

        public NewViewHolder(@NonNull View itemView) {
            super(itemView);
            img_new = itemView.findViewById(R.id.img_new);
            tv_new = itemView.findViewById(R.id.tv_new);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being removed or the
                    // list is still updating, and such clicks are ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(getNewAt(position).getUrlinfo());
                    }
                }
            });
        }
    }

    /**
     * The callback gets the item's info URL, not its id, so callers can open the page directly.
     */
    public interface OnItemClickListener {
        void onItemClick(String urlInfo);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
