/*
 * Holds one image search result (URLs, page title, host, type and pixel size) and implements
 * Parcelable so it can be written to a Parcel and rebuilt from one.
 */
package com.welvevia.kuaiqu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaiduImageInfo implements Parcelable {
    public String objURL;
    public String thumbURL;
    public String fromURL;
    public String fromPageTitle;
    public String textHost;
    public String objType;
    public int width;
    public int height;
    public String fromURLHost;
    public String flowURL;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format: the Parcel constructor must read the same ten
        // values in the same sequence, or later fields get the wrong data.
        dest.writeString(objURL);
        dest.writeString(thumbURL);
        dest.writeString(fromURL);
        dest.writeString(fromPageTitle);
        dest.writeString(textHost);
        dest.writeString(objType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(fromURLHost);
        dest.writeString(flowURL);
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates, so every slot
     * starts null.
     */
    public static final Creator<BaiduImageInfo> CREATOR = new Creator<BaiduImageInfo>() {

        @Override
        public BaiduImageInfo[] newArray(int size) {
            return new BaiduImageInfo[size];
        }

        @Override
        public BaiduImageInfo createFromParcel(Parcel source) {
            return new BaiduImageInfo(source);
        }
    };

    /**
     * Leaves the strings null and width and height zero, to be filled in by hand.
     */
    public BaiduImageInfo() {
    }

    public BaiduImageInfo(Parcel parcel) {
        objURL = parcel.readString();
        thumbURL = parcel.readString();
        fromURL = parcel.readString();
        fromPageTitle = parcel.readString();
        textHost = parcel.readString();
        objType = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
        fromURLHost = parcel.readString();
        flowURL = parcel.readString();
    }
}
