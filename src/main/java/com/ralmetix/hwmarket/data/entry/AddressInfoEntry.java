/*
 * Holds one address record and makes it parcelable, so it can travel between Android components.
 * writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.ralmetix.hwmarket.data.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 地址管理中,地址显示信息
 */

public class AddressInfoEntry implements Parcelable {
    /**详细地址*/
    public String address;
    /**地址的id号*/
    public int id;
    /**是否为默认地址*/
    public int is_default;
    /**地址名称*/
    public String name;
    /**用户电话*/
    public String phone;
    /**用户id号*/
    public int uid;

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. Adding, removing or reordering a write without
        // matching the reads in createFromParcel shifts every later value.
        dest.writeString(this.address);
        dest.writeInt(this.id);
        dest.writeInt(this.is_default);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeInt(this.uid);
    }

    public static final Creator<AddressInfoEntry> CREATOR = new Creator<AddressInfoEntry>() {
        @Override
        public AddressInfoEntry createFromParcel(Parcel source) {
            // Rebuilds through the default constructor, reading address, id, is_default, name,
            // phone and uid in exactly the written order.
            AddressInfoEntry item = new AddressInfoEntry();
            item.address=source.readString();
            item.id=source.readInt();
            item.is_default=source.readInt();
            item.name=source.readString();
            item.phone=source.readString();
            item.uid=source.readInt();
            return item;
        }

        @Override
        public AddressInfoEntry[] newArray(int size) {
            return new AddressInfoEntry[size];
        }
    };
}
