/*
 * Binds a caller-owned list of Ringtone models to recycled item_ringtone rows, filling each row
 * from the list every time RecyclerView binds it. The list is stored by reference, so a change to
 * a ringtone's playing flag shows only once the caller has the adapter rebind that row. Clicks go
 * from each ViewHolder to the single listener on the adapter. That listener is read at click time,
 * so it may be set after rows exist.
 */
package com.rennerix.chilat_hamassia_chilatsaoudi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennerix.chilat_hamassia_chilatsaoudi.R;
import com.rennerix.chilat_hamassia_chilatsaoudi.model.Ringtone;

import java.util.ArrayList;

/**
 * Shows each ringtone with its title, its image when it has one and a play button that tells
 * whether it is playing. A click on the play or the option button goes to the listener with the
 * item's position and the button clicked.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * The clicked View lets the listener tell the play button from the option button, for
         * example by its id.
         */
        void onItemClick(int position, View v);
    }

    private final ArrayList<Ringtone> ringtones;
    private final Context context;
    /**
     * Stays null until set; clicks made before then are dropped by the check in onClick.
     */
    private OnItemClickListener onItemClickListener;

    public RingtoneAdapter(ArrayList<Ringtone> ringtones, Context context) {
        this.ringtones = ringtones;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_ringtone, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Ringtone ringtone = ringtones.get(position);
        holder.title.setText(ringtone.getTitle());
        if (ringtone.getImage() != null) {
            // The image field holds a drawable name, resolved at each bind to a resource id in the
            // app's own package.
            holder.image.setImageResource(context.getResources().getIdentifier(
                    ringtone.getImage(), "drawable", context.getPackageName()));
        } else {
            // Holders are reused, so without this clear a row for a ringtone with no image would
            // keep the previous ringtone's picture.
            holder.image.setImageDrawable(null);
        }
        // The icon follows the model's flag: stop while playing, play otherwise.
        holder.player.setImageResource(ringtone.isPlaying() ? R.drawable.ic_stop : R.drawable.ic_play);
    }

    @Override
    public int getItemCount() {
        return ringtones.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView title;
        final ImageButton player;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivImage);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            player = (ImageButton) itemView.findViewById(R.id.ibPlayer);
            // The holder is the click listener for both buttons; a click on the row outside them
            // reaches no listener.
            player.setOnClickListener(this);
            itemView.findViewById(R.id.ibOption).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // The position is read at click time, so it stays right after items move; it can
                // be RecyclerView.NO_POSITION while the holder is being removed.
                onItemClickListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }
}
