/*
 * Holds one product for list and grid cells, with a list of image paths, and makes it parcelable.
 * The parcel constructor reads the fields in the same order writeToParcel writes them.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 查找商品列表网格显示信息
 */

public class CProductionInfoEntry implements Parcelable {
    public float market_price;
    public float hw_price;
    public List<String> img;
    public int id;
    public String name;
    public String title;
    public int inventory;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // hw_price is written before market_price, unlike the declaration order; the parcel
        // constructor mirrors this.
        dest.writeFloat(this.hw_price);
        dest.writeFloat(this.market_price);
        dest.writeInt(this.id);
        // A null image list is written as a null marker, and createStringArrayList reads it back
        // as null rather than an empty list.
        dest.writeStringList(this.img);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeInt(this.inventory);
    }

    /**
     * Lets callers create an empty instance and fill the public fields directly.
     */
    public CProductionInfoEntry() {
    }

    /**
     * Must read the same types in the same order as writeToParcel, or later fields are read from
     * the wrong bytes.
     */
    protected CProductionInfoEntry(Parcel in) {
        this.hw_price    = in.readFloat();
        this.market_price= in.readFloat();
        this.id          = in.readInt();
        this.img         = in.createStringArrayList();
        this.name        = in.readString();
        this.title       = in.readString();
        this.inventory   = in.readInt();
    }

    public static final Parcelable.Creator<CProductionInfoEntry> CREATOR = new Parcelable.Creator<CProductionInfoEntry>() {
        @Override
        public CProductionInfoEntry createFromParcel(Parcel source) {
            return new CProductionInfoEntry(source);
        }

        @Override
        public CProductionInfoEntry[] newArray(int size) {
            return new CProductionInfoEntry[size];
        }
    };
}
