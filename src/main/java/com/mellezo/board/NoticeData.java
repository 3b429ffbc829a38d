/*
 * Holds one notice's fields and moves them through Android Parcels. The Parcel constructor reads
 * values back in exactly the order writeToParcel writes them, and CREATOR links the two. The
 * channels and serverTime maps are never written, so a copy rebuilt from a Parcel has them null.
 */
package com.mellezo.board;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public class NoticeData implements Parcelable {
    public String title;
    public String body;
    public String venue;
    public String senderUid;
    public String startDateTime;
    public String endDateTime;
    public String sendingDateTime;
    public String senderDesignation;
    public String senderName;
    public String shareLink;
    public ArrayList<String> urls;
    public ArrayList<String> selectedChannels;
    public ArrayList<String> imgJpgs;
    /**
     * Stays 0 unless the full constructor or a Parcel sets it.
     */
    public int ring = 0;
    public int impressionLimit;
    public int readLimit;
    public int allowQuestions;
    public int fullContents;
    public int datePriority;
    public Map<String, Boolean> channels;
    public Map<String, String> serverTime;

    /**
     * Leaves every reference null and every int zero, apart from ring.
     */
    public NoticeData(){
    }

    /**
     * Stores the lists as given, without copying. It never sets the start/end times, shareLink,
     * imgJpgs, fullContents or either map.
     */
    public NoticeData(String title, String body, ArrayList<String> selectedChannels, ArrayList<String> urls,
                      int allowQuestions, String venue, String senderUid, String sendingDateTime,
                      String senderDesignation, String senderName, int readLimit, int impressionLimit, int ring,
                      int datePriority){
        this.title = title;
        this.body = body;
        this.selectedChannels = selectedChannels;
        this.urls = urls;
        this.allowQuestions = allowQuestions;
        this.venue = venue;
        this.senderUid = senderUid;
        this.senderDesignation = senderDesignation;
        this.senderName = senderName;
        this.sendingDateTime = sendingDateTime;
        this.impressionLimit = impressionLimit;
        this.readLimit = readLimit;
        this.ring=ring;
        this.datePriority=datePriority;
    }

    /**
     * Must mirror writeToParcel field for field. Reordering only one side shifts every later value
     * into the wrong field.
     */
    protected NoticeData(Parcel in) {
        this.title = in.readString();
        this.body = in.readString();
        this.venue = in.readString();
        this.senderUid = in.readString();
        this.sendingDateTime = in.readString();
        this.senderDesignation = in.readString();
        this.senderName = in.readString();
        this.startDateTime = in.readString();
        this.endDateTime = in.readString();
        this.shareLink = in.readString();
        this.urls = in.createStringArrayList();
        this.selectedChannels = in.createStringArrayList();
        this.imgJpgs = in.createStringArrayList();
        this.datePriority = in.readInt();
        this.readLimit = in.readInt();
        this.impressionLimit = in.readInt();
        this.allowQuestions = in.readInt();
        this.ring = in.readInt();
        this.fullContents = in.readInt();
    }

    /**
     * Ignores flags. The three lists go after the strings and before the ints, matching the
     * reader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.venue);
        dest.writeString(this.senderUid);
        dest.writeString(this.sendingDateTime);
        dest.writeString(this.senderDesignation);
        dest.writeString(this.senderName);
        dest.writeString(this.startDateTime);
        dest.writeString(this.endDateTime);
        dest.writeString(this.shareLink);
        dest.writeStringList(this.urls);
        dest.writeStringList(this.selectedChannels);
        dest.writeStringList(this.imgJpgs);
        dest.writeInt(this.datePriority);
        dest.writeInt(this.readLimit);
        dest.writeInt(this.impressionLimit);
        dest.writeInt(this.allowQuestions);
        dest.writeInt(this.ring);
        dest.writeInt(this.fullContents);
    }

    @Override
    public int describeContents() {
        // Zero declares no file descriptors among the contents.
        return 0;
    }

    /**
     * The framework looks up this static field to rebuild instances and arrays of them.
     */
    public static final Creator<NoticeData> CREATOR = new Creator<NoticeData>() {
        @Override
        public NoticeData createFromParcel(Parcel in) {
            return new NoticeData(in);
        }

        @Override
        public NoticeData[] newArray(int size) {
            return new NoticeData[size];
        }
    };
}
