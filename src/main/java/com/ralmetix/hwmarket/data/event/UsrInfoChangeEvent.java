/*
 * User info change event: isNeedGetInfo defaults to false and usrinfo stays null unless the
 * two-argument constructor is used. The three constructors carry no data, the flag alone, or the
 * flag with the info.
 */
package com.ralmetix.hwmarket.data.event;

import com.ralmetix.hwmarket.data.entry.UsrInfoEntry;

/**
 * 用户信息变化的Event
 */
public class UsrInfoChangeEvent {

    public boolean isNeedGetInfo = false;
    public UsrInfoEntry usrinfo;

    public UsrInfoChangeEvent() {
        super();
    }

    public UsrInfoChangeEvent(boolean isNeedGetInfo) {
        super();
        this.isNeedGetInfo = isNeedGetInfo;
    }

    public UsrInfoChangeEvent(boolean isNeedGetInfo, UsrInfoEntry usrinfo) {
        super();
        this.isNeedGetInfo = isNeedGetInfo;
        this.usrinfo = usrinfo;
    }
}
