/*
 * Request codes passed when starting activities for a result. Each value must stay distinct,
 * because a result handler can tell the requests apart only by this number.
 */
package com.ralmetix.hwmarket.data.constant;

public class ReqCode {
    /**获取图片拍照的标识号*/
    public static final int REQCODE_FOR_TAKEPHOTO = 1;

    /**获取图片相册的标识号*/
    public static final int REQCODE_FOR_PICKIMAGE = 2;

    /**裁剪图片的标识号*/
    public static final int REQCODE_FOR_CROPIMAGE = 3;

    /**地址信息返回的标识号*/
    public static final int REQCODE_FOR_ADDRINFO  = 4;

    /**商品评论信息返回的标识号*/
    public static final int REQCODE_FOR_COMMENT   = 5;

    /**获取图片信息（调用系统图库）*/
    public static final int REQCODE_FOR_PICKPICTURE = 6;

    /**用户登录信息返回的标识号*/
    public static final int REQCODE_FOR_LOGIN = 7;

    /**地址管理信息返回的标识号*/
    public static final int REQCODE_FOR_MANAGE_ADDRINFO   = 8;
}
