/*
 * One gift from getGiftList or getBackpack; ids, counts and coin values are strings, and type is
 * an int.
 */
package com.netease.nim.avchatkit.common.entity;

public class Gift {
    public String balance;
    public String id;
    public String effect_img;
    public String num;
    public String coin;
    public String name;
    public String gift_id;
    public String img;
    public int type;
    public boolean selected;
}
