// Stands in for the NetEase IM SDK: what observers hear (on the main thread) while logged in.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public interface MsgServiceObserve {
    /** Messages other accounts send to this one. */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    /** A message whose status or file status changed. */
    void observeMsgStatus(Observer<IMMessage> observer, boolean register);

    /** Conversations that changed. */
    void observeRecentContact(Observer<List<RecentContact>> observer, boolean register);
}
