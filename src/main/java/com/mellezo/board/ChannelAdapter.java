/*
 * Shows channel names as cards in a RecyclerView, in one of two modes chosen by which constructor
 * is used. The two-argument constructor gives view mode, where every card is drawn with the
 * selected look. The three-argument constructor gives select mode, where cards whose name is in
 * selectedChannels start highlighted and taps toggle them. Every tap reports the adapter position
 * to SelectionListener. In select mode the listener's boolean result decides whether an unselected
 * card may turn selected. The item count is taken from the list once, at construction.
 */
package com.mellezo.board;

import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

    private final SelectionListener listener;
    private ArrayList<String> channels;
    private ArrayList<String> selectedChannels;

    /**
     * Snapshot of channels.size() taken by the constructor; getItemCount returns this, so later
     * growth or shrinkage of the list is not reported.
     */
    private int itemCount;
    private int mode;
    /**
     * The two mode values are only compared for equality; their numbers carry no other meaning.
     */
    private final int viewMode = 3;
    private final int selectMode = 4;

    public ChannelAdapter(SelectionListener listener, ArrayList<String> channels){
        this.listener = listener;
        this.channels = channels;
        itemCount = channels.size();
        mode = viewMode;
    }

    public ChannelAdapter(SelectionListener listener, ArrayList<String> channels, ArrayList<String> selectedChannels){
        this.listener = listener;
        this.channels = channels;
        // selectedChannels is set only here, so in view mode it stays null; bind and onClick read
        // it only when mode is selectMode.
        this.selectedChannels = selectedChannels;
        itemCount = channels.size();
        mode = selectMode;
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_channel, parent, false);

        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public interface SelectionListener{
        boolean onChannelSelected(int position);
    }

    public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView channelName;
        LinearLayout layout;
        boolean selected;
        CardView card;

        public ChannelHolder(View itemView) {
            super(itemView);
            channelName = itemView.findViewById(R.id.channel_name_in_rv);
            layout = itemView.findViewById(R.id.single_channel_linear_layout);
            card = itemView.findViewById(R.id.channel_name_in_rv_holder);
            // Both the row and the card route to the same onClick, so a tap on either one toggles
            // or reports once.
            itemView.setOnClickListener(this);
            card.setOnClickListener(this);
        }
        public void bind(){

            channelName.setText(channels.get(getAdapterPosition()));
            if(mode == selectMode) {
                // indexOf compares with String.equals, so this is a membership test by channel
                // name; duplicates in the list do not matter.
                if (selectedChannels.indexOf(channels.get(getAdapterPosition())) != -1) {
                    markSelected();
                } else {
                    // A recycled card may still show another channel's selected look
                    markDeselected();
                }
            }
            else {
                markSelected();
                // With two or more channels the row shrinks to its content width instead of the
                // width it was inflated with; a single channel keeps the inflated width.
                if(itemCount>1){
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layout.setLayoutParams(params);
                }
            }
        }

        @Override
        public void onClick(View view) {
            Log.e("Pick notices", "Onclick");
            if(mode == selectMode){
                Log.e("Pick notices", "Selectmode "+selected);
                // The listener is called before the look changes, and its result is read even when
                // the card is about to be deselected.
                boolean toChange = listener.onChannelSelected(getAdapterPosition());
                // A selected card is always deselected whatever the listener returns. An
                // unselected card turns selected only on true, so a listener that returns false
                // can refuse a selection, for example when a limit is reached.
                if(selected){
                    markDeselected();
                }
                else{
                    if(toChange)
                        markSelected();
                }
            }
            else{
                // View mode only reports the tap; the return value is ignored and the look never
                // changes.
                listener.onChannelSelected(getAdapterPosition());
            }
        }

        /**
         * Selected look: white text, elevation 3 on API 21+, primary-colour card. The deselected
         * look in markDeselected uses dark grey text, elevation 1 and a white card.
         */
        private void markSelected(){
            Resources resources = channelName.getContext().getResources();
            selected = true;
            Log.e("Pick notices", "Setting selected ");
            channelName.setTextColor(resources.getColor(R.color.colorPureWhite));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                channelName.setElevation(3);
            }
            card.setCardBackgroundColor(resources.getColor(R.color.colorPrimary));
        }

        /**
         * Resets both the look and the selected flag, so the next tap on this holder takes the
         * select branch.
         */
        private void markDeselected(){
            Resources resources = channelName.getContext().getResources();
            selected = false;
            channelName.setTextColor(resources.getColor(R.color.colorDarkGrey));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                channelName.setElevation(1);
            }
            card.setCardBackgroundColor(resources.getColor(R.color.colorPureWhite));
        }
    }
}
