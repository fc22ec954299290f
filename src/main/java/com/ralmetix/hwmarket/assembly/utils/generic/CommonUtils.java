/*
 * Small helpers: adding a product to the trolley through the network task and broadcasting the
 * change, loading drawables, and opening the system share chooser.
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralmetix.hwmarket.assembly.listener.IIncrementTrolleyListener;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;

/**
 * 通用功能
 */
public class CommonUtils {

    /**
     * 加入购物车, 成功后更新购物车角标和金额
     *
     * @param trigger 触发的视图
     * @param item    商品, 使用id和hw_price; hw_price为num件的总价
     * @param num     数量
     */
    public static void put2trolley(final Activity context, View trigger, ProductionInfoEntry item, int num) {
        // NetworkTask.put2trolley multiplies the price it gets by num, so it is handed the unit price.
        float unitPrice = item.hw_price / Math.max(num, 1);
        // Worked example: a hw_price of 30 with num 3 gives a unit price of 10; a num of 0 or
        // below divides by 1, leaving the price whole.
        NetworkTask.put2trolley(context, item.id, num, unitPrice, new IIncrementTrolleyListener() {
            @Override
            public void onIncrementSuccessful(int incrementNum, float price) {
                // The callback's count and price are forwarded as increments, not totals, so the
                // badge and amount grow by these values.
                TrolleyNofity.notify(context, incrementNum, price);
            }
        });
    }

    public static Drawable getDrawable(Context context, int resId) {
        // ContextCompat picks the lookup suited to the running API level, so the call works on
        // both older and newer versions.
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * 分享(系统分享选择框)
     */
    public static void shareToOthers(Context context, String title, String content, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The image URL is sent as plain text after a line break, not as an attachment; a null
        // content or URL appears as the word null.
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + imageUrl);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
