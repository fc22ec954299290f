/*
 * Holds one product category and makes it parcelable. writeToParcel and CREATOR share one field
 * order, and changing either alone corrupts the values read back.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品分类信息类
 */

public class ProductionCategoryInfoEntry implements Parcelable {

    /**
     * Undocumented text field; it is still parcelled first, so it stays part of the format.
     */
    public String comment;

    /**商品分类图标*/
    public String icon;

    /**商品分类id号*/
    public int id;

    /**商品分类名称*/
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is comment, icon, id, name; createFromParcel reads in the same sequence.
        dest.writeString(this.comment);
        dest.writeString(this.icon);
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }
    public static final Creator<ProductionCategoryInfoEntry> CREATOR = new Creator<ProductionCategoryInfoEntry>() {
        @Override
        public ProductionCategoryInfoEntry createFromParcel(Parcel source) {
            // Builds through the default constructor and assigns each field straight from the
            // parcel, in write order.
            ProductionCategoryInfoEntry item = new ProductionCategoryInfoEntry();
            item.comment=source.readString();
            item.icon=source.readString();
            item.id=source.readInt();
            item.name=source.readString();
            return item;
        }

        @Override
        public ProductionCategoryInfoEntry[] newArray(int size) {
            return new ProductionCategoryInfoEntry[size];
        }
    };
}
