package com.mellezo.board;

import android.database.Cursor;
import android.support.constraint.ConstraintLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NoticeCursorAdapter extends android.support.v7.widget.RecyclerView.Adapter<NoticeCursorAdapter.NoticeViewHolder>
{
	private final OnNoticeActionListener listener;
	private Cursor cursor;
	public NoticeCursorAdapter(Cursor cursor, OnNoticeActionListener listener)
	{
		this.cursor=cursor;
		this.listener=listener;
	}
	public static interface OnNoticeActionListener {
		public void onNoticeClick(int pos,TextView txt);
		public void onNoticeLongClick(int pos);
		public void onStarToggled(int pos);
		public void onPositionLoaded(int pos);
	}
	boolean showQuickActions=true;
	boolean dataEnabled=true;
	ArrayList<Integer> boundPositions=new ArrayList<>();
	// 100: quick actions row, 0: unread notice, 1: read notice
	@Override
	public int getItemViewType(int position) {
		if(showQuickActions)
		{
			if(position==0)
				return 100;
			else
				--position;
		}
		if(!cursor.moveToPosition(position))
			return 1;
		if(cursor.getInt(cursor.getColumnIndex("reads"))==0)
			return 0;
		else
			return 1;
	}
	public void setShowQuickActions(boolean show)
	{
		if(showQuickActions!=show)
		{
			showQuickActions=show;
			notifyDataSetChanged();
		}
	}
	public void enableData()
	{
		dataEnabled=true;
		notifyDataSetChanged();
	}
	public void disableData()
	{
		dataEnabled=false;
		notifyDataSetChanged();
	}
	@Override
	public NoticeCursorAdapter.NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		LayoutInflater layoutInflater=LayoutInflater.from(parent.getContext());
		if(viewType==100)
		{
			View view=layoutInflater.inflate(R.layout.quick_actions,parent,false);
			return new QuickActionsViewHolder(view);
		}
		View view;
		if(viewType==0)
			view=layoutInflater.inflate(R.layout.single_unread_notice,parent,false);
		else
			view=layoutInflater.inflate(R.layout.single_read_notice,parent,false);
		return new NoticeViewHolder(view);
	}

	@Override
	public void onBindViewHolder(NoticeCursorAdapter.NoticeViewHolder holder, int position) {
		holder.bind(position);
	}
	@Override
	public int getItemCount() {
		if(!dataEnabled) {
			if (showQuickActions)
				return 1;
			return 0;
		}
		if(showQuickActions)
			return cursor.getCount()+1;
		return cursor.getCount();
	}
	class NoticeViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener {

		public NoticeViewHolder(View itemView) {
			super(itemView);
		}

		TextView titleView;
		TextView bodyView;
		TextView dateView;
		ConstraintLayout previewLayout;
		ImageView starButton;
		public void setupViews()
		{
			int placement=getAdapterPosition();
			if(showQuickActions)
				placement--;
			final int finalPlacement=placement;
			titleView=itemView.findViewById(R.id.notice_preview_title);
			bodyView=itemView.findViewById(R.id.notice_preview_body);
			dateView=itemView.findViewById(R.id.DateNoticePreview);
			previewLayout=itemView.findViewById(R.id.preview_main_layout);
			previewLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onNoticeClick(finalPlacement,titleView);
				}
			});
			starButton=itemView.findViewById(R.id.star_button_preview);
			starButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!starButton.isActivated())
					{
						starButton.setImageResource(R.drawable.star_golden);
						starButton.setActivated(true);
					}
					else
					{
						starButton.setImageResource(R.drawable.star_outline);
						starButton.setActivated(false);
					}
					listener.onStarToggled(finalPlacement);
				}
			});
			itemView.setOnClickListener(this);
			starButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					listener.onNoticeLongClick(finalPlacement);
					return true;
				}
			});


		}

		@Override
		public void onClick(View v) {
			int placement=getAdapterPosition();
			Log.e("Click",""+placement);
			if(showQuickActions)
				placement--;
			listener.onNoticeClick(placement,titleView);
		}

		public void bind(int position) {

			if(showQuickActions)
				position--;
			setupViews();
			Log.e("Loading for pos",""+position+"    RANK: "+NoticeDatabaseUtils.getIntColumn(cursor, "rank")+"    READ: "+ NoticeDatabaseUtils.getIntColumn(cursor,"reads")+"    IMPRESSIONS: "+NoticeDatabaseUtils.getIntColumn(cursor,"impressions")+"      Title: "+NoticeDatabaseUtils.getStringColumn(cursor,"title"));
			if(!boundPositions.contains(position))
			{
				boundPositions.add(position);
				listener.onPositionLoaded(position);
			}
			if(!cursor.moveToPosition(position))
				return;
			titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
			String senderName;
			if(NoticeDatabaseUtils.decodeChannels(cursor.getString(cursor.getColumnIndex("channel"))).size()==1)
				senderName= NoticeDatabaseUtils.decodeChannels(cursor.getString(cursor.getColumnIndex("channel"))).get(0);
			else
				senderName=cursor.getString(cursor.getColumnIndex("senderName"));
			int boldNameTill=senderName.length();
			if(cursor.getString(cursor.getColumnIndex("body"))!=null)
				senderName+=": "+cursor.getString(cursor.getColumnIndex("body"));
			Spannable previewText=new SpannableString(senderName);
			previewText.setSpan(new ForegroundColorSpan(0xFF000000),0,boldNameTill,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			bodyView.setText(previewText,TextView.BufferType.SPANNABLE);
			String time=cursor.getString(cursor.getColumnIndex("sendingDateTime"));
			if(NoticeDatabaseUtils.currentDate().equals(time.substring(0,8)))
				dateView.setText(NoticeDatabaseUtils.formatTimeOfDateTime(time));
			else
				dateView.setText(NoticeDatabaseUtils.formatDisplayDate(time,true));

			if(cursor.getInt(cursor.getColumnIndex("starred"))==0)
			{
				starButton.setImageResource(R.drawable.star_outline);
				starButton.setActivated(false);
			}
			else
			{
				starButton.setImageResource(R.drawable.star_golden);
				starButton.setActivated(true);
			}

		}
	}
	class QuickActionsViewHolder extends NoticeViewHolder
	{

		public QuickActionsViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(int position) {
		}
	}
	public void swapCursor(Cursor cursor)
	{
		this.cursor=cursor;
		boundPositions=new ArrayList<>();
		notifyDataSetChanged();
	}
}
