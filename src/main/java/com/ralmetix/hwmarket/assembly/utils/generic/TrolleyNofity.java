/*
 * Wraps trolley changes in a TrolleyCartChangeEvent posted on the default EventBus; the boolean
 * tells subscribers whether the numbers are increments (false) or new totals (true).
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import android.content.Context;

import com.ralmetix.hwmarket.data.event.TrolleyCartChangeEvent;

import de.greenrobot.event.EventBus;

/**
 * 购物车数量和金额变化通知(MainActivity角标与金额, FloatService)
 */
public class TrolleyNofity {

    /**
     * 在当前数量和金额上增减
     */
    public static void notify(Context context, int deltaNum, float deltaMoney) {
        EventBus.getDefault().post(new TrolleyCartChangeEvent(deltaNum, deltaMoney, false));
    }

    /**
     * 重置为给定的数量和金额
     */
    public static void notifyReset(Context context, int num, float money) {
        EventBus.getDefault().post(new TrolleyCartChangeEvent(num, money, true));
    }
}
