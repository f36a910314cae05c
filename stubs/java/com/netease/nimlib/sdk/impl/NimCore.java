// Stands in for the NetEase IM SDK: the IM client behind its services, talking to the IM paths of the app's backend.
package com.netease.nimlib.sdk.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Serves login, messaging, recent contacts and user info from the maps below and from the
 * backend's im/ HTTP paths; execute unwraps each reply from a {code, msg, data} envelope where
 * code 2000 counts as success. Login starts a Puller that polls im/pull every 1.5 s, where the SDK
 * has messages pushed over its long connection. deliver then feeds kept messages, the recent list
 * and the observers on the main thread. Messages and contacts live only in these maps, which stop
 * clears on logout or on a switch of account.
 */
public class NimCore implements AuthService, MsgService, MsgServiceObserve, UserService {
    public static final NimCore INSTANCE = new NimCore();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final long PULL_INTERVAL_MS = 1500;

    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    private Context context;
    private String baseUrl;
    private volatile String account;
    private volatile String token;
    private ScheduledExecutorService puller;
    private volatile String chattingAccount;

    private final Map<String, Message> messages = new ConcurrentHashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private final Map<String, NimUserInfo> users = new ConcurrentHashMap<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> statusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<RecentContact>>> contactObservers = new CopyOnWriteArrayList<>();

    public void init(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
    }

    public String account() {
        return account;
    }

    /** A file of the SDK's own folder. */
    public File file(String name) {
        return new File(new File(context.getCacheDir(), "nim"), name);
    }

    // ---- the server: an envelope {code, msg, data} per reply

    private Object call(boolean post, String path, String... params) throws Exception {
        Request.Builder request = new Request.Builder();
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < params.length; i += 2) {
                form.add(params[i], params[i + 1]);
            }
            request.url(baseUrl + path).post(form.build());
        } else {
            HttpUrl.Builder url = HttpUrl.parse(baseUrl + path).newBuilder();
            for (int i = 0; i < params.length; i += 2) {
                url.addQueryParameter(params[i], params[i + 1]);
            }
            request.url(url.build());
        }
        return execute(request.build());
    }

    /** A call of the logged-in account (accid and token added). */
    public Object im(boolean post, String path, String... params) throws Exception {
        String account = this.account;
        if (account == null) {
            throw new IllegalStateException("IM not logged in");
        }
        String[] all = Arrays.copyOf(new String[]{"accid", account, "token", token}, 4 + params.length);
        System.arraycopy(params, 0, all, 4, params.length);
        return call(post, path, all);
    }

    private Object execute(Request request) throws Exception {
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            JSONObject reply = new JSONObject(response.body().string());
            if (reply.optInt("code") != 2000) {
                throw new ImException(reply.optInt("code"), reply.optString("msg"));
            }
            return reply.opt("data");
        }
    }

    private String upload(File file) throws Exception {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("accid", account).addFormDataPart("token", token)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse(type == null ? "application/octet-stream" : type)))
                .build();
        return ((JSONObject) execute(new Request.Builder().url(baseUrl + "im/upload").post(body).build())).getString("url");
    }

    // ---- AuthService

    @Override
    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        return new Task<>(() -> {
            call(true, "im/login", "accid", info.getAccount(), "token", info.getToken());
            start(info);
            return info;
        });
    }

    private synchronized void start(LoginInfo info) {
        if (!info.getAccount().equals(account)) {
            stop();
        }
        account = info.getAccount();
        token = info.getToken();
        if (puller == null) {
            puller = Executors.newSingleThreadScheduledExecutor();
            puller.scheduleWithFixedDelay(new Puller(account), 0, PULL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void logout() {
        stop();
    }

    /**
     * Dropping every kept message and contact means history and the recent list come back only
     * from the server after the next login, whereas the SDK keeps them in its local database.
     */
    private void stop() {
        if (puller != null) {
            puller.shutdownNow();
            puller = null;
        }
        account = null;
        token = null;
        AVChatManager.getInstance().reset();
        messages.clear();
        synchronized (contacts) {
            contacts.clear();
        }
    }

    // ---- MsgService

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        // The resend flag is ignored: each call sends the message afresh under its existing uuid,
        // while the SDK uses the flag to mark a resend of a failed message.
        Message m = (Message) message;
        m.fromAccount = account;
        m.status = MsgStatusEnum.sending;
        messages.put(m.uuid, m);
        MAIN.post(() -> contactsChanged(Collections.singletonList(update(m, false))));
        return new Task<>(() -> {
            AttachStatusEnum attachStatus = m.attachStatus;
            try {
                if (m.attachment instanceof FileAttachment) {
                    FileAttachment file = (FileAttachment) m.attachment;
                    if (file.getUrl() == null) {
                        attachStatus = AttachStatusEnum.fail;
                        if (file.getPath() == null) {
                            throw new FileNotFoundException("no file for message " + m.uuid);
                        }
                        file.setUrl(upload(new File(file.getPath())));
                    }
                    attachStatus = AttachStatusEnum.transferred;
                }
                JSONObject stored = (JSONObject) im(true, "im/send", "to", m.sessionId, "type", m.msgType.name(),
                        "content", m.content, "attach", m.attachment == null ? "" : m.attachment.toJson(true), "uuid", m.uuid);
                long time = stored.getLong("time");
                AttachStatusEnum sent = attachStatus;
                MAIN.post(() -> {
                    m.time = time;
                    statusChanged(m, MsgStatusEnum.success, sent);
                });
                return null;
            } catch (Exception e) {
                AttachStatusEnum failed = attachStatus;
                MAIN.post(() -> statusChanged(m, MsgStatusEnum.fail, failed));
                throw e;
            }
        });
    }

    /**
     * direction is ignored: the page is always up to limit messages before the anchor's time,
     * fetched from im/history, while the SDK's QUERY_NEW asks for messages after the anchor.
     */
    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit,
                                                                boolean asc) {
        return new Task<>(() -> {
            JSONArray page = (JSONArray) im(false, "im/history", "peer", anchor.getSessionId(),
                    "before", String.valueOf(anchor.getTime()), "limit", String.valueOf(limit));
            List<IMMessage> list = new ArrayList<>();
            for (int i = 0; i < page.length(); i++) {
                list.add(keep(Message.fromJson(page.getJSONObject(i), account)));
            }
            if (!asc) {
                Collections.reverse(list);
            }
            return list;
        });
    }

    /** The kept copy of a message, so that status changes reach every holder of it. */
    private Message keep(Message message) {
        Message kept = messages.putIfAbsent(message.uuid, message);
        return kept != null ? kept : message;
    }

    @Override
    public AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb) {
        Message m = (Message) message;
        FileAttachment file = (FileAttachment) m.attachment;
        return new Task<>(() -> {
            try {
                File target = new File(thumb ? file.getThumbPathForSave() : file.getPathForSave());
                File part = new File(target.getPath() + ".part");
                target.getParentFile().mkdirs();
                try (Response response = http.newCall(new Request.Builder().url(file.getUrl()).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + file.getUrl());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                        sink.writeAll(response.body().source());
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
            } catch (Exception e) {
                MAIN.post(() -> statusChanged(m, m.status, AttachStatusEnum.fail));
                throw e;
            }
            MAIN.post(() -> statusChanged(m, m.status, AttachStatusEnum.transferred));
            return null;
        });
    }

    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        Contact contact;
        synchronized (contacts) {
            contact = contacts.get(account);
            if (contact == null || contact.unreadCount == 0) {
                return;
            }
            contact.unreadCount = 0;
        }
        MAIN.post(() -> contactsChanged(Collections.singletonList(contact)));
    }

    @Override
    public List<RecentContact> queryRecentContactsBlock() {
        List<RecentContact> list;
        synchronized (contacts) {
            list = new ArrayList<>(contacts.values());
        }
        Collections.sort(list, (a, b) -> Long.compare(b.getTime(), a.getTime()));
        return list;
    }

    /**
     * sessionType, tag and saveToDB are ignored: the contact is kept only in memory with no tag,
     * and an existing contact for the account comes back unchanged, time included, whereas the SDK
     * sets the tag and writes to its database when saveToDB is true.
     */
    @Override
    public RecentContact createEmptyRecentContact(String account, SessionTypeEnum sessionType, long tag, long time,
                                                  boolean saveToDB) {
        if (account == null) {
            return null;
        }
        synchronized (contacts) {
            Contact contact = contacts.get(account);
            if (contact == null) {
                contacts.put(account, contact = new Contact(account, time));
            }
            return contact;
        }
    }

    @Override
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> list = new ArrayList<>();
        for (String uuid : uuids) {
            Message message = messages.get(uuid);
            if (message != null) {
                list.add(message);
            }
        }
        return list;
    }

    @Override
    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        chattingAccount = sessionType == SessionTypeEnum.None ? null : account;
        if (chattingAccount != null) {
            clearUnreadCount(account, sessionType);
        }
    }

    /** Takes message as the latest of its conversation; a received one counts unread unless it is being chatted. */
    private Contact update(Message message, boolean received) {
        synchronized (contacts) {
            Contact contact = contacts.get(message.sessionId);
            if (contact == null) {
                contacts.put(message.sessionId, contact = new Contact(message.sessionId, message.time));
            }
            contact.update(message);
            if (received && !message.sessionId.equals(chattingAccount)) {
                contact.unreadCount++;
            }
            return contact;
        }
    }

    private void statusChanged(Message message, MsgStatusEnum status, AttachStatusEnum attachStatus) {
        message.status = status;
        message.attachStatus = attachStatus;
        synchronized (contacts) {
            Contact contact = contacts.get(message.sessionId);
            if (contact != null && message.uuid.equals(contact.getRecentMessageId())) {
                contact.update(message);
            }
        }
        tell(statusObservers, message);
    }

    private void contactsChanged(List<RecentContact> changed) {
        tell(contactObservers, changed);
    }

    /** A call record (AVChat), written by the calling side: sent to the peer and heard here as received. */
    public void record(String peer, MsgAttachment attachment) {
        Message message = Message.outgoing(peer, SessionTypeEnum.P2P, MsgTypeEnum.avchat, "", attachment);
        sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                tell(receiveObservers, Collections.singletonList(message));
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    // ---- MsgServiceObserve

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(receiveObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        observe(statusObservers, observer, register);
    }

    @Override
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        observe(contactObservers, observer, register);
    }

    public static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (!register) {
            observers.remove(observer);
        } else if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static <T> void tell(List<Observer<T>> observers, T event) {
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }

    // ---- UserService

    @Override
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        // Each account costs one im/user request in turn, and one failure fails the whole list;
        // results are cached only in users, so getUserInfo gives null for anyone not fetched in
        // this run, where the SDK reads users saved in its local database.
        return new Task<>(() -> {
            List<NimUserInfo> list = new ArrayList<>();
            for (String account : accounts) {
                NimUserInfo user = new User((JSONObject) call(false, "im/user", "accid", account));
                users.put(account, user);
                list.add(user);
            }
            return list;
        });
    }

    @Override
    public NimUserInfo getUserInfo(String account) {
        return users.get(account);
    }

    // ---- receiving: im/pull every PULL_INTERVAL_MS while logged in

    private final class Puller implements Runnable {
        private final String account;
        /** Server time of the newest message or call seen. */
        private long since;
        private boolean seeded;

        Puller(String account) {
            this.account = account;
        }

        @Override
        public void run() {
            try {
                JSONObject data = (JSONObject) im(false, "im/pull", "since", String.valueOf(since));
                JSONArray messageArray = data.getJSONArray("messages");
                JSONArray callArray = data.getJSONArray("calls");
                List<Message> received = new ArrayList<>();
                for (int i = 0; i < messageArray.length(); i++) {
                    Message message = Message.fromJson(messageArray.getJSONObject(i), account);
                    since = Math.max(since, message.time);
                    received.add(message);
                }
                List<JSONObject> calls = new ArrayList<>();
                for (int i = 0; i < callArray.length(); i++) {
                    JSONObject call = callArray.getJSONObject(i);
                    since = Math.max(since, call.getLong("time"));
                    calls.add(call);
                }
                boolean first = !seeded;
                seeded = true;
                MAIN.post(() -> deliver(account, received, first ? Collections.emptyList() : calls, first));
                AVChatManager.getInstance().poll();
            } catch (Exception e) {
                Log.w("NimCore", "pull: " + e);
            }
        }
    }

    /**
     * On the main thread. The first pull after login only fills the recent list (no unread count,
     * no receive event, no call): what was sent before the app ran.
     */
    private void deliver(String account, List<Message> received, List<JSONObject> calls, boolean first) {
        if (!account.equals(this.account)) {
            return;
        }
        List<IMMessage> messages = new ArrayList<>();
        Map<String, RecentContact> changed = new LinkedHashMap<>();
        for (Message message : received) {
            Message kept = keep(message);
            messages.add(kept);
            changed.put(kept.sessionId, update(kept, !first));
            if (!first && kept.msgType == MsgTypeEnum.audio) {
                downloadAttachment(kept, false);
            }
        }
        if (!first && !messages.isEmpty()) {
            tell(receiveObservers, messages);
        }
        if (!changed.isEmpty()) {
            contactsChanged(new ArrayList<>(changed.values()));
        }
        for (JSONObject call : calls) {
            AVChatManager.getInstance().incoming(call);
        }
    }
}
