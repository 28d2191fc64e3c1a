package com.sydazo.broid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * http请求注解
 */
@Target({ java.lang.annotation.ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpRequestEntry {

    /** url */
    public String url() default "url";

    /** 请求方法 */
    public String mode() default "GET";

    /** 是否做缓存 (默认开启) */
    public boolean cache() default true;

    /** Session有效时间(默认1分钟) */
    public long session() default 1 * 60 * 1000L;

    /** 请求连接超时时间 */
    public int connectionTimeout() default 10 * 1000;

    /** 读取超时时间 */
    public int socketTimeout() default 10 * 1000;

    /** 请求编码 */
    public String charset() default "UTF-8";

}
