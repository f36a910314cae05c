// Stands in for the NetEase IM SDK (AVChat): push options of a call invitation (the stand-in pushes nothing).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
}
