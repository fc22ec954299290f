/*
 * Stateless text conversions for prices and dates; the date methods build a new SimpleDateFormat
 * per call, so no formatter is shared between threads.
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 格式化
 */
public class FormatUtils {

    /**
     * 价格保留两位小数, 如 12.5 -> "12.50", 0 -> "0.00"(不分组, 可解析回数值)
     */
    public static String formatPrice(float price) {
        // US symbols keep a dot separator whatever the device locale; rounding is half-even, so
        // 0.125 gives 0.12 while 0.375 gives 0.38.
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
    }

    public static String date2String(long millis, String pattern) {
        return date2String(new Date(millis), pattern);
    }

    public static String date2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 字符串转日期, 解析失败时返回null
     */
    public static Date string2Date(String text, String pattern) {
        try {
            // Only ParseException becomes null; an invalid pattern still throws
            // IllegalArgumentException from the constructor.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
