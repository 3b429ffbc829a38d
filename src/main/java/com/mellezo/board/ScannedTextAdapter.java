package com.mellezo.board;

import android.support.constraint.ConstraintLayout;
import android.support.transition.TransitionManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ScannedTextAdapter extends android.support.v7.widget.RecyclerView.Adapter<ScannedTextAdapter.ScannedTextViewHolder> {
    public static final Integer MODE_BODY=1;
    public static final Integer MODE_TITLE=2;
    public static final Integer MODE_DESIGNATION=3;
    public static final Integer MODE_VENUE=4;

    ArrayList<String> texts;
    ArrayList<Integer> selectedIds;
    ArrayList<Integer> modes;
    OnScannedTextListener listener;
    public interface OnScannedTextListener
    {
        public void onItemToggled(int pos);
        public void onModeChangeRequested(int pos);
    }
    @Override
    public ScannedTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater=LayoutInflater.from(parent.getContext());
        View view=layoutInflater.inflate(R.layout.single_scanned_text,parent,false);
        return new ScannedTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScannedTextViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    public class ScannedTextViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener {

        ConstraintLayout rootLayout;
        ViewGroup transitionRoot;
        TextView textView;
        TextView addToView;
        CardView addToCard;
        TextView insertOrReplaceView;
        public ScannedTextViewHolder(View view) {
            super(view);
            rootLayout=view.findViewById(R.id.scanned_container);
            transitionRoot=view.findViewById(R.id.scanned_container);
            textView=view.findViewById(R.id.scanned_text_content);
            addToView=view.findViewById(R.id.scanned_add_to);
            addToCard=view.findViewById(R.id.add_to_card);
            insertOrReplaceView=view.findViewById(R.id.insertOrReplace);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemToggled(getAdapterPosition());
                    TransitionManager.beginDelayedTransition(transitionRoot);
                    if(selectedIds.contains(getAdapterPosition())) {
                        rootLayout.setActivated(true);
                        unhighlight(getAdapterPosition(),true);
                    }
                    else {
                        rootLayout.setActivated(false);
                        highlight(getAdapterPosition(),true);
                    }
                    ScannedTextAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            });
            addToView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransitionManager.beginDelayedTransition(transitionRoot,new android.support.transition.Fade());
                    listener.onModeChangeRequested(getAdapterPosition());
                    int newMode=modes.get(selectedIds.indexOf(getAdapterPosition()));
                    Log.e("t",""+newMode);
                    // Cycle through the modes, wrapping back to body
                    if(newMode>=MODE_VENUE)
                        newMode=MODE_BODY;
                    else
                        ++newMode;
                    modes.set(selectedIds.indexOf(getAdapterPosition()),newMode);
                    showMode(newMode);
                }
            });

        }

        void showMode(int mode)
        {
            switch (mode)
            {
                case 1:
                    addToView.setText("body");
                    insertOrReplaceView.setText("Insert to");
                    break;
                case 2:
                    addToView.setText("title");
                    insertOrReplaceView.setText("Set as");
                    break;
                case 3:
                    addToView.setText("designation");
                    insertOrReplaceView.setText("Set as");
                    break;
                case 4:
                    addToView.setText("venue");
                    insertOrReplaceView.setText("Set as");
                    break;
            }
        }

        public void highlight(int i,boolean changeTrackerLists)
        {
            rootLayout.setBackgroundColor(textView.getContext().getResources().getColor(R.color.colorGreenBackground));
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.colorGreenForeground));
            addToView.setVisibility(View.VISIBLE);
            addToCard.setVisibility(View.VISIBLE);
            if(changeTrackerLists) {
                modes.add(MODE_BODY);
                selectedIds.add(i);
            }
        }
        public void unhighlight(int i,boolean changeTrackerLists)
        {
            rootLayout.setBackgroundColor(textView.getContext().getResources().getColor(R.color.colorPureWhite));
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.colorDarkGrey));
            addToView.setVisibility(View.INVISIBLE);
            addToCard.setVisibility(View.GONE);
            if(changeTrackerLists) {
                modes.remove(selectedIds.indexOf(i));
                selectedIds.remove(Integer.valueOf(i));
            }
        }
        public void bind(int pos)
        {
            textView.setText(texts.get(pos));
            if (selectedIds.contains(pos)) {
                highlight(pos,false);
                // The labels follow this row's stored mode, not the one the recycled view showed
                showMode(modes.get(selectedIds.indexOf(pos)));
            }
            else
                unhighlight(pos,false);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
