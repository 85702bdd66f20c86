/*
 * Result codes paired with messages. A message with %s needs String.format, e.g. formatting
 * ILLEGAL_PARAM's message with "id" gives "illegal parameter, param is id".
 */
package cn.com.zalletia.common.response;

import java.io.Serializable;

/**
 * 消息code
 * 带%s占位符材料需要format
 */
public enum CommonResultCode implements Serializable {

    SUCCESS("200", "successful"),
    ILLEGAL_PARAM("-101", "illegal parameter, param is %s"),

    BASIC_EXCEPTION("401", "basic server transfer fail"),
    GENERAL_EXCEPTION("402", "general server transfer fail"),
    BUSINESS_EXCEPTION("403", "business server transfer fail"),

    ;

    public final String code;
    public final String message;

    CommonResultCode(String code, String msg) {
        this.code = code;
        this.message = msg;
    }

}
