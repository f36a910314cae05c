// Stands in for the NetEase IM SDK (AVChat 1.0): call signalling through the server's im/call paths, no media.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.impl.NimCore;
import com.netease.nimlib.sdk.impl.Task;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK's manager, this stub sets up no audio or video stream. call2, accept2 and hangUp2
 * only write the call's state to the backend's im/call and im/callState paths. The other side's
 * answer or hang-up reaches observers only when poll reads im/call and changed compares the new
 * state on the main thread. hangUp2 drops the local call at once, before the server replies.
 */
public class AVChatManager {
    private static final AVChatManager INSTANCE = new AVChatManager();
    private static final String RINGING = "ringing";
    private static final String ACCEPTED = "accepted";
    private static final String REJECTED = "rejected";
    private static final String HANGUP = "hangup";

    private final List<Observer<AVChatData>> incomingObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new CopyOnWriteArrayList<>();

    /** The call under way (main thread), its state, its side and when it was answered. */
    private volatile AVChatData call;
    private String state;
    private boolean outgoing;
    private long acceptedAt;

    public static AVChatManager getInstance() {
        return INSTANCE;
    }

    public void call2(String account, AVChatType callType, AVChatNotifyOption notifyOption,
                      AVChatCallback<AVChatData> callback) {
        run(() -> {
            JSONObject created = (JSONObject) NimCore.INSTANCE.im(true, "im/call", "to", account,
                    "type", String.valueOf(callType.getValue()));
            AVChatData data = new AVChatData(account, created.getLong("id"), callType);
            NimCore.MAIN.post(() -> begin(data, true));
            return data;
        }, callback);
    }

    public void accept2(long chatId, AVChatCallback<Void> callback) {
        run(() -> {
            setState(chatId, ACCEPTED);
            NimCore.MAIN.post(() -> changed(call, ACCEPTED));
            return null;
        }, callback);
    }

    /** Ends the call; the callee hanging up a ringing call rejects it. */
    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        String ending = !outgoing && RINGING.equals(state) ? REJECTED : HANGUP;
        AVChatData current = call;
        if (current != null && current.getChatId() == chatId) {
            end(current);
        }
        run(() -> {
            setState(chatId, ending);
            return null;
        }, callback);
    }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        NimCore.observe(incomingObservers, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimCore.observe(hangUpObservers, observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimCore.observe(calleeAckObservers, observer, register);
    }

    /** Stand-in only: a call found by im/pull (main thread); one while busy is rejected. */
    public void incoming(JSONObject json) {
        if (!RINGING.equals(json.optString("state"))) {
            return;
        }
        long id = json.optLong("id");
        if (call != null) {
            run(() -> {
                setState(id, REJECTED);
                return null;
            }, null);
            return;
        }
        AVChatData data = new AVChatData(json.optString("from"), id, AVChatType.typeOfValue(json.optInt("type")));
        begin(data, false);
        NimCore.tell(incomingObservers, data);
    }

    /** Stand-in only: asks im/call for the state of the call under way (background thread). */
    public void poll() throws Exception {
        AVChatData current = call;
        if (current != null) {
            JSONObject json = (JSONObject) NimCore.INSTANCE.im(false, "im/call", "id", String.valueOf(current.getChatId()));
            String newState = json.getString("state");
            NimCore.MAIN.post(() -> changed(current, newState));
        }
    }

    /** Stand-in only: logout drops the call. */
    public void reset() {
        call = null;
        state = null;
    }

    private void begin(AVChatData data, boolean outgoing) {
        call = data;
        state = RINGING;
        this.outgoing = outgoing;
    }

    private void changed(AVChatData current, String newState) {
        if (current == null || current != call || newState.equals(state)) {
            return;
        }
        if (ACCEPTED.equals(newState)) {
            state = ACCEPTED;
            acceptedAt = System.currentTimeMillis();
            if (outgoing) {
                NimCore.tell(calleeAckObservers, new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_AGREE,
                        current.getChatId(), current.getAccount()));
            }
        } else if (REJECTED.equals(newState)) {
            if (outgoing) {
                state = REJECTED;
                end(current);
                NimCore.tell(calleeAckObservers, new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_REJECT,
                        current.getChatId(), current.getAccount()));
            }
        } else if (HANGUP.equals(newState)) {
            end(current);
            NimCore.tell(hangUpObservers, new AVChatCommonEvent(current.getChatId(), current.getAccount()));
        }
    }

    /** Drops the call; the calling side writes its record message. */
    private void end(AVChatData current) {
        if (outgoing) {
            AVChatRecordState record = ACCEPTED.equals(state) ? AVChatRecordState.Success
                    : REJECTED.equals(state) ? AVChatRecordState.Rejected : AVChatRecordState.Canceled;
            int seconds = record == AVChatRecordState.Success
                    ? (int) ((System.currentTimeMillis() - acceptedAt) / 1000) : 0;
            NimCore.INSTANCE.record(current.getAccount(), new AVChatAttachment(current.getChatType(), record, seconds));
        }
        call = null;
        state = null;
    }

    private static void setState(long chatId, String state) throws Exception {
        NimCore.INSTANCE.im(true, "im/callState", "id", String.valueOf(chatId), "state", state);
    }

    private static <T> void run(Task.Work<T> work, AVChatCallback<T> callback) {
        new Task<>(work).setCallback(new RequestCallback<T>() {
            @Override
            public void onSuccess(T param) {
                if (callback != null) {
                    callback.onSuccess(param);
                }
            }

            @Override
            public void onFailed(int code) {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }

            @Override
            public void onException(Throwable exception) {
                if (callback != null) {
                    callback.onException(exception);
                }
            }
        });
    }
}
