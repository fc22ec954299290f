/*
 * Groups a category's id, name and icon with its list of products and makes the group parcelable.
 * Each product is delegated to its own parcel code, so both classes' formats must stay in step.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 分类商品列表实例化类   中间过渡类
 */

public class CategoryProductionInfoEntry implements Parcelable {
    public int id;

    public String name;

    public String icon;

    public List<CProductionInfoEntry>goodlist;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        // writeTypedList calls each product's writeToParcel in turn and also records null for a
        // null list.
        dest.writeTypedList(goodlist);
    }

    public CategoryProductionInfoEntry() {
    }

    protected CategoryProductionInfoEntry(Parcel in) {
        this.id  = in.readInt();
        this.name=  in.readString();
        this.icon= in.readString();
        // Uses CProductionInfoEntry.CREATOR to rebuild each element; this must follow icon, to
        // match the write order.
        this.goodlist=in.createTypedArrayList(CProductionInfoEntry.CREATOR);
    }

    public static final Parcelable.Creator<CategoryProductionInfoEntry> CREATOR = new Parcelable.Creator<CategoryProductionInfoEntry>() {
        @Override
        public CategoryProductionInfoEntry createFromParcel(Parcel source) {
            return new CategoryProductionInfoEntry(source);
        }

        @Override
        public CategoryProductionInfoEntry[] newArray(int size) {
            return new CategoryProductionInfoEntry[size];
        }
    };


}
