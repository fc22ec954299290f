/*
 * Shared settings: the server base that image paths are appended to, the page size, the image
 * selection limit, the crop size and the thumbnail ratio (4/3, about 1.333).
 */
package com.ralmetix.hwmarket.data.constant;

/**
 * 系统参数Const定义
 */

public class SystemConst {
    public static final String SAFE_SECRET = "SAFE_SECRET_HERE";
    public static final String BASE_URL = "http://www.market-shop.example/";
    public static final String APP_DOWNLOAD_URL = "http://www.market-shop.example/mobile";

    /**最大选择图片数量*/
    public static final int MAX_IMAGE_SELECT_NUM = 8;
    /**裁剪图片尺寸*/
    public static final int CROP_IMAGE_SIZE = 300;

    /**每页数据条数*/
    public static final int PAGE_SIZE = 10;

    /**缩略图缩放比例*/
    public static final float THUMB_IMG_SCALE = 4f / 3f;
}
