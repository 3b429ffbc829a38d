package com.mellezo.board;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class NoticeDatabaseUtils {

	/**
	 * Writes a notice by replacing any row with the same pushId. Local state from an existing row
	 * (starred, n_id unless it is 99, reads, image locations, impressions) is carried over.
	 * Returns the new row id from insert, or 0 if any exception is thrown.
	 */
	public static long insertNotice(SQLiteDatabase db, NoticeData data, String pushId, boolean isRead,
			SharedPreferences sp, int id) {
		try {
			ContentValues values = new ContentValues();
			values.put("title", data.title);
			values.put("n_id", id);
			if (data.body != null)
				values.put("body", data.body);
			values.put("pushId", pushId);
			ArrayList<String> noticeChannels = new ArrayList<String>();
			for (String channel : data.channels.keySet()) {
				if (data.channels.get(channel))
					noticeChannels.add(channel);
			}

			values.put("channel", NoticeDatabaseUtils.encodeChannels(noticeChannels));
			values.put("allowQuestions", data.allowQuestions);
			values.put("datePriority", data.datePriority);
			// Start and end times are stored only when datePriority is not -1.
			if (data.datePriority != -1) {
				if (data.startDateTime != null)
					values.put("startDateTime", data.startDateTime);
				if (data.endDateTime != null)
					values.put("endDateTime", data.endDateTime);
			}
			values.put("senderName", data.senderName);
			if (data.senderDesignation != null)
				values.put("senderDesignation", data.senderDesignation);
			if (data.senderUid != null)
				values.put("senderUid", data.senderUid);
			if (data.shareLink != null)
				values.put("sharingLink", data.shareLink);
			// sendingDateTime must start with yyyyMMdd, so it needs at least 8 characters; the
			// first 8 are stored as the day key.
			String sendingDate = data.sendingDateTime.substring(0, 8);
			values.put("sendingDateTime", data.sendingDateTime);
			values.put("sendingDate", sendingDate);
			if (data.venue != null)
				values.put("venue", data.venue);
			if (data.urls != null) {
				ArrayList<String> jpgUrls = new ArrayList<String>();
				for (String url : data.urls) {
					// Only URLs containing ".jpg" are kept; others are dropped before encoding.
					if (url.contains(".jpg"))
						jpgUrls.add(url);
				}
				values.put("urls", NoticeDatabaseUtils.encodeChannels(jpgUrls));
			}

			values.put("ring", data.ring);
			values.put("starred", data.ring);
			if (data.readLimit != -1)
				values.put("readLimit", data.readLimit);
			if (data.impressionLimit != -1)
				values.put("impressionLimit", data.impressionLimit);
			// Check if the notice exists in database and take its values
			Cursor cursorToReUpdate = db.query("noticesTable", null,
					"pushId = ?", new String[] { pushId }, null, null, null);
			if (cursorToReUpdate != null && cursorToReUpdate.getCount() > 0) {
				cursorToReUpdate.moveToFirst();
				values.put("starred",
						cursorToReUpdate.getInt(cursorToReUpdate.getColumnIndex("starred")));
				// 99 marks a notice id that must not be carried over
				if (cursorToReUpdate.getInt(cursorToReUpdate.getColumnIndex("n_id")) != 99)
					values.put("n_id",
							cursorToReUpdate.getInt(cursorToReUpdate.getColumnIndex("n_id")));
				values.put("reads",
						cursorToReUpdate.getInt(cursorToReUpdate.getColumnIndex("reads")));
				values.put("imageLocalLocations", cursorToReUpdate
						.getString(cursorToReUpdate.getColumnIndex("imageLocalLocations")));
				values.put("impressions", cursorToReUpdate
						.getInt(cursorToReUpdate.getColumnIndex("impressions")));
				values.put("rank", cursorToReUpdate.getInt(cursorToReUpdate.getColumnIndex("rank")));
			} else {
				values.put("reads", 0);
				if (sp.getString("USER-ID", "").equals(data.senderUid))
					values.put("reads", 0);
				if (isRead)
					values.put("reads", 1);
				// If this is a new notice and not an updated one increase
				// unread
				// count
				for (String subs : noticeChannels) {
					// Unread counters go up only when no row with this pushId exists yet. A
					// re-sent notice does not count twice.
					sp.edit().putInt("unread" + subs, sp.getInt("unread" + subs, 0) + 1)
							.commit();
				}
			}
			cursorToReUpdate.close();
			// Delete if any old row exists
			db.delete("noticesTable", "pushId = ? ", new String[] { pushId });
			return db.insert("noticesTable", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Failed to insert Notice", data.title + data.sendingDateTime);
			return 0L;
		}
	}

	public static final void updateStringColumn(SQLiteDatabase db, Cursor cursor, String pushId, String column,
			String updatedValue) {
		ContentValues values = new ContentValues();
		// Only this column is written, so updates made through a cursor read earlier are kept.
		values.put(column, updatedValue);
		db.update("noticesTable", values, "pushId = ?", new String[] { pushId });
	}

	public static final int updateIntColumn(SQLiteDatabase db, Cursor cursor, String pushId, String column, int updatedValue) {
		ContentValues values = new ContentValues();
		// Returns the number of rows updated; 0 means no row had this pushId.
		values.put(column, updatedValue);
		return db
				.update("noticesTable", values, "pushId = ?", new String[] { pushId });
	}

	public static String currentDateTime() {
		Calendar cal = Calendar.getInstance();
		return getDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal
				.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	/**
	 * Takes a 0-based Calendar month and builds yyyyMMddHHmm. For example, month 8, day 5, hour 7,
	 * minute 3 gives "09050703" after the year. The year is not padded, so the parse methods
	 * assume four digits.
	 */
	public static String getDateTime(int year, int month, int day, int hour, int minute) {
		String date = "";
		date = date + year;
		for (Integer value : Arrays.asList(month + 1, day, hour, minute)) {
			if (value < 10)
				date = date + "0";
			date = date + value;
		}
		return date;
	}

	public static String currentDate() {
		return currentDateTime().substring(0, 8);
	}

	/**
	 * The folder under <C-CODE>/images that today's uploads go to: the yyyyMMdd date, as notices are
	 * grouped under <C-CODE>/notices.
	 */
	public static String storageFolder() {
		return currentDate();
	}

	public static String getDate(Calendar cal) {
		String date = "";
		date = date + cal.get(Calendar.YEAR);
		date = ((cal.get(Calendar.MONTH) + 1 < 10) ? date + "0" : date) + (cal.get(Calendar.MONTH) + 1);
		date = ((cal.get(Calendar.DAY_OF_MONTH) < 10) ? date + "0" : date) + cal.get(Calendar.DAY_OF_MONTH);
		return date;
	}

	public static String formatDateTime(Calendar cal) {
		String dateTime = getDate(cal);
		dateTime = ((cal.get(Calendar.HOUR_OF_DAY) < 10) ? dateTime + "0" : dateTime) + cal.get(Calendar.HOUR_OF_DAY);
		dateTime = ((cal.get(Calendar.MINUTE) < 10) ? dateTime + "0" : dateTime) + cal.get(Calendar.MINUTE);
		return dateTime;
	}

	/**
	 * Sets only the date; the hour, minute and second keep the current time from getInstance.
	 */
	public static Calendar parseDate(String date) {
		Calendar fromDateTime = Calendar.getInstance();
		fromDateTime.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6)) - 1, Integer
				.valueOf(date.substring(6, 8)));
		return fromDateTime;
	}

	/**
	 * Seconds and milliseconds keep their current values.
	 */
	public static Calendar parseDateTime(String date) {
		Calendar fromDateTime = Calendar.getInstance();
		fromDateTime.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6)) - 1, Integer
				.valueOf(date.substring(6, 8)), Integer.valueOf(date.substring(8, 10)), Integer.valueOf(date.substring(
				10, 12)));
		return fromDateTime;
	}

	/**
	 * The list a, b becomes "&!&a&!&b&!&"; a null or empty list gives "". Entries that contain
	 * "&!&" will not decode back to the same list.
	 */
	public static String encodeChannels(ArrayList<String> channels) {
		StringBuilder channelsString = new StringBuilder();
		if (channels != null && channels.size() > 0) {
			channelsString.append("&!&");
			for (int i = 0; i < channels.size(); i++) {
				channelsString.append(channels.get(i));
				channelsString.append("&!&");
			}
		}
		return channelsString.toString();
	}

	/**
	 * Input must be empty, null, or at least 3 characters long, because the first 3 characters are
	 * read. String.split drops trailing empty entries.
	 */
	public static ArrayList<String> decodeChannels(String channelsString) {
		ArrayList<String> channels = new ArrayList<String>();
		if (channelsString != null && channelsString.length() > 0) {
			String first3 = channelsString.substring(0, 3);
			// Strip the leading and trailing separators
			if (first3.contains("&!&")) {
				String channelsNew = channelsString.substring(3);
				channelsString = channelsNew.substring(0, channelsNew.length() - 3);
			}

			channels = new ArrayList<String>(Arrays.asList(channelsString.split("&!&")));
		}
		return channels;
	}

	public static ArrayList<Uri> parseUris(String imageString) {
		ArrayList<String> strings = NoticeDatabaseUtils.decodeChannels(imageString);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String uri : strings)
			uris.add(Uri.parse(uri));
		return uris;
	}

	/**
	 * month is 0-based here, while formatDisplayDate reads a 1-based month from the string.
	 */
	public static String formatLongDate(int year, int month, int day) {
		String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		return months[month] + " " + day + ", " + year;
	}

	public static String formatDisplayDate(String date, boolean shortFormat) {
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(4, 6));
		int day = Integer.parseInt(date.substring(6, 8));
		if (!shortFormat) {
			String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
					"October", "November", "December" };
			return months[month - 1] + " " + day + ", " + year;
		}

		else {
			String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			// Short form is day then month abbreviation, e.g. "5 Sep".
			return day + " " + months[month - 1];
		}

	}

	public static String formatTime(int hour, int minute) {
		String time = ":";
		time = minute < 10 ? time + "0" : time;
		time = time + minute + " ";
		// Hours above 12 are shifted, so 13:05 gives "1:05 PM" and 12:05 stays "12:05 PM".
		if (hour >= 12)
			time = (hour > 12 ? hour - 12 : hour) + time + "PM";
		else
			time = hour + time + "AM";
		return time;
	}

	public static String formatTimeOfDateTime(String dateTime) {
		int minute = Integer.parseInt(dateTime.substring(10, 12));
		int hour = Integer.parseInt(dateTime.substring(8, 10));
		String time = ":";
		time = minute < 10 ? time + "0" : time;
		time = time + minute + " ";
		if (hour >= 12)
			time = (hour > 12 ? hour - 12 : hour) + time + "PM";
		else
			time = hour + time + "AM";
		return time;
	}

	public static String getStringColumn(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	public static int getIntColumn(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	public static void saveSubscriptions(SharedPreferences preferences, ArrayList<String> channels,
			Resources resources) {
		ArrayList<String> courses = new ArrayList<String>();
		ArrayList<String> clubs = new ArrayList<String>();
		ArrayList<String> subscribedOthers = new ArrayList<String>();
		// A null list leaves the stored subscriptions unchanged.
		if (channels != null) {
			Log.e("SetSubscription", "Not null channeles " + channels.toString());
			// A channel goes to the first list whose stored channels contain it: clubs, then
			// courses, then others. A channel found in none of them is dropped.
			for (String channel : channels) {
				if (decodeChannels(
						preferences.getString("clubsCellsChannels", ""))
						.contains(channel))
					clubs.add(channel);
				else if (decodeChannels(
						preferences.getString("courseChannels", ""))
						.contains(channel))
					courses.add(channel);
				else if (decodeChannels(
						preferences.getString("otherChannels", "")).contains(channel))
					subscribedOthers.add(channel);
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(resources.getString(R.string.preferences_courses_enrolled),
					encodeChannels(courses));
			editor.putString(resources.getString(R.string.preferences_clubs_subscribed),
					encodeChannels(clubs));
			editor.putString(
					resources.getString(R.string.preferences_other_channels_subscribed),
					encodeChannels(subscribedOthers));
			editor.commit();
		}
	}

	public static ArrayList<String> loadSubscriptions(Context context, Resources resources) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<String> subscriptions = new ArrayList<String>();
		// The result is courses, then clubs, then others; duplicates across lists are not removed.
		subscriptions.addAll(decodeChannels(preferences.getString(
				resources.getString(R.string.preferences_courses_enrolled), "")));
		subscriptions.addAll(decodeChannels(preferences.getString(
				resources.getString(R.string.preferences_clubs_subscribed), "")));
		subscriptions
				.addAll(decodeChannels(preferences.getString(
						resources.getString(R.string.preferences_other_channels_subscribed), "")));
		return subscriptions;

	}
}
