package com.mellezo.board;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RichItemAdapter extends android.support.v7.widget.RecyclerView.Adapter<RichItemAdapter.RichItemViewHolder>
{
    public static interface OnRichItemClickListener
    {
        public void onItemClick(int pos);
    }
    private OnRichItemClickListener listener;
    private ArrayList<ChannelItem> items;
    private int itemCount;

    public RichItemAdapter(OnRichItemClickListener listener, ArrayList<ChannelItem> items) {
        this.items=items;
        this.itemCount=items.size();
        this.listener=listener;
    }

    @Override
    public RichItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        View view=inflater.inflate(R.layout.single_rich_item,parent,false);
        Log.e("Ran","Ran");
        return new RichItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RichItemViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setItems(ArrayList<ChannelItem> items)
    {
        this.items=items;
        this.itemCount=items.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }
    public class RichItemViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameView;
        TextView unreadView;
        CardView unreadBackground;
        LinearLayout itemLayout;
        TextView initialsView;
        CardView initialsBackground;
        public RichItemViewHolder(View itemView) {
            super(itemView);
            nameView=itemView.findViewById(R.id.richItemName);
            unreadView=itemView.findViewById(R.id.unread_count);
            unreadBackground=itemView.findViewById(R.id.unreads_background);
            initialsView=itemView.findViewById(R.id.channel_initials);
            initialsBackground=itemView.findViewById(R.id.channel_initials_background);
            itemLayout=itemView.findViewById(R.id.richItemLinearLayout);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnClickListener(this);
        }

        public void bind(int pos)
        {
            nameView.setText(items.get(pos).name);
            int backgroundColor= ContextCompat.getColor(unreadBackground.getContext(),items.get(pos).colorRes);
            if(items.get(pos).unreadCount!=0)
            {
                Log.e("Executing for",items.get(pos).name);
                String unreadText=" "+items.get(pos).unreadCount+" new ";
                unreadView.setText(unreadText);
                unreadBackground.setCardBackgroundColor(backgroundColor);
                unreadBackground.setVisibility(View.VISIBLE);
            }
            else
                unreadBackground.setVisibility(View.GONE);
            initialsView.setText(items.get(pos).name.substring(0,1));
            initialsBackground.setCardBackgroundColor(backgroundColor);
        }


        @Override
        public void onClick(View v) {
            listener.onItemClick(getAdapterPosition());
        }
    }
}
