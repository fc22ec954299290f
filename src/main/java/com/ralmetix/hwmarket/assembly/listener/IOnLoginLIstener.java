/*
 * NetworkTask.login calls exactly one of these per request, and failures included.
 */
package com.ralmetix.hwmarket.assembly.listener;

public interface IOnLoginLIstener
{
    /**
     * 登录失败时调用
     */
    void loginFailed();

    /**
     * 登录成功时调用
     */
    void loginOk();
}
