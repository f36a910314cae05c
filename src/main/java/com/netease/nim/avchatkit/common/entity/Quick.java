/*
 * One quick-reply entry from quickList: the message text and its id.
 */
package com.netease.nim.avchatkit.common.entity;

public class Quick {
    public String msg;
    public String id;
}
