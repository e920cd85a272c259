/*
 * Shows RTS version items in an AdapterView, each row with an id, a version and a selection mark
 * on the last row tapped. getView reuses recycled rows through a holder kept in the view tag. A
 * tap stores its position in a shared static field, redraws every row and passes the item's id,
 * parsed to an Integer, to the listener.
 */
package com.galsavel.myflight.Components.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsavel.myflight.Components.Adapters.Models.RTSVersionItem;
import com.galsavel.myflight.R;

import java.util.ArrayList;

public class RTSVersionArrayAdapter extends ArrayAdapter {
    /**
     * Static, so every instance and the RecyclerView RTSVersionAdapter's own copy are separate,
     * but all RTSVersionArrayAdapter lists share this one selection; -1 means nothing is selected
     * and no row shows the mark.
     */
    public static int lastClickedPosition = -1;
    ArrayList<RTSVersionItem> data = new ArrayList<>();
    private OnItemClickListener listener;
    Context context;
    int layoutResourceId;

    public RTSVersionArrayAdapter(Context context, int layoutResourceId, ArrayList<RTSVersionItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RTSVersionHolder holder = null;

        if(convertView == null){
            // The context must be an Activity, or this cast throws ClassCastException the first
            // time a row is inflated.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RTSVersionHolder();
            holder.tv_rts_id = row.findViewById(R.id.tv_rts_id);
            holder.tv_rts_version = row.findViewById(R.id.tv_rts_version);
            holder.v_selected = row.findViewById(R.id.v_selected);
            row.setTag(holder);
        } else {
            // A recycled row already holds its holder in its tag, so the findViewById lookups run
            // only once per inflated row.
            holder = (RTSVersionHolder) row.getTag();
        }

        RTSVersionItem currentItem = data.get(position);
        holder.tv_rts_id.setText(currentItem.id);
        holder.tv_rts_version.setText(currentItem.version);

        // INVISIBLE keeps the mark's space, so rows keep the same layout whether selected or not.
        if(lastClickedPosition == position)
            holder.v_selected.setVisibility(View.VISIBLE);
        else
            holder.v_selected.setVisibility(View.INVISIBLE);


        // The listener is set again on every bind, so a recycled row always reports its current
        // position rather than the one it had before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // La etiqueta de la fila guarda el holder, asi que se usa la posicion de la fila
                // The position comes from getView and is never negative, so the -1 check never
                // blocks a click.
                if (listener != null && position != -1) {
                    lastClickedPosition = position;
                    // Redrawing all rows hides the mark on the old selection and shows it on the
                    // new one.
                    notifyDataSetChanged();
                    listener.onItemClick(Integer.valueOf(data.get(position).id));
                }
            }
        });

        return row;
    }

    static class RTSVersionHolder {
        TextView tv_rts_id;
        TextView tv_rts_version;
        View v_selected;
    }

    // Define la interfaz OnItemClickListener para el evento de versiones RTS pulsadas
    public interface OnItemClickListener {
        void onItemClick(Integer itemId);
    }

    // setOnItemClickListener() nos permite definir el listener de OnItemClickListener desde fuera
    public void setOnItemClickListener(RTSVersionArrayAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
}
