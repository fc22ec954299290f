/*
 * At process start, fills the static SysData from this application and then asks for FloatService
 * to start, so the data is initialized before the service start is requested.
 */
package com.ralmetix.hwmarket;

import android.app.Application;
import android.content.Intent;

import com.ralmetix.hwmarket.assembly.service.FloatService;
import com.ralmetix.hwmarket.data.sysdata.SysData;

/**
 * 应用启动时初始化静态数据并启动购物车悬浮窗服务
 */
public class MarketApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SysData.init(this);
        startService(new Intent(this, FloatService.class));
    }
}
