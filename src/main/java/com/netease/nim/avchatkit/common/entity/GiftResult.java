/*
 * Holds one page of gifts from getGiftList together with its balance string.
 */
package com.netease.nim.avchatkit.common.entity;

import java.util.ArrayList;

public class GiftResult {
   public ArrayList<Gift> list;
   public String balance;
}
