package com.sydazo.broid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SharedPreferences共享字段对注解
 */
@Target(value = { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface PreferencesPair {

    /**
     * 字段值名称
     */
    public String value() default "";
}
