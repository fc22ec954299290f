/*
 * Holds one cart line (product id, price, thumbnail, title, quantity) and makes it parcelable.
 * CREATOR reads the fields back in exactly the order writeToParcel writes them.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 购物车中产品显示信息
 */

public class TrolleyProductionInfoEntry implements Parcelable {

    /**商品价格*/
    public float hw_price;

    /**商品标题*/
    public String title;

    /**商品缩略图*/
    public String img;

    /**商品id*/
    public int gid;

    /**商品数量*/
    public int num;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is gid, hw_price, img, num, title, not the declaration order;
        // createFromParcel follows this sequence.
        dest.writeInt(gid);
        dest.writeFloat(hw_price);
        dest.writeString(img);
        dest.writeInt(num);
        dest.writeString(title);
    }

    public static final Creator<TrolleyProductionInfoEntry> CREATOR = new Creator<TrolleyProductionInfoEntry>() {
        @Override
        public TrolleyProductionInfoEntry createFromParcel(Parcel source) {
            // Starts from the default constructor and fills each field directly. A mismatch with
            // the write order would put, for example, a price's bits into gid.
            TrolleyProductionInfoEntry item = new TrolleyProductionInfoEntry();
            item.gid=source.readInt();
            item.hw_price=source.readFloat();
            item.img=source.readString();
            item.num=source.readInt();
            item.title=source.readString();
            return item;
        }

        @Override
        public TrolleyProductionInfoEntry[] newArray(int size) {
            return new TrolleyProductionInfoEntry[size];
        }
    };
}
