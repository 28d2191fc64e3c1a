package com.sydazo.broid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表单列注解
 */
@Target(value = { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** 列名 */
    public String value() default "";

    /** 该字段是否是自增长 */
    public boolean isAutoKey() default false;

    /** 是否忽略当前字段 */
    public boolean ignore() default false;

}
