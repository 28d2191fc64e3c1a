package com.sydazo.broid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表单注解
 */
@Target(value = { java.lang.annotation.ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * 数据库名称
     */
    String database() default "database.sqlite";

}
