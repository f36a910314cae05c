/*
 * Holds the balance that sendGift returns, kept as text and not as a number.
 */
package com.netease.nim.avchatkit.common.entity;

public class Balance {
    public String balance;
}
