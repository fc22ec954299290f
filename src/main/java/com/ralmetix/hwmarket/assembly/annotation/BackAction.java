/*
 * Kept at runtime so it can be read from the page class; the three values default to no back
 * handling and no animations, so a bare @BackAction changes nothing.
 */
package com.ralmetix.hwmarket.assembly.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 返回键处理: isControlBack为true时, BasicActivity在按下返回键时结束当前页面,
 * 并使用enterAnim/exitAnim作为切换动画(0表示无动画)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackAction {
    boolean isControlBack() default false;

    int enterAnim() default 0;

    int exitAnim() default 0;
}
