package com.ralmetix.hwmarket.assembly.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fragment的布局文件, BasicFragment.onCreateView中加载
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FragmentInject {
    /** 布局ID */
    int value();
}
