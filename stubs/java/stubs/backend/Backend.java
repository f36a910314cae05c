// Stand-in for the app's backend (part of it): the state, kept in memory, and the answer of every path of the app's
// Retrofit interfaces, of the uploads and of the IM (contracts.md). BackendServer carries it over HTTP.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Backend {
    static final Logger LOG = Logger.getLogger("backend");
    static final int INVALID = 401, REFUSED = 1001, GONE = 1003, IM_AUTH = 1101, IM_UNKNOWN = 1102;
    static final long MIN = 60_000L, DAY = 86_400_000L;
    static final int[] LEVELS = {0, 100, 500, 1000, 3000, 6000, 10000, 20000, 50000, 100000};
    static final String[] WORKS = {"学生", "IT/互联网", "金融", "教育", "医疗", "自由职业", "其他"};
    static final String[] TAGS = {"温柔", "可爱", "御姐", "幽默", "文艺", "运动", "吃货", "旅行"};
    static final String[] REASONS = {"色情低俗", "政治敏感", "广告骚扰", "欺诈骗钱", "其他"};
    static final String[] PRIVILEGES = {"专属铭牌", "热情招呼", "炫彩昵称", "特别关注", "会员礼包", "靓号"};

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    static final class Part {
        final String filename, type;
        final byte[] bytes;

        Part(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: its path under the base URL, query and form fields, multipart files, the token header. */
    static final class Req {
        String path, header, remote;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        /** A field; absent, empty and "null" (what the app sends for "unchanged") all read as null. */
        String get(String key) {
            String v = p.get(key);
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        String need(String key) {
            String v = get(key);
            if (v == null) throw no("缺少参数 " + key);
            return v;
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(get(key));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    static final class User {
        int id, sex, workId, isSetInfo = 1, isAnchor, isDisturb, isReal, videoCoin, guildId, inviter;
        String phone, password, wechat, nickname, avatar, cover, birthday, star, signature, height, province, city,
                area, relationship = "0", realName, idNum, yxToken, vipId = "0", certify;
        long balance, created = now(), vipEnd, lastIm, guildJoined;
        boolean vipGiftTaken;
        double commission, withdrawn, recharged;
        Double lat, lng;
        List<Integer> tags = new ArrayList<>();
        Set<Integer> follows = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), liked = new LinkedHashSet<>();
        LinkedHashMap<Integer, Long> viewers = new LinkedHashMap<>();
        Map<Integer, Integer> backpack = new LinkedHashMap<>();
        Map<Integer, String> quick = new LinkedHashMap<>();
        Map<String, Object> wallet, apply;

        String accid() {
            return "im" + id;
        }
    }

    static final class Post {
        int id, userId, type, shares, views;
        String content, cover;
        List<String> images;
        Set<Integer> favors = new HashSet<>();
        long time = now();
        boolean deleted;
    }

    static final class Cmt {
        int id, articleId, pid, userId;
        String content;
        Set<Integer> favors = new HashSet<>();
        long time = now();
        boolean deleted;
    }

    /** A coin movement: a gift (giftId > 0) or a video call (minutes > 0). */
    static final class Tx {
        int from, to, giftId, num, minutes;
        long coin, time = now();
    }

    static final class Note {
        int id, userId, type, articleId;
        String title, content;
        long time = now();
        boolean read;
    }

    static final class ImMsg {
        String uuid, from, to, type, content, attach;
        long time;
    }

    static final class ImCall {
        long id, time;
        String from, to, state = "ringing";
        int type;
        transient long answered, ended;
    }

    /** A call of the video/* paths, by its channel. */
    static final class Chan {
        int caller, callee;
        long created = now(), accepted, ended;
    }

    final String base;
    final SecureRandom rnd = new SecureRandom();
    final byte[] secret = new byte[20];
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Object[]> codes = new HashMap<>(), tickets = new HashMap<>(), upTokens = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Cmt> cmts = new LinkedHashMap<>();
    final Map<Integer, Object[]> gifts = new LinkedHashMap<>(), recharges = new LinkedHashMap<>(),
            vips = new LinkedHashMap<>(), guilds = new LinkedHashMap<>();
    final List<Tx> ledger = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>(), withdrawals = new ArrayList<>(), banners = new ArrayList<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final Map<String, Chan> chans = new HashMap<>();
    final Map<String, double[]> guestPos = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();
    final List<ImMsg> imMsgs = new ArrayList<>();
    final Map<Long, ImCall> imCalls = new LinkedHashMap<>();
    int seq = 1, userSeq = 1, versionCode = 1, enforce; // the release on offer starts as the manifest's
    String versionName = "1.0.0";
    long imClock;
    int serviceId;
    double[] origin;

    Backend(String base) {
        this.base = base;
        rnd.nextBytes(secret);
        seed();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static Refusal no(String msg) {
        return new Refusal(REFUSED, msg);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(t));
    }

    static String time(long t) {
        return fmt(t, "yyyy-MM-dd HH:mm:ss");
    }

    static String ago(long t) {
        long d = now() - t;
        return d < MIN ? "刚刚" : d < 60 * MIN ? d / MIN + "分钟前" : d < DAY ? d / (60 * MIN) + "小时前" : fmt(t, "MM-dd");
    }

    static String yuan(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("backend:" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> List<T> page(List<T> all, Req r) {
        int size = Math.max(1, r.num("page_size", 10)), from = (Math.max(1, r.num("page", 1)) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- the paths

    synchronized Object handle(Req r) {
        User me = users.get(sessions.get(r.header != null ? r.header : r.p.get("token")));
        origin = me != null && me.lat != null ? new double[]{me.lat, me.lng} : me == null ? guestPos.get(r.remote) : null;
        switch (r.path) {
            case "upload": return upload(r);
            case "common/sendSms": return sendSms(r.need("phone"), r.num("send_type", 1));
            case "login/doLogin": return login(r);
            case "user/logout":
                if (me != null) {
                    sessions.values().removeIf(id -> id == me.id);
                    me.lastIm = 0;
                }
                return m();
            case "user/retrievePassword1": {
                String phone = phone(r.need("phone"));
                if (byPhone(phone) == null) throw no("该手机号未注册");
                return sendSms(phone, 2);
            }
            case "user/retrievePassword2": {
                String phone = phone(r.need("phone"));
                checkCode(phone, r.get("code"));
                return m("phone", phone, "ticket", ticket("reset", 0, phone));
            }
            case "user/retrievePassword3": {
                User u = byPhone(phone(r.need("phone")));
                String password = password(r.get("password"));
                Object[] t = useTicket(r.need("ticket"), "reset");
                if (u == null || !u.phone.equals(t[2])) throw no("凭证无效，请重新验证");
                u.password = hash(password);
                return m("phone", u.phone);
            }
            case "user/oauthBindMobile": return bindMobile(r);
            case "user/setPasswordByTicket": {
                String password = password(r.get("password"));
                Object[] t = useTicket(r.need("ticket"), "bind");
                users.get((Integer) t[1]).password = hash(password);
                return m();
            }
            case "home/recommend": return posts(me, r, p -> true);
            case "home/attentionDynamic":
                return me == null ? new ArrayList<>() : posts(me, r, p -> me.follows.contains(p.userId));
            case "article/userArticleList": {
                int id = r.num("anchor_id", 0);
                return posts(me, r, p -> id == 0 || p.userId == id);
            }
            case "article/detail": {
                Post p = post(r.get("article_id"));
                p.views++;
                return post(p, me);
            }
            case "article/commentList": return comments(post(r.get("article_id")), me);
            case "home/sameCity": return sameCity(me, r);
            case "home/setPosition": {
                double[] at = position(r);
                if (at == null) throw no("缺少位置");
                if (me != null) place(me, at);
                else guestPos.put(r.remote, at);
                return m();
            }
            case "home/attention": {
                List<Object> followed = new ArrayList<>(), others = new ArrayList<>();
                for (User u : anchors(me)) (me != null && me.follows.contains(u.id) ? followed : others).add(card(u, me));
                if (me != null) for (int id : me.follows) if (users.get(id).isAnchor == 0) followed.add(card(users.get(id), me));
                return m("attention", followed, "recommend", others);
            }
            case "home/dots": {
                List<User> all = anchors(me);
                Collections.shuffle(all, rnd);
                return cards(all.subList(0, Math.min(10, all.size())), me);
            }
            case "home/picks": {
                List<User> all = anchors(me);
                if (me != null && all.stream().anyMatch(u -> !me.liked.contains(u.id))) all.removeIf(u -> me.liked.contains(u.id));
                Collections.shuffle(all, rnd);
                return cards(all.subList(0, Math.min(6, all.size())), me);
            }
            case "home/videoFailRecommend": {
                List<User> all = anchors(me);
                all.sort(Comparator.comparing(u -> !available(u)));
                return cards(all.subList(0, Math.min(6, all.size())), me);
            }
            case "friend/recommend": {
                List<User> all = named(anchors(me), r.get("nickname"));
                all.sort(Comparator.comparingInt(u -> u.videoCoin));
                return cards(page(all, r), me);
            }
            case "anchor/search": return cards(page(named(anchors(me), r.get("nickname")), r), me);
            case "friend/assistant": return assistant(me, r);
            case "leaderboard/getList": return leaderboard(r.num("type", 1), r.num("date", 1));
            case "common/getAdvert": return banners;
            case "common/getVersion":
                return m("version_code", versionCode, "new_version", versionName, "package_size", "0",
                        "content", versionCode == 1 ? "当前为最新版本" : "新版本 " + versionName, "download_url", base + "files/about.html", "enforce", enforce);
            case "common/getProtocol": return protocol(r.num("type", 1));
            case "common/getCustomerService": {
                User s = users.get(serviceId);
                return Arrays.asList(m("type", "1", "name", s.nickname, "account", s.accid()), m("type", "2", "name", "客服手机", "account", s.phone));
            }
            case "user/dataCard": {
                User u = user(r.get("user_id"));
                if (me != null && me.id != u.id) {
                    u.viewers.remove(me.id);
                    u.viewers.put(me.id, now());
                }
                return card(u, me);
            }
            case "complaint/typeList": return tags(REASONS);
            case "anchor/tagList": return tags(TAGS);
            case "user/getWorkList": return tags(WORKS);
            case "gift/list": {
                List<Object> list = new ArrayList<>();
                for (int id : gifts.keySet()) list.add(gift(id, 0));
                return m("balance", String.valueOf(me == null ? 0 : me.balance), "list", page(list, r));
            }
            case "vip/getList": return vipList(me);
            default:
                if (r.path.startsWith("im/")) return im(r);
        }
        if (me == null) throw new Refusal(INVALID, "登录已失效，请重新登录");
        return mine(r, me);
    }

    /** The paths that need a logged-in user. */
    private Object mine(Req r, User me) {
        switch (r.path) {
            case "common/getUploadToken": return uploadToken(r.need("module"));
            case "user/getUserInfo": return self(me);
            case "user/editUserInfo": return edit(me, r);
            case "user/setPassword": {
                String password = password(r.get("password"));
                checkCode(me.phone, r.get("code"));
                me.password = hash(password);
                return m();
            }
            case "user/resetPhone2":
                if (!phone(r.need("phone")).equals(me.phone)) throw no("请输入当前绑定的手机号");
                checkCode(me.phone, r.get("code"));
                return m("phone", me.phone, "ticket", ticket("phone", me.id, me.phone));
            case "user/resetPhone3": {
                String phone = phone(r.need("phone"));
                if (byPhone(phone) != null) throw no("该手机号已被注册");
                if ((Integer) useTicket(r.need("ticket"), "phone")[1] != me.id) throw no("凭证无效，请重新验证");
                checkCode(phone, r.get("code"));
                me.phone = phone;
                return m();
            }
            case "user/bindWechat": {
                // Here the code is kept as the account key, unlike a real WeChat authorisation
                // code, which can be used only once and expires soon. Sending the same code again
                // finds the same WeChat identity.
                String openid = "wx:" + r.need("code");
                User other = users.values().stream().filter(u -> openid.equals(u.wechat)).findFirst().orElse(null);
                if (other != null && other != me && other.phone != null) throw no("该微信已绑定其他账号");
                if (other != null) other.wechat = null;
                me.wechat = openid;
                return m();
            }
            case "user/untieWechat":
                me.wechat = null;
                return m();
            case "follow/add": {
                User u = other(me, r.get("user_id"));
                if (me.follows.add(u.id)) note(u.id, 1, 0, "新的关注", me.nickname + " 关注了你");
                return m();
            }
            case "follow/release":
                me.follows.remove(user(r.get("user_id")).id);
                return m();
            case "follow/myFollow": return cards(page(newest(me.follows), r), me);
            case "follow/followMe":
                return cards(page(users.values().stream().filter(u -> u.follows.contains(me.id)).collect(Collectors.toList()), r), me);
            case "user/scanLog": return cards(page(newest(me.viewers.keySet()), r), me);
            case "user/like":
                me.liked.add(other(me, r.get("anchor_id")).id);
                return m();
            case "black/pullBlack":
                me.blocked.add(other(me, r.get("user_id")).id);
                me.follows.remove(user(r.get("user_id")).id);
                return m();
            case "black/cancel":
                me.blocked.remove(user(r.get("user_id")).id);
                return m();
            case "black/list": {
                List<User> list = newest(me.blocked);
                List<Object> rows = new ArrayList<>();
                for (User u : page(list, r)) {
                    Map<String, Object> c = card(u, me);
                    c.put("is_idle", busy(u) ? "1" : "0");
                    rows.add(c);
                }
                return m("data", rows, "total", String.valueOf(list.size()));
            }
            case "complaint/reportComplaint": {
                User u = other(me, r.get("user_id"));
                int reason = r.num("complaint_id", 0);
                if ((reason < 1 || reason > REASONS.length || REASONS[reason - 1].equals("其他")) && r.get("content") == null)
                    throw no("请填写举报内容");
                reports.add(m("user_id", me.id, "target", u.id, "complaint_id", reason, "content", r.get("content"), "time", now()));
                note(me.id, 1, 0, "举报已受理", "你对 " + u.nickname + " 的举报已提交，我们会尽快处理");
                return m();
            }
            case "user/share": {
                if ("2".equals(r.get("share_type")))
                    return m("title", "来和我一起聊天吧", "description", me.nickname + " 邀请你加入", "url", base + "files/about.html?share_id=" + me.id, "type", 1);
                Post p = post(r.get("share_id"));
                p.shares++;
                return m("title", users.get(p.userId).nickname + "的动态", "description", p.content,
                        "image", p.type == 1 && !p.images.isEmpty() ? p.images.get(0) : p.cover, "url", base + "files/about.html?article_id=" + p.id, "type", 1);
            }
            case "article/favor":
            case "article/favorCancel": {
                boolean add = r.path.equals("article/favor");
                String cid = r.get("comment_id");
                if (cid != null) {
                    Cmt c = cmts.get(r.num("comment_id", 0));
                    if (c == null || c.deleted) throw no("评论不存在");
                    if (add ? c.favors.add(me.id) : c.favors.remove(me.id))
                        if (add && c.userId != me.id) note(c.userId, 2, c.articleId, "收到点赞", me.nickname + " 赞了你的评论");
                } else {
                    Post p = post(r.get("article_id"));
                    if (add ? p.favors.add(me.id) : p.favors.remove(me.id))
                        if (add && p.userId != me.id) note(p.userId, 2, p.id, "收到点赞", me.nickname + " 赞了你的动态");
                }
                return m();
            }
            case "article/del": {
                if (r.get("comment_id") != null) {
                    Cmt c = cmts.get(r.num("comment_id", 0));
                    if (c == null || c.deleted) throw no("评论不存在");
                    if (c.userId != me.id) throw no("只能删除自己的评论");
                    c.deleted = true;
                    return m();
                }
                Post p = post(r.get("article_id"));
                if (p.userId != me.id) throw no("只能删除自己的动态");
                p.deleted = true;
                return m();
            }
            case "article/comment": return comment(me, r);
            case "article/release": {
                Post p = new Post();
                p.type = r.num("type", 1);
                p.content = r.get("content");
                String images = r.get("images");
                if (p.type != 1 && p.type != 2 || images == null && p.content == null) throw no("请填写内容或上传图片");
                p.images = images == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(images.split(",")));
                p.cover = r.get("cover");
                if (p.type == 2 && p.images.isEmpty()) throw no("请上传视频");
                p.userId = me.id;
                p.id = seq++;
                posts.put(p.id, p);
                return m("article_id", p.id);
            }
            case "gift/backpack": {
                List<Object> list = new ArrayList<>();
                me.backpack.forEach((id, n) -> list.add(gift(id, n)));
                return list;
            }
            case "gift/sendGift": return sendGift(me, r);
            case "gift/record": return giftRecord(me, r);
            case "video/isCanInitiate": return canCall(me, other(me, r.get("user_id")));
            case "video/isCanAnswer": return canCall(other(me, r.get("user_id")), me);
            case "video/initiate": {
                Chan c = new Chan();
                c.caller = me.id;
                c.callee = other(me, r.get("user_id")).id;
                chans.put(r.need("channel_id"), c);
                return m("channel_id", r.get("channel_id"));
            }
            case "video/isAccept": {
                Chan c = chan(me, r);
                if (r.num("accept", 0) == 1) c.accepted = now();
                else c.ended = now();
                return m();
            }
            case "video/videoEnd": return videoEnd(me, chan(me, r));
            case "quickMsg/list": {
                List<Object> list = new ArrayList<>();
                me.quick.forEach((id, msg) -> list.add(m("id", id, "msg", msg, "name", msg)));
                return page(list, r);
            }
            case "quickMsg/create":
                me.quick.put(seq++, quickText(r));
                return m();
            case "quickMsg/edit":
            case "quickMsg/del": {
                int id = r.num("id", 0);
                if (!me.quick.containsKey(id)) throw no("快捷消息不存在");
                if (r.path.endsWith("del")) me.quick.remove(id);
                else me.quick.put(id, quickText(r));
                return m();
            }
            case "user/levelInfo": {
                long sum = sum(me);
                int level = level(me);
                boolean top = level + 1 >= LEVELS.length;
                long next = top ? LEVELS[level] : LEVELS[level + 1];
                List<Object> privileges = new ArrayList<>();
                String[] names = {"等级勋章", "进场特效", "专属座驾"};
                for (int i = 0; i < names.length; i++)
                    privileges.add(m("id", String.valueOf(i + 1), "name", names[i], "icon", "/level/" + (i + 1) + ".png", "level", String.valueOf(i * 4 + 1)));
                return m("user", m("id", me.id, "nickname", me.nickname, "avatar", me.avatar, "level", level, "sum_coin", String.valueOf(sum),
                        "is_anchor", me.isAnchor, "is_next_level", top ? "0" : "1", "upgrade_level", String.valueOf(top ? level : level + 1),
                        "upgrade_coin", String.valueOf(next), "lack_coin", String.valueOf(Math.max(0, next - sum))), "privilege", privileges);
            }
            case "msg/getMyMsg": {
                int type = r.num("type", 1);
                List<Object> list = new ArrayList<>();
                for (int i = notes.size() - 1; i >= 0; i--) {
                    Note n = notes.get(i);
                    if (n.userId == me.id && n.type == type)
                        list.add(m("id", String.valueOf(n.id), "type", String.valueOf(n.type), "title", n.title, "content", n.content,
                                "create_time", time(n.time), "date", fmt(n.time, "yyyy-MM-dd"), "hour", fmt(n.time, "HH:mm"),
                                "is_read", n.read ? "1" : "0", "params", n.articleId == 0 ? null : m("id", String.valueOf(n.articleId), "type", "1")));
                }
                return page(list, r);
            }
            case "msg/read": {
                int id = r.num("msg_id", 0);
                Note n = notes.stream().filter(x -> x.id == id && x.userId == me.id).findFirst().orElseThrow(() -> no("消息不存在"));
                n.read = true;
                return m();
            }
            case "user/myWallet": {
                Object[] g = guilds.get(me.guildId);
                return m("balance_coin", String.valueOf(me.balance), "period_gold", String.valueOf(periodGold(me)),
                        "guild", g == null ? null : m("id", String.valueOf(me.guildId), "name", g[1], "create_time", time(me.guildJoined)));
            }
            case "order/rechargeConfig": {
                List<Object> list = new ArrayList<>();
                recharges.forEach((id, p) -> list.add(m("id", String.valueOf(id), "type", 1, "money", p[0], "coin", String.valueOf(p[1]), "sort", String.valueOf(id), "status", "1")));
                return m("config", list, "balance_coin", String.valueOf(me.balance));
            }
            case "order/create": return orderCreate(me, r);
            case "order/pay": return orderPay(me, r);
            case "vip/userVipInfo": return vipList(me);
            case "vip/receiveGift": {
                if (!"3".equals(vip(me))) throw no("年度会员才能领取礼包");
                if (me.vipGiftTaken) throw no("礼包已领取");
                me.vipGiftTaken = true;
                me.backpack.merge(gifts.keySet().iterator().next(), 1, Integer::sum);
                return m();
            }
            case "invite/myInvite": {
                List<Object> list = new ArrayList<>();
                for (User u : users.values())
                    if (u.inviter == me.id)
                        list.add(0, m("id", String.valueOf(u.id), "user_id", String.valueOf(u.id), "nickname", u.nickname, "num", num(u),
                                "recharge_money", yuan(u.recharged), "commission", yuan(u.recharged * 0.1), "create_time", time(u.created)));
                return page(list, r);
            }
            case "invite/getWithdrawInfo":
                return m("withdraw_handling_fee", "0.1", "withdraw_min_amount", "10", "balance_money", Math.round((me.commission - me.withdrawn) * 100) / 100.0,
                        "handing_fee", 0.1, "money", 0, "wallet", me.wallet == null ? null : m("id", me.wallet.get("id")));
            case "invite/bindAccount":
                me.wallet = m("id", String.valueOf(seq++), "real_name", r.need("real_name"), "account", r.need("account"));
                return m();
            case "invite/withdraw": {
                if (me.wallet == null || !me.wallet.get("id").equals(r.get("id"))) throw no("请先绑定支付宝账户");
                double amount;
                try {
                    amount = Double.parseDouble(r.need("amount"));
                } catch (NumberFormatException e) {
                    throw no("提现金额格式不正确");
                }
                if (amount < 10) throw no("提现金额不能少于10元");
                if (amount > me.commission - me.withdrawn + 1e-9) throw no("不能大于可提现金额");
                me.withdrawn += amount;
                withdrawals.add(m("user_id", me.id, "account", me.wallet.get("account"), "amount", amount, "state", "pending", "time", now()));
                note(me.id, 1, 0, "提现申请已提交", "提现 " + yuan(amount) + " 元已提交，审核后打款至支付宝 " + me.wallet.get("account"));
                return m();
            }
            case "anchor/applyDetail": return applyDetail(me);
            case "anchor/apply": return anchorApply(me, r);
            case "guild/search": {
                String num = r.need("num");
                for (Map.Entry<Integer, Object[]> g : guilds.entrySet())
                    if (g.getValue()[0].equals(num)) return m("id", String.valueOf(g.getKey()), "name", g.getValue()[1]);
                throw no("公会不存在");
            }
            case "user/initiateFaceAttest": {
                String name = r.need("real_name"), idNum = r.need("id_num").toUpperCase(Locale.ROOT);
                if (!idNumberValid(idNum)) throw no("身份证号码不正确");
                me.realName = name;
                me.idNum = idNum;
                me.certify = hex(16);
                return m("certify_id", me.certify);
            }
            case "user/faceAttestQuery":
                // No face is compared. The query passes whenever it brings back the certify id
                // that initiateFaceAttest handed out, and clearing that id afterwards lets each
                // one pass only once.
                if (me.certify == null || !me.certify.equals(r.get("certify_id"))) throw no("认证未通过，请重新认证");
                me.isReal = 1;
                me.certify = null;
                return m("is_real", 1);
            default:
                throw new Refusal(404, "接口不存在: " + r.path);
        }
    }

    // ---- accounts

    static String phone(String phone) {
        if (!phone.matches("1\\d{10}")) throw no("手机号格式不正确");
        return phone;
    }

    static String password(String password) {
        if (password == null || password.length() < 6) throw no("密码至少6位");
        return password;
    }

    User byPhone(String phone) {
        return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    Object sendSms(String phone, int type) {
        phone(phone);
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(phone, new Object[]{code, now() + 5 * MIN});
        // Nothing is sent to the phone. The code goes only to this log, so it must be read from
        // the server log; it lasts five minutes, and checkCode removes it on its first correct
        // use.
        LOG.info("SMS code for " + phone + ": " + code);
        return m("phone", phone, "send_type", String.valueOf(type));
    }

    void checkCode(String phone, String code) {
        Object[] c = codes.get(phone);
        if (c == null || (Long) c[1] < now()) throw no("验证码已过期，请重新获取");
        if (!c[0].equals(code)) throw no("验证码错误");
        codes.remove(phone);
    }

    String ticket(String kind, int userId, String phone) {
        String t = hex(16);
        tickets.put(t, new Object[]{kind, userId, phone, now() + 30 * MIN});
        return t;
    }

    Object[] useTicket(String ticket, String kind) {
        Object[] t = tickets.get(ticket);
        if (t == null || !t[0].equals(kind) || (Long) t[3] < now()) throw no("凭证无效，请重新验证");
        tickets.remove(ticket);
        return t;
    }

    User create(String phone, int inviter) {
        User u = new User();
        u.id = userSeq++;
        u.phone = phone;
        u.nickname = "用户" + num(u);
        u.yxToken = hex(16);
        if (users.containsKey(inviter)) u.inviter = inviter;
        for (String q : new String[]{"你好呀，很高兴认识你", "在吗？想和你聊聊天", "可以视频聊聊吗"}) u.quick.put(seq++, q);
        users.put(u.id, u);
        note(u.id, 1, 0, "欢迎加入", "欢迎来到这里，完善资料可以让更多人认识你");
        return u;
    }

    Map<String, Object> loggedIn(User u) {
        String token = hex(24);
        sessions.put(token, u.id);
        Map<String, Object> m = self(u);
        m.put("token", token);
        m.put("last_login_time", time(now()));
        return m;
    }

    Object login(Req r) {
        int type = r.num("login_type", 0), inviter = r.num("inviter", 0);
        if (type == 1) {
            User u = byPhone(phone(r.need("phone")));
            if (u == null) throw no("该手机号未注册");
            if (u.password == null) throw no("尚未设置密码，请使用验证码登录");
            if (!u.password.equals(hash(r.need("password")))) throw no("密码错误");
            return loggedIn(u);
        }
        if (type == 2) {
            String phone = phone(r.need("phone"));
            checkCode(phone, r.get("code"));
            User u = byPhone(phone);
            return loggedIn(u != null ? u : create(phone, inviter));
        }
        if (type == 3) {
            // No WeChat server here: the authorisation code stands for the WeChat account it came from.
            String openid = "wx:" + r.need("code");
            User u = users.values().stream().filter(x -> openid.equals(x.wechat)).findFirst().orElse(null);
            if (u == null) {
                u = create(null, inviter);
                u.wechat = openid;
            }
            if (u.phone != null) return loggedIn(u);
            return m("id", String.valueOf(u.id), "ticket", ticket("bind", u.id, null));
        }
        if (type == 5) throw no("本机号码一键登录不可用，请使用验证码登录");
        throw no("不支持的登录方式");
    }

    Object bindMobile(Req r) {
        String phone = phone(r.need("phone"));
        checkCode(phone, r.get("code"));
        Object[] t = useTicket(r.need("ticket"), "bind");
        User u = users.get((Integer) t[1]);
        if (u == null || u.id != r.num("id", 0)) throw no("凭证无效，请重新登录");
        User owner = byPhone(phone);
        if (owner == null) {
            u.phone = phone;
            return loggedIn(u);
        }
        if (owner.wechat != null) throw no("该手机号已绑定其他微信");
        owner.wechat = u.wechat;
        u.wechat = null;
        return loggedIn(owner);
    }

    Object edit(User me, Req r) {
        if (r.get("nickname") != null) {
            me.nickname = r.get("nickname");
            me.isSetInfo = 0;
        }
        if (r.get("sex") != null) me.sex = r.num("sex", me.sex);
        if (r.get("avatar") != null) me.avatar = r.get("avatar");
        if (r.get("cover") != null) me.cover = r.get("cover");
        if (r.get("birthday") != null) me.birthday = r.get("birthday");
        if (r.get("star") != null) me.star = r.get("star");
        if (r.get("height") != null) me.height = r.get("height");
        if (r.get("signature") != null) me.signature = r.get("signature");
        if (r.get("province") != null) me.province = r.get("province");
        if (r.get("city") != null) me.city = r.get("city");
        if (r.get("area") != null) me.area = r.get("area");
        if (r.get("work_id") != null) me.workId = r.num("work_id", me.workId);
        if (r.get("relationship") != null) me.relationship = r.get("relationship");
        if (r.get("is_disturb") != null) me.isDisturb = r.num("is_disturb", 0) == 1 ? 1 : 0;
        if (r.get("tag_ids") != null) {
            List<Integer> ids = new ArrayList<>();
            for (String s : r.get("tag_ids").split(",")) {
                int id = Integer.parseInt(s.trim());
                if (id < 1 || id > TAGS.length) throw no("标签不存在");
                ids.add(id);
            }
            if (ids.size() > 6) throw no("最多选择6个标签");
            me.tags = ids;
        }
        return m();
    }

    // ---- what the app reads of a user

    int age(User u) {
        if (u.birthday == null || u.birthday.length() < 4) return 0;
        try {
            Calendar b = Calendar.getInstance(), n = Calendar.getInstance();
            b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(u.birthday));
            int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            return n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
        } catch (Exception e) {
            return 0;
        }
    }

    String vip(User u) {
        return u.vipEnd > now() ? u.vipId : "0";
    }

    /** Coins spent (users) or received (anchors), the measure of a level. */
    long sum(User u) {
        long s = 0;
        for (Tx t : ledger) if (u.isAnchor == 1 ? t.to == u.id : t.from == u.id) s += t.coin;
        return s;
    }

    int level(User u) {
        long s = sum(u);
        int level = 0;
        while (level + 1 < LEVELS.length && LEVELS[level + 1] <= s) level++;
        return level;
    }

    static String num(User u) {
        return String.valueOf(100000 + u.id);
    }

    long periodGold(User u) {
        String month = fmt(now(), "yyyyMM");
        return ledger.stream().filter(t -> t.to == u.id && fmt(t.time, "yyyyMM").equals(month)).mapToLong(t -> t.coin).sum();
    }

    boolean online(User u) {
        return now() - u.lastIm < 2 * MIN;
    }

    boolean busy(User u) {
        String a = u.accid();
        for (ImCall c : imCalls.values())
            if ((a.equals(c.from) || a.equals(c.to)) && ("accepted".equals(c.state) || "ringing".equals(c.state) && now() - c.time < MIN))
                return true;
        return chans.values().stream().anyMatch(c -> (c.caller == u.id || c.callee == u.id) && c.accepted > 0 && c.ended == 0);
    }

    boolean available(User u) {
        return online(u) && !busy(u) && u.isDisturb == 0;
    }

    Map<String, Object> card(User u, User me) {
        Map<String, Object> m = m("id", String.valueOf(u.id), "user_id", String.valueOf(u.id), "num", num(u), "nickname", u.nickname,
                "name", u.nickname, "avatar", u.avatar, "cover", u.cover != null ? u.cover : u.avatar, "sex", u.sex,
                "sex_str", u.sex == 1 ? "男" : u.sex == 2 ? "女" : "未知", "age", age(u), "province", u.province, "city", u.city,
                "area", u.area, "birthday", u.birthday, "star", u.star != null ? u.star : "未知",
                "work_str", u.workId > 0 && u.workId <= WORKS.length ? WORKS[u.workId - 1] : "未知", "relationship", u.relationship,
                "height", u.height, "signature", u.signature != null ? u.signature : "这个家伙懒得很~", "yx_accid", u.accid(),
                "level", level(u), "vip_id", vip(u), "is_anchor", u.isAnchor, "video_coin", String.valueOf(u.videoCoin),
                "is_idle", busy(u) ? "2" : "1",
                "fans", String.valueOf(users.values().stream().filter(x -> x.follows.contains(u.id)).count()),
                "attention", String.valueOf(u.follows.size()), "is_follow", me != null && me.follows.contains(u.id) ? "1" : "0",
                "is_black", me != null && me.blocked.contains(u.id) ? 1 : 0, "create_time", time(u.created));
        List<String> tagIds = new ArrayList<>(), tagNames = new ArrayList<>();
        for (int t : u.tags) {
            tagIds.add(String.valueOf(t));
            tagNames.add(TAGS[t - 1]);
        }
        m.put("tag_ids", tagIds);
        m.put("tag_str", tagNames);
        long calls = imCalls.values().stream().filter(c -> c.to.equals(u.accid())).count();
        long answered = imCalls.values().stream().filter(c -> c.to.equals(u.accid()) && c.answered > 0).count();
        m.put("back_rate", calls == 0 ? "暂无" : answered * 100 / calls + "%");
        if (origin != null && u.lat != null) {
            double km = km(origin, new double[]{u.lat, u.lng});
            m.put("distance", km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km));
        }
        return m;
    }

    /** The users of ids, the last added first. */
    List<User> newest(Collection<Integer> ids) {
        List<User> list = new ArrayList<>();
        for (int id : ids) list.add(0, users.get(id));
        return list;
    }

    List<Object> cards(Collection<User> list, User me) {
        List<Object> out = new ArrayList<>();
        for (User u : list) out.add(card(u, me));
        return out;
    }

    /** The full user, for the user himself. */
    Map<String, Object> self(User u) {
        Map<String, Object> m = card(u, u);
        m.putAll(m("phone", u.phone, "is_set_info", u.isSetInfo, "yx_token", u.yxToken, "balance_coin", String.valueOf(u.balance),
                "is_disturb", u.isDisturb, "is_wechat", u.wechat != null ? 1 : 0, "is_real", u.isReal, "real_name", u.realName,
                "scan_num", String.valueOf(u.viewers.size()), "service_yx_accid", users.get(serviceId).accid(),
                "update_time", time(now()), "vip_name", vipName(vip(u)), "level_name", "Lv" + level(u)));
        return m;
    }

    String vipName(String id) {
        Object[] v = vips.get(Integer.parseInt(id));
        return v == null ? null : (String) v[0];
    }

    User user(String id) {
        User u = null;
        try {
            u = users.get(Integer.parseInt(id));
        } catch (RuntimeException ignored) {
        }
        if (u == null) throw no("用户不存在");
        return u;
    }

    User other(User me, String id) {
        User u = user(id);
        if (u == me) throw no("不能对自己操作");
        return u;
    }

    List<User> anchors(User me) {
        return users.values().stream().filter(u -> u.isAnchor == 1 && u != me && (me == null || !me.blocked.contains(u.id)))
                .collect(Collectors.toList());
    }

    static List<User> named(List<User> list, String nickname) {
        if (nickname != null) list.removeIf(u -> u.nickname == null || !u.nickname.contains(nickname));
        return list;
    }

    static List<Object> tags(String[] names) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) list.add(m("id", i + 1, "name", names[i]));
        return list;
    }

    static double[] position(Req r) {
        try {
            return new double[]{Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    void place(User u, double[] at) {
        u.lat = at[0];
        u.lng = at[1];
        origin = at;
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    Object sameCity(User me, Req r) {
        double[] at = position(r);
        if (at != null) {
            if (me != null) place(me, at);
            else origin = at;
        }
        List<User> list = users.values().stream().filter(u -> u != me && u.lat != null && (me == null || !me.blocked.contains(u.id)))
                .collect(Collectors.toList());
        if (origin != null) list.sort(Comparator.comparingDouble(u -> km(origin, new double[]{u.lat, u.lng})));
        return cards(page(list, r), me);
    }

    Object assistant(User me, Req r) {
        if (me == null) return new ArrayList<>();
        List<User> list;
        int type = r.num("type", 1);
        if (type == 3) {
            list = newest(me.viewers.keySet());
        } else {
            list = users.values().stream().filter(u -> u.isAnchor == 0 && u != me && u.id != serviceId && !me.blocked.contains(u.id))
                    .collect(Collectors.toList());
            if (type == 2) list.sort(Comparator.comparingLong(u -> -sum(u)));
            else Collections.reverse(list);
        }
        return cards(page(list, r), me);
    }

    Object leaderboard(int type, int date) {
        long from = date == 1 ? now() - DAY : date == 2 ? now() - 7 * DAY : now() - 30 * DAY;
        Map<Integer, Long> score = new HashMap<>();
        for (Tx t : ledger)
            if (t.time >= from && (type == 2 ? t.minutes > 0 : t.giftId > 0)) score.merge(t.to, type == 2 ? t.minutes : t.coin, Long::sum);
        List<Object> rows = new ArrayList<>();
        score.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(20).forEach(e -> {
            User u = users.get(e.getKey());
            if (u != null)
                rows.add(m("id", String.valueOf(u.id), "num", num(u), "nickname", u.nickname, "avatar", u.avatar,
                        type == 2 ? "minute" : "coin", String.valueOf(e.getValue())));
        });
        return rows;
    }

    String protocol(int type) {
        String[] titles = {"用户协议", "隐私政策", "排行榜规则", "文明公约", "", "使用规范", "免责声明", "使用说明"};
        if (type < 1 || type > titles.length || titles[type - 1].isEmpty()) throw no("协议不存在");
        String title = titles[type - 1];
        if (type == 3) return "<h3>" + title + "</h3><p>人气榜按收到礼物的金币数排名，热度榜按视频通话分钟数排名，分日榜、周榜和月榜。</p>";
        return "<h3>" + title + "</h3><p>欢迎使用本应用。请在使用前仔细阅读本" + title + "。使用本应用即表示您同意遵守本" + title
                + "的全部内容：文明交流，不发布违法违规信息，保护个人隐私，尊重他人。</p>";
    }

    // ---- posts and comments

    Post post(String id) {
        Post p = null;
        try {
            p = posts.get(Integer.parseInt(id));
        } catch (RuntimeException ignored) {
        }
        if (p == null || p.deleted) throw new Refusal(GONE, "动态不存在或已删除");
        return p;
    }

    Object posts(User me, Req r, Predicate<Post> which) {
        List<Post> list = posts.values().stream().filter(p -> !p.deleted && which.test(p) && (me == null || !me.blocked.contains(p.userId)))
                .sorted((a, b) -> Long.compare(b.time, a.time)).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Post p : page(list, r)) out.add(post(p, me));
        return out;
    }

    Map<String, Object> post(Post p, User me) {
        User a = users.get(p.userId);
        long comments = cmts.values().stream().filter(c -> c.articleId == p.id && !c.deleted).count();
        return m("id", String.valueOf(p.id), "user_id", String.valueOf(a.id), "anchor_id", String.valueOf(a.id), "content", p.content,
                "type", String.valueOf(p.type), "images", p.images, "cover", p.cover, "comments", String.valueOf(comments),
                "favors", p.favors.size(), "shares", String.valueOf(p.shares), "view_count", String.valueOf(p.views),
                "nickname", a.nickname, "anchor_level", String.valueOf(level(a)), "level", String.valueOf(level(a)), "vip_id", vip(a),
                "yx_accid", a.accid(), "avatar", a.avatar, "city", a.city, "sex", a.sex, "age", age(a),
                "is_favor", me != null && p.favors.contains(me.id) ? 1 : 0, "is_follow", me != null && me.follows.contains(a.id) ? "1" : "0",
                "tran_time", ago(p.time), "status", 1);
    }

    Object comments(Post p, User me) {
        List<Object> out = new ArrayList<>();
        for (Cmt c : cmts.values()) {
            if (c.articleId != p.id || c.pid != 0 || c.deleted) continue;
            List<Object> child = new ArrayList<>();
            for (Cmt x : cmts.values()) if (x.pid == c.id && !x.deleted) child.add(comment(x, me));
            Map<String, Object> row = comment(c, me);
            row.put("reply_num", String.valueOf(child.size()));
            row.put("child_more", "0");
            row.put("child", child);
            out.add(0, row);
        }
        return out;
    }

    Map<String, Object> comment(Cmt c, User me) {
        User u = users.get(c.userId);
        return m("id", String.valueOf(c.id), "user_id", String.valueOf(u.id), "pid", String.valueOf(c.pid), "article_id", String.valueOf(c.articleId),
                "content", c.content, "favors", String.valueOf(c.favors.size()), "create_time", time(c.time), "nickname", u.nickname,
                "is_anchor", u.isAnchor, "yx_accid", u.accid(), "level", String.valueOf(level(u)), "avatar", u.avatar, "star", u.star,
                "vip", vipName(vip(u)), "tran_time", ago(c.time), "is_favor", me != null && c.favors.contains(me.id) ? 1 : 0);
    }

    Object comment(User me, Req r) {
        String text = r.get("content");
        if (text == null) throw no("评论内容不能为空");
        Cmt c = new Cmt();
        if (r.get("comment_id") != null) {
            Cmt parent = cmts.get(r.num("comment_id", 0));
            if (parent == null || parent.deleted) throw no("评论不存在");
            c.pid = parent.pid != 0 ? parent.pid : parent.id;
            c.articleId = parent.articleId;
            if (parent.userId != me.id) note(parent.userId, 2, c.articleId, "收到回复", me.nickname + " 回复了你：" + text);
        } else {
            c.articleId = post(r.get("article_id")).id;
        }
        Post p = post(String.valueOf(c.articleId));
        if (p.userId != me.id) note(p.userId, 2, p.id, "收到评论", me.nickname + " 评论了你的动态：" + text);
        c.userId = me.id;
        c.content = text;
        c.id = seq++;
        cmts.put(c.id, c);
        return m("comment_id", c.id);
    }

    void note(int userId, int type, int articleId, String title, String content) {
        Note n = new Note();
        n.id = seq++;
        n.userId = userId;
        n.type = type;
        n.articleId = articleId;
        n.title = title;
        n.content = content;
        notes.add(n);
    }

    String quickText(Req r) {
        String msg = r.need("msg");
        if (msg.length() > 15) throw no("快捷消息不能超过15个字");
        return msg;
    }

    // ---- gifts, calls, coins

    Map<String, Object> gift(int id, int num) {
        Object[] g = gifts.get(id);
        return m("id", String.valueOf(id), "gift_id", String.valueOf(id), "num", String.valueOf(num), "type", 1, "name", g[0],
                "coin", String.valueOf(g[1]), "img", base + "files/gift_" + id + ".png", "effect_img", base + "files/gift_" + id + ".svga");
    }

    Object sendGift(User me, Req r) {
        User to = other(me, r.get("user_id"));
        int id = r.num("gift_id", 0), num = Math.max(1, r.num("num", 1));
        Object[] g = gifts.get(id);
        if (g == null) throw no("礼物不存在");
        long coin = (Integer) g[1] * (long) num;
        if (r.num("type", 1) == 2) {
            int left = me.backpack.getOrDefault(id, 0);
            if (left < num) throw no("背包中该礼物数量不足");
            if (left == num) me.backpack.remove(id);
            else me.backpack.put(id, left - num);
        } else {
            if (me.balance < coin) throw no("余额不足，请先充值");
            me.balance -= coin;
        }
        to.balance += coin;
        Tx t = new Tx();
        t.from = me.id;
        t.to = to.id;
        t.giftId = id;
        t.num = num;
        t.coin = coin;
        ledger.add(t);
        return m("balance", String.valueOf(me.balance));
    }

    Object giftRecord(User me, Req r) {
        List<Object> rows = new ArrayList<>();
        List<Tx> newest = new ArrayList<>(ledger);
        newest.sort((a, b) -> Long.compare(b.time, a.time));
        for (Tx t : newest) {
            if (t.giftId == 0 || t.from != me.id && t.to != me.id) continue;
            boolean sent = t.from == me.id;
            User o = users.get(sent ? t.to : t.from);
            String gift = gifts.get(t.giftId)[0] + "x" + t.num;
            rows.add(m("date", fmt(t.time, "yyyy-MM-dd"), "avatar", o.avatar, "nickname", o.nickname, "user_id", String.valueOf(o.id),
                    "name", gifts.get(t.giftId)[0], "description", (sent ? "送给 " + o.nickname + " " : "收到 " + o.nickname + " 的 ") + gift
                            + "（" + t.coin + "金币）" + fmt(t.time, "HH:mm")));
        }
        return page(rows, r);
    }

    Object canCall(User caller, User callee) {
        long cost = callee.videoCoin;
        boolean can = callee.isAnchor == 1 && available(callee) && !callee.blocked.contains(caller.id) && caller.balance > 0 && caller.balance >= cost;
        return m("is_can_initiate", can ? 1 : 0, "minute", String.valueOf(cost == 0 ? 0 : caller.balance / cost), "video_cost", String.valueOf(cost),
                "deduction_type", 1, "balance_coin", caller.balance, "is_disturb", callee.isDisturb, "is_online", online(callee) ? 1 : 0,
                "is_idle", busy(callee) ? 2 : 1);
    }

    Chan chan(User me, Req r) {
        Chan c = chans.get(r.need("channel_id"));
        if (c == null || c.caller != me.id && c.callee != me.id) throw no("通话不存在");
        return c;
    }

    /** Ends a call of the video/* paths: the caller pays the callee's price per started minute (at most his balance). */
    Object videoEnd(User me, Chan c) {
        if (c.ended > 0) throw no("通话已结束");
        c.ended = now();
        if (c.accepted == 0) return m("minute", 0, "coin", 0);
        User caller = users.get(c.caller), callee = users.get(c.callee);
        int minutes = (int) ((c.ended - c.accepted + MIN - 1) / MIN);
        long coin = Math.min(caller.balance, minutes * (long) callee.videoCoin);
        caller.balance -= coin;
        callee.balance += coin;
        Tx t = new Tx();
        t.from = caller.id;
        t.to = callee.id;
        t.minutes = minutes;
        t.coin = coin;
        ledger.add(t);
        return m("minute", minutes, "coin", coin);
    }

    // ---- orders and VIP: orders stay unpaid (no payment provider confirms anything here)

    Object orderCreate(User me, Req r) {
        int type = r.num("type", 0);
        String money;
        int plan;
        if (type == 1) {
            Object[] p = recharges.get(plan = r.num("recharge_id", 0));
            if (p == null) throw no("充值套餐不存在");
            money = (String) p[0];
        } else if (type == 2) {
            Object[] v = vips.get(plan = r.num("vip_id", 0));
            if (v == null) throw no("会员套餐不存在");
            money = (String) v[2];
        } else throw no("订单类型不正确");
        String number = fmt(now(), "yyyyMMddHHmmss") + String.format("%06d", rnd.nextInt(1_000_000));
        orders.put(number, m("order_number", number, "user_id", me.id, "type", type, "plan", plan, "money", money, "status", "unpaid", "create_time", time(now())));
        return m("order_number", number, "money", money);
    }

    Object orderPay(User me, Req r) {
        Map<String, Object> o = orders.get(r.need("order_number"));
        if (o == null || !o.get("user_id").equals(me.id)) throw no("订单不存在");
        if (!"unpaid".equals(o.get("status"))) throw no("订单已处理");
        String payType = r.need("pay_type");
        o.put("pay_type", payType);
        if (payType.equals("3")) {
            String data = "app_id=backend&method=alipay.trade.app.pay&out_trade_no=" + o.get("order_number") + "&total_amount=" + o.get("money")
                    + "&subject=" + (o.get("type").equals(1) ? "金币充值" : "会员购买") + "&timestamp=" + now() / 1000;
            // The sign is HMAC-SHA1 under the secret drawn at random at start-up, and app_id is no
            // Alipay app id. Alipay checks an RSA signature made with the merchant's key, so the
            // Alipay SDK cannot pay from this order string.
            return m("pay_type", "3", "pay_data", data + "&sign=" + sign(data));
        }
        if (payType.equals("2")) {
            String nonce = hex(16), prepay = "wx" + hex(14), ts = String.valueOf(now() / 1000);
            // This is not a real WeChat Pay request. partnerid is no merchant number, WeChat never
            // issued this prepayid, and sign covers only prepayid, noncestr and timestamp under
            // this backend's own key. The WeChat SDK therefore cannot complete it.
            return m("pay_type", "2", "pay_data", m("partnerid", "backend", "prepayid", prepay, "package", "Sign=WXPay", "noncestr", nonce,
                    "timestamp", ts, "sign", sign(prepay + nonce + ts)));
        }
        throw no("余额支付暂不可用，请选择支付宝或微信支付");
    }

    String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Object vipList(User me) {
        List<Object> plans = new ArrayList<>(), privileges = new ArrayList<>();
        vips.forEach((id, v) -> plans.add(m("id", String.valueOf(id), "name", v[0], "icon", "/vip/" + id + ".png", "price", v[1], "sale_price", v[2],
                "day", String.valueOf(v[3]), "privilege_ids", privilegeIds(id), "remark", v[3] + "天")));
        String vip = me == null ? "0" : vip(me);
        List<String> mine = vip.equals("0") ? new ArrayList<>() : privilegeIds(Integer.parseInt(vip));
        for (int i = 0; i < PRIVILEGES.length; i++) {
            String id = String.valueOf(i + 1);
            int have = mine.contains(id) ? 1 : 0;
            if (i == 4) have = !vip.equals("3") ? 0 : me.vipGiftTaken ? 1 : 2;
            if (i == 5) have = !vip.equals("3") ? 0 : 2;
            privileges.add(m("id", id, "type", "1", "privilege_type", id, "name", PRIVILEGES[i], "icon", "/privilege/" + id + ".png",
                    "icon_failure", "/privilege/" + id + "_off.png", "description", PRIVILEGES[i], "have", have));
        }
        Map<String, Object> user = null;
        if (me != null) {
            long days = Math.max(0, (me.vipEnd - now() + DAY - 1) / DAY);
            user = m("id", String.valueOf(me.id), "nickname", me.nickname, "avatar", me.avatar, "vip", vipName(vip), "vip_id", vip,
                    "vip_end_time", vip.equals("0") ? null : fmt(me.vipEnd, "yyyy-MM-dd"), "vip_end_day", String.valueOf(vip.equals("0") ? 0 : days),
                    "privilege_ids", mine);
        }
        return m("note", "会员在有效期内享有对应特权，到期后特权失效；订单支付完成后会员立即生效。", "user", user, "vip", plans, "privilege", privileges);
    }

    List<String> privilegeIds(int vipId) {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= Math.min(PRIVILEGES.length, vipId * 2); i++) ids.add(String.valueOf(i));
        return ids;
    }

    // ---- anchor application

    Map<String, Object> apply(User me) {
        if (me.apply == null) me.apply = m("id", String.valueOf(seq++), "type", "1", "user_id", String.valueOf(me.id), "status", 3, "remark", "",
                "create_time", time(now()));
        return me.apply;
    }

    Object applyDetail(User me) {
        Map<String, Object> info = new LinkedHashMap<>(apply(me));
        info.put("real_name", me.realName);
        Object[] g = guilds.get(me.guildId);
        info.put("guild_name", g == null ? null : g[1]);
        return m("is_real", me.isReal, "is_guild", me.guildId > 0 ? 1 : 0, "is_bank", info.get("account") != null ? 1 : 0, "info", info);
    }

    Object anchorApply(User me, Req r) {
        Map<String, Object> a = apply(me);
        if (r.get("guild_id") != null) {
            int id = r.num("guild_id", 0);
            if (!guilds.containsKey(id)) throw no("公会不存在");
            a.put("guild_id", String.valueOf(id));
            me.guildId = id;
            me.guildJoined = now();
        }
        if (r.get("account") != null) {
            if (r.get("bank_name") == null) throw no("请填写开户银行");
            for (String k : new String[]{"account", "bank_name", "bank_branch"}) a.put(k, r.get(k));
        }
        for (String k : new String[]{"cover", "images", "video"}) if (r.get(k) != null) a.put(k, r.get(k));
        if ("1".equals(r.get("is_submit"))) {
            if (me.isReal == 0 || me.guildId == 0 || a.get("account") == null) throw no("请先完成身份模块认证");
            if (a.get("cover") == null || a.get("images") == null || a.get("video") == null) throw no("请先上传资料");
            if (a.get("status").equals(0) || a.get("status").equals(1)) throw no("申请已提交，请等待审核");
            a.put("status", 0);
            note(me.id, 1, 0, "主播申请已提交", "你的主播申请已提交，请耐心等待审核");
        }
        return m();
    }

    /** The 18-digit resident ID number's check digit (GB 11643). */
    static boolean idNumberValid(String id) {
        if (!id.matches("\\d{17}[0-9X]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) s += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(s % 11) == id.charAt(17);
    }

    // ---- uploads (contracts.md §1)

    Object uploadToken(String module) {
        long deadline = now() / 1000 + 3600;
        String policy = "{\"scope\":\"" + module.replace("\"", "") + "\",\"deadline\":" + deadline + ",\"uploadUrl\":\"" + base + "upload\"}";
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        // The token is laid out like a Qiniu upload token: access key, URL-safe Base64 HMAC-SHA1
        // of the encoded policy, then the encoded policy. The key, however, is this backend's
        // random secret, so Qiniu would reject it. upload only looks it up in upTokens and never
        // checks the signature.
        String token = "backend:" + sign(encoded) + ":" + encoded;
        upTokens.put(token, new Object[]{module, deadline});
        return m("token", token, "upload_url", base + "upload", "expires", 3600);
    }

    Object upload(Req r) {
        Object[] t = upTokens.get(r.p.get("token"));
        if (t == null || (Long) t[1] < now() / 1000) throw no("上传凭证无效或已过期");
        Part f = r.files.get("file");
        if (f == null) throw no("没有文件");
        String url = keep(f), module = (String) t[0];
        Map<String, Object> data = m("img_path", url, "module", module, "create_time", time(now()));
        // no video decoder here: a video's cover is a plain picture kept with it
        if (f.type.startsWith("video/")) data.put("video_cover", keep(new Part("cover.png", "image/png", png(0x405070))));
        else if (module.equals("user")) data.put("video_cover", url);
        return data;
    }

    /** Keeps an uploaded file; its URL under files/. */
    String keep(Part f) {
        String ext = f.filename == null ? "" : f.filename.replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1");
        String name = seq++ + "_" + hex(6) + ext.toLowerCase(Locale.ROOT);
        files.put(name, f);
        return base + "files/" + name;
    }

    // ---- IM (contracts.md §2)

    User imUser(Req r) {
        User u = byAccid(r.p.get("accid"));
        if (u == null || !u.yxToken.equals(r.p.get("token"))) throw new Refusal(IM_AUTH, "云信账号或密码错误");
        u.lastIm = now();
        return u;
    }

    User byAccid(String accid) {
        try {
            return accid != null && accid.startsWith("im") ? users.get(Integer.parseInt(accid.substring(2))) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    long imTime() {
        return imClock = Math.max(imClock + 1, now());
    }

    Object im(Req r) {
        if (r.path.equals("im/user")) {
            User u = byAccid(r.p.get("accid"));
            if (u == null) throw new Refusal(IM_UNKNOWN, "云信账号不存在");
            return m("accid", u.accid(), "name", u.nickname, "avatar", u.avatar, "ext", m("id", u.id));
        }
        User me = imUser(r);
        String accid = me.accid();
        switch (r.path) {
            case "im/login": return m("accid", accid);
            case "im/upload": {
                Part f = r.files.get("file");
                if (f == null) throw no("没有文件");
                return m("url", keep(f));
            }
            case "im/send": {
                User to = byAccid(r.p.get("to"));
                if (to == null) throw new Refusal(IM_UNKNOWN, "对方账号不存在");
                if (to.blocked.contains(me.id)) throw new Refusal(1103, "对方已将你拉黑，消息无法发送");
                ImMsg msg = new ImMsg();
                msg.uuid = r.p.get("uuid") != null ? r.p.get("uuid") : hex(16);
                msg.from = accid;
                msg.to = to.accid();
                msg.type = r.p.getOrDefault("type", "text");
                msg.content = r.p.getOrDefault("content", "");
                msg.attach = r.p.getOrDefault("attach", "");
                msg.time = imTime();
                imMsgs.add(msg);
                return msg;
            }
            case "im/pull": {
                long since = Long.parseLong(r.p.getOrDefault("since", "0"));
                List<ImMsg> messages = imMsgs.stream().filter(x -> x.to.equals(accid) && x.time > since).collect(Collectors.toList());
                List<ImCall> calls = imCalls.values().stream().filter(c -> c.to.equals(accid) && c.time > since).collect(Collectors.toList());
                return m("messages", messages, "calls", calls);
            }
            case "im/history": {
                String peer = r.p.get("peer");
                long before = Long.parseLong(r.p.getOrDefault("before", "0"));
                int limit = Integer.parseInt(r.p.getOrDefault("limit", "20"));
                List<ImMsg> list = imMsgs.stream().filter(x -> (before == 0 || x.time < before)
                        && (x.from.equals(accid) && x.to.equals(peer) || x.from.equals(peer) && x.to.equals(accid))).collect(Collectors.toList());
                return new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size()));
            }
            case "im/call": {
                if (r.p.containsKey("id")) return call(me, r);
                User to = byAccid(r.p.get("to"));
                if (to == null) throw new Refusal(IM_UNKNOWN, "对方账号不存在");
                ImCall c = new ImCall();
                c.time = imTime();
                c.id = c.time;
                c.from = accid;
                c.to = to.accid();
                c.type = Integer.parseInt(r.p.getOrDefault("type", "2"));
                imCalls.put(c.id, c);
                return c;
            }
            case "im/callState": {
                ImCall c = call(me, r);
                String state = r.p.get("state");
                if (!Arrays.asList("accepted", "rejected", "hangup").contains(state)) throw no("状态不正确");
                c.state = state;
                if (state.equals("accepted")) c.answered = now();
                else c.ended = now();
                return c;
            }
            default:
                throw new Refusal(404, "接口不存在: " + r.path);
        }
    }

    ImCall call(User me, Req r) {
        ImCall c = imCalls.get(Long.parseLong(r.p.get("id")));
        if (c == null || !c.from.equals(me.accid()) && !c.to.equals(me.accid())) throw new Refusal(IM_UNKNOWN, "通话不存在");
        return c;
    }

    // ---- seed data: made at start-up

    private void seed() {
        User s = seedUser("13700000000", "小恋客服", 2, null, null, null);
        serviceId = s.id;
        String[][] anchors = {{"13900000001", "小雨", "1998-05-12", "北京", "39.9042", "116.4074", "20"},
                {"13900000002", "安琪", "1996-11-03", "上海", "31.2304", "121.4737", "30"},
                {"13900000003", "若曦", "1999-02-20", "广州", "23.1291", "113.2644", "40"},
                {"13900000004", "糖糖", "2000-08-08", "深圳", "22.5431", "114.0579", "50"}};
        String[] texts = {"今天的晚霞好美，想和你一起看", "周末去爬山啦，累但是开心", "新学的一道菜，有人想尝尝吗", "晚上好呀，来聊天吗"};
        guilds.put(1, new Object[]{"8001", "星光公会"});
        guilds.put(2, new Object[]{"8002", "月光公会"});
        for (int i = 0; i < anchors.length; i++) {
            String[] a = anchors[i];
            User u = seedUser(a[0], a[1], 2, a[2], a[3], image(i * 3 + 1));
            u.cover = image(i * 3 + 2);
            u.isAnchor = 1;
            u.isReal = 1;
            u.realName = a[1];
            u.lat = Double.parseDouble(a[4]);
            u.lng = Double.parseDouble(a[5]);
            u.videoCoin = Integer.parseInt(a[6]);
            u.guildId = 1 + i % 2;
            u.guildJoined = now() - 90 * DAY;
            u.tags = new ArrayList<>(Arrays.asList(1 + i, 5 + i % 4));
            u.signature = "真诚交友，期待遇见你";
            u.workId = 6;
            u.relationship = "1";
            apply(u).putAll(m("status", 1, "guild_id", String.valueOf(u.guildId), "account", "622202000000000000" + i, "bank_name", "工商银行",
                    "bank_branch", a[3] + "分行", "cover", u.cover, "images", image(i * 3 + 3), "video", null));
            for (int k = 0; k < 2; k++) {
                Post p = new Post();
                p.id = seq++;
                p.userId = u.id;
                p.type = 1;
                p.content = texts[(i + k) % texts.length];
                p.images = k == 0 ? Arrays.asList(image(i * 3 + 2), image(i * 3 + 3)) : Collections.singletonList(image(i * 3 + 1));
                p.cover = "";
                p.time = now() - (i * 2 + k + 1) * 3 * 60 * MIN;
                posts.put(p.id, p);
            }
        }
        User jay = seedUser("13800000000", "阿杰", 1, "1995-03-15", "杭州", image(13));
        jay.balance = 1000;
        jay.vipId = "3";
        jay.vipEnd = now() + 300 * DAY;
        jay.commission = 88.5;
        jay.follows.add(2);
        User lin = seedUser("13800000001", "小林", 1, "1997-07-01", "杭州", image(14));
        lin.inviter = jay.id;
        lin.recharged = 885;
        String[][] giftList = {{"玫瑰花", "10"}, {"棒棒糖", "20"}, {"爱心", "52"}, {"香吻", "99"}, {"跑车", "520"}, {"城堡", "1314"}};
        for (int i = 0; i < giftList.length; i++) {
            gifts.put(i + 1, new Object[]{giftList[i][0], Integer.parseInt(giftList[i][1])});
            files.put("gift_" + (i + 1) + ".png", new Part("gift.png", "image/png", png(0xE0406080 + i * 0x1F3000)));
            files.put("gift_" + (i + 1) + ".svga", new Part("gift.svga", "application/octet-stream", svga(20 * (i + 2))));
        }
        jay.backpack.put(1, 2);
        Object[][] txs = {{jay.id, 2, 3, 1, 0, 2L}, {jay.id, 3, 5, 1, 0, 30L}, {lin.id, 4, 2, 2, 0, 100L}, {jay.id, 3, 0, 0, 12, 5L}, {lin.id, 2, 0, 0, 6, 50L}};
        for (Object[] x : txs) {
            Tx t = new Tx();
            t.from = (Integer) x[0];
            t.to = (Integer) x[1];
            t.giftId = (Integer) x[2];
            t.num = (Integer) x[3];
            t.minutes = (Integer) x[4];
            t.coin = t.giftId > 0 ? (Integer) gifts.get(t.giftId)[1] * (long) t.num : t.minutes * (long) users.get(t.to).videoCoin;
            t.time = now() - (Long) x[5] * 60 * MIN;
            users.get(t.to).balance += t.coin;
            ledger.add(t);
        }
        Cmt c = new Cmt();
        c.id = seq++;
        c.articleId = posts.keySet().iterator().next();
        c.userId = jay.id;
        c.content = "好好看！";
        cmts.put(c.id, c);
        String[][] plans = {{"6.00", "60"}, {"30.00", "300"}, {"98.00", "980"}, {"298.00", "2980"}, {"518.00", "5180"}};
        for (int i = 0; i < plans.length; i++) recharges.put(i + 1, new Object[]{plans[i][0], Integer.parseInt(plans[i][1])});
        vips.put(1, new Object[]{"月度会员", "30.00", "25.00", 30});
        vips.put(2, new Object[]{"半年会员", "180.00", "128.00", 180});
        vips.put(3, new Object[]{"年度会员", "360.00", "228.00", 365});
        files.put("about.html", new Part("about.html", "text/html; charset=utf-8", ("<html><meta charset=\"utf-8\"><body><h3>欢迎</h3>"
                + "<p>在这里认识有趣的人：动态、同城、视频聊天。</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        for (int i = 1; i <= 2; i++) {
            files.put("banner_" + i + ".png", new Part("banner.png", "image/png", png(0xFF5A8C + i * 0x202000)));
            banners.add(m("id", String.valueOf(i), "title", i == 1 ? "新人福利" : "会员特权", "image", base + "files/banner_" + i + ".png", "url", base + "files/about.html"));
        }
    }

    private User seedUser(String phone, String nickname, int sex, String birthday, String city, String avatar) {
        User u = create(phone, 0);
        u.password = hash("123456");
        u.nickname = nickname;
        u.sex = sex;
        u.birthday = birthday;
        u.city = city;
        u.avatar = avatar;
        u.isSetInfo = 0;
        u.created = now() - 100 * DAY;
        return u;
    }

    /** A 64x64 PNG of one colour. */
    static byte[] png(int rgb) {
        int w = 64, row = 1 + w * 3;
        byte[] raw = new byte[w * row];
        for (int i = 0; i < raw.length; i++) raw[i] = i % row == 0 ? 0 : (byte) (rgb >> (16 - (i % row - 1) % 3 * 8));
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** An SVGA 1.x effect (a zip of its movie.spec) of that many frames at 20 fps, with no sprites. */
    static byte[] svga(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("movie.spec"));
            zip.write(("{\"ver\":\"1.1.0\",\"movie\":{\"viewBox\":{\"width\":300,\"height\":300},\"fps\":20,\"frames\":" + frames
                    + "},\"images\":{},\"sprites\":[]}").getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        byte[] head = ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array();
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private String image(int n) {
        String name = "seed_" + n + ".png";
        if (!files.containsKey(name)) files.put(name, new Part(name, "image/png", png(0x404040 + n * 0x0B1D29 & 0xFFFFFF)));
        return base + "files/" + name;
    }
}
