/*
 * Holds one product with a single thumbnail path and makes it parcelable. The grid adapter fills
 * one from a multi-image entry by keeping only the first path. The parcel constructor must read
 * the fields in the order writeToParcel writes them: prices, id, img, name, title, inventory.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品信息显示(主页面,热销显示)
 */

public class ProductionInfoEntry  implements Parcelable{
    /**
     * Used where fields are set one by one, as in the grid adapter's cart click.
     */
    public ProductionInfoEntry() {
    }

    /**
     * Sets every field at once; the arguments follow declaration order, not parcel order.
     */
    public ProductionInfoEntry(int id, String title, String name, String img, float hw_price, float market_price, int inventory) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.img = img;
        this.hw_price = hw_price;
        this.market_price = market_price;
        this.inventory = inventory;
    }

    /**商品id号*/
    public int id;

    /**商品展示名称*/
    public String title;

    /**商品名称*/
    public String name;

    /**缩略图*/
    public String img;

    /**商城售价*/
    public float hw_price;

    /**市场价*/
    public float market_price;

    /**商品库存*/
    public int inventory;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order differs from the declaration order; keep it matched with the protected
        // constructor.
        dest.writeFloat(this.hw_price);
        dest.writeFloat(this.market_price);
        dest.writeInt(this.id);
        dest.writeString(this.img);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeInt(this.inventory);
    }

    /**
     * Reads two floats, an int, three strings and an int, in exactly the written order.
     */
    protected ProductionInfoEntry(Parcel in) {
        this.hw_price = in.readFloat();
        this.market_price = in.readFloat();
        this.id = in.readInt();
        this.img = in.readString();
        this.name = in.readString();
        this.title = in.readString();
        this.inventory = in.readInt();
    }

    /**
     * Android rebuilds instances through this field, which delegates to the parcel constructor.
     */
    public static final Parcelable.Creator<ProductionInfoEntry> CREATOR = new Parcelable.Creator<ProductionInfoEntry>() {
        @Override
        public ProductionInfoEntry createFromParcel(Parcel source) {
            return new ProductionInfoEntry(source);
        }

        @Override
        public ProductionInfoEntry[] newArray(int size) {
            return new ProductionInfoEntry[size];
        }
    };
}
