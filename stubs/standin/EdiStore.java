/*
 * Stand-in for the data behind the company's EDI web service and the company directory: an
 * in-memory store, seeded with a small data set, that answers each call of the service (EdiServer
 * is the HTTP side). What one call saves, the others show. Fields named as on the wire are sent as
 * they are (Gson); transient ones stay on the server.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Holds an in-memory data set and answers each service call that EdiServer routes to it. Each call
 * method takes the call's Params and the User that user() resolved from UserName and Pwd (null for
 * the directory and unread-check calls). It either returns the JSON to send, or null when there is
 * none, or throws Refused with the text the app shows. List calls go through answer(), which
 * refuses with NONE when the list is empty. Posted data arrives as a JSON string in one named
 * parameter and is unpacked by json() and member(); a malformed or missing part is refused rather
 * than thrown. Calls share the maps, so a saved waybill, scan, sign or task step appears in later
 * lists and tracking. Only image() locks the store itself; EdiServer runs every call while holding
 * the same lock. seed() fills the store when it is built, and signs one waybill through sign()
 * itself.
 */
final class EdiStore {

    static final String OK = "成功";
    static final String NONE = "未能查询到相关数据!";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new Gson();
    /** Reads the seed below, transient (server-only) fields included. */
    private static final Gson SEED = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();

    /** A call turned down; the reason is what the app shows to the user. */
    @SuppressWarnings("serial")
    static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    /** The parameters of one call, from the query and the body. */
    static final class Params {
        final Map<String, String> map = new HashMap<>();

        String get(String name) {
            String value = map.get(name);
            return value == null ? "" : value.trim();
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final class User {
        String name, pwd, realName, phone, plate, vid, authority;
        String[] position; // Longitude, Latitude, Position, time of the latest report
    }

    static final class Customer {
        String Cid, AbbName;
        transient String person, phone, address;
    }

    static final class Code {
        String DataCode, DataName;
        int SeqNo;
    }

    static final class Waybill {
        String Wbcode, Cid, CusName, DestinationName, Casscount, Weight, Volume, CreateUser, CreateDate;
        transient String person = "", phone = "", address = ""; // consignee
        transient List<JsonObject> tracks = new ArrayList<>(), signs = new ArrayList<>(); // as sent
        transient List<String> receipts = new ArrayList<>(), barcodes = new ArrayList<>();
    }

    static final class Task {
        String Cltccusoaddress, Cltccusperson, Cltccusphone, Pickupdate, WBMCode, WBMid, WBMState, TaskName;
        String Operation = "start", Drivers, DriversPhone, PlateNumber, Poll, CusName, Casscount, Weight, Volume;
        int TaskTime;
        transient String type, user;
        transient long startedAt, doneAt;
        transient List<String> waybills = new ArrayList<>();
    }

    static final class Message {
        String BPid, CreateDate, LoginUser, Message, ToDatilId;
        int PushType;
        transient boolean unread;
    }

    // The directory's own account (what the app sends) and its one company.
    private static final String DIR_USER = "USERNAME_PLACEHOLDER", DIR_PWD = "PASSWORD_PLACEHOLDER";
    private static final String[] COMPANY = {"http://edi.example/", "示例物流", "SL01", "20", "bg_login.png"};
    private static final String MORE_APPLY = "http://edi.example/more.html";

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final List<String> regions = new ArrayList<>();
    private final List<Code> scanStates = new ArrayList<>(), trackTypes = new ArrayList<>(),
            signErrors = new ArrayList<>();
    private final Map<String, Waybill> waybills = new LinkedHashMap<>(); // oldest first
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final List<JsonObject> goodsScans = new ArrayList<>(); // goods (B) scans as they came
    private final Map<String, byte[]> images = new HashMap<>(); // file name -> JPEG
    private int nextWaybill = 10000031, nextImage = 1;

    EdiStore() {
        seed();
    }

    // ---------------------------------------------------------------- directory, login, lists

    JsonObject directory(Params p, User none) throws Refused {
        check(DIR_USER.equals(p.get("UserName")) && DIR_PWD.equals(p.get("Pwd")), "用户名或密码错误");
        JsonArray list = new JsonArray();
        if (COMPANY[1].contains(p.get("ContextKey"))) {
            list.add(obj("DoMainUrl", COMPANY[0], "NodeAbbName", COMPANY[1], "PlatFormCode", COMPANY[2],
                    "PushFrequency", COMPANY[3], "IMGAppIndex", COMPANY[4]));
        }
        return answer("AppNodeEntity", list);
    }

    JsonObject login(Params p, User user) throws Refused {
        check(COMPANY[2].equals(p.get("EpCode")), "公司编码错误");
        return obj("Vid", user.vid, "Authority", user.authority, "MoreApply", MORE_APPLY);
    }

    JsonObject customers(Params p, User user) throws Refused {
        JsonArray list = new JsonArray();
        for (Customer c : customers.values()) {
            if (c.AbbName.contains(p.get("ContextKey")) || c.Cid.contains(p.get("ContextKey"))) {
                list.add(GSON.toJsonTree(c));
            }
        }
        return answer("AppCustomerEntity", list);
    }

    JsonObject regions(Params p, User user) throws Refused {
        JsonArray list = new JsonArray();
        for (String name : regions) {
            list.add(obj("RegionName", name));
        }
        return answer("RegionEntity", list);
    }

    JsonObject scanStates(Params p, User user) throws Refused {
        return answer("ScanStateEntity", GSON.toJsonTree(scanStates).getAsJsonArray());
    }

    JsonObject signErrorTypes(Params p, User user) throws Refused {
        return answer("TrackStateEntity", GSON.toJsonTree(signErrors).getAsJsonArray());
    }

    JsonObject trackTypes(Params p, User user) throws Refused {
        return answer("TrackStateEntity", GSON.toJsonTree(trackTypes).getAsJsonArray());
    }

    // ---------------------------------------------------------------- waybills

    /** The 20 newest waybills, newest first. */
    JsonObject recentWaybills(Params p, User user) throws Refused {
        return waybillList("", 20);
    }

    /** The waybills whose number holds ContextKey, newest first. */
    JsonObject searchWaybills(Params p, User user) throws Refused {
        return waybillList(p.get("ContextKey").toUpperCase(), Integer.MAX_VALUE);
    }

    private JsonObject waybillList(String key, int max) throws Refused {
        List<Waybill> all = new ArrayList<>(waybills.values());
        JsonArray list = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && list.size() < max; i--) {
            if (all.get(i).Wbcode.toUpperCase().contains(key)) {
                JsonObject item = new JsonObject();
                item.add("Head", GSON.toJsonTree(all.get(i)));
                list.add(item);
            }
        }
        return answer("AppWaybillEntity", list);
    }

    /** Keeps a new waybill; an empty number gets the next free one. */
    JsonObject saveWaybill(Params p, User user) throws Refused {
        JsonObject head = member(member(json(p, "WaybillJson"), "AppExchange"), "AppWaybill");
        Waybill w = GSON.fromJson(member(head, "Head"), Waybill.class);
        w.Wbcode = w.Wbcode == null ? "" : w.Wbcode.trim();
        check(!waybills.containsKey(w.Wbcode), "单号已存在!");
        Customer c = customers.get(w.Cid);
        check(c != null, "客户不存在!");
        check(pieces(w.Casscount) > 0, "件数必须为正整数!");
        while (w.Wbcode.isEmpty() || waybills.containsKey(w.Wbcode)) {
            w.Wbcode = "SL" + nextWaybill++;
        }
        w.CusName = c.AbbName;
        w.DestinationName = w.DestinationName == null ? "" : w.DestinationName;
        w.Weight = w.Weight == null ? "" : w.Weight;
        w.Volume = w.Volume == null ? "" : w.Volume;
        w.CreateUser = empty(w.CreateUser) ? user.name : w.CreateUser;
        w.CreateDate = empty(w.CreateDate) ? now() : w.CreateDate;
        keep(w, c);
        return obj("WBCode", w.Wbcode);
    }

    /** One Base64 CPCL label (GBK text) per piece of the waybill. */
    JsonObject labels(Params p, User user) throws Refused {
        Waybill w = known(p.get("WBCode"));
        int count = pieces(w.Casscount);
        JsonArray list = new JsonArray();
        for (int i = 1; i <= count; i++) {
            String piece = w.Wbcode + String.format("%03d", i);
            String cpcl = "! 0 200 200 320 1\r\nPAGE-WIDTH 576\r\n"
                    + "TEXT 4 0 20 20 " + COMPANY[1] + "\r\n"
                    + "TEXT 4 0 20 70 运单号: " + w.Wbcode + "\r\n"
                    + "TEXT 4 0 20 120 目的地: " + w.DestinationName + "  件数: " + i + "/" + count + "\r\n"
                    + "BARCODE 128 1 1 60 20 170 " + piece + "\r\n"
                    + "TEXT 7 0 20 240 " + piece + "\r\nFORM\r\nPRINT\r\n";
            list.add(new JsonPrimitive(Base64.getEncoder().encodeToString(cpcl.getBytes(Charset.forName("GBK")))));
        }
        return answer("AppBarCodeEntity", list);
    }

    /** Keeps goods barcodes against a waybill; the BarCodeBindParams JSON comes as "BarCodeJson". */
    JsonObject bindBarcodes(Params p, User user) throws Refused {
        check(!p.get("BarCodeJson").isEmpty(), "缺少条码数据!");
        JsonObject head = member(member(member(json(p, "BarCodeJson"), "AppExchange"), "AppBarCodeBind"), "Head");
        Waybill w = known(str(head, "WBCode"));
        JsonElement codes = head.get("BarCode");
        check(codes != null && codes.isJsonArray() && codes.getAsJsonArray().size() > 0, "条码不能为空!");
        for (JsonElement e : codes.getAsJsonArray()) {
            String code = str(e.getAsJsonObject(), "Item");
            if (!code.isEmpty() && !w.barcodes.contains(code)) {
                w.barcodes.add(code);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- scans, tracks, signs

    /** A node scan: each waybill (M) gets a track entry, goods lines (B) are recorded. */
    JsonObject nodeScan(Params p, User user) throws Refused {
        JsonObject exchange = member(json(p, "ScanJson"), "AppExchange");
        JsonObject head = member(exchange, "Head");
        Code state = find(scanStates, str(head, "State"), "扫描环节不存在!");
        JsonElement lines = member(exchange, "Body").get("ScanDtlEntity");
        check(lines != null && lines.isJsonArray() && lines.getAsJsonArray().size() > 0, "扫描明细不能为空!");
        String scanUser = str(head, "CreateUser").isEmpty() ? user.name : str(head, "CreateUser");
        String time = str(head, "CreateDate").isEmpty() ? now() : str(head, "CreateDate");
        if ("M".equals(str(head, "ScanType"))) {
            for (JsonElement line : lines.getAsJsonArray()) {
                known(str(line.getAsJsonObject(), "BarCode"));
            }
            for (JsonElement line : lines.getAsJsonArray()) {
                String memo = str(head, "Memo").isEmpty() ? "环节扫描，件数" + str(line.getAsJsonObject(), "CassCount")
                        : str(head, "Memo");
                track(known(str(line.getAsJsonObject(), "BarCode")), state.DataName, memo, scanUser, time,
                        str(head, "Position"), str(head, "Longitude"), str(head, "Latitude"));
            }
        } else if ("B".equals(str(head, "ScanType"))) {
            goodsScans.add(exchange);
        } else {
            throw new Refused("扫描类型有误!");
        }
        return null;
    }

    /** A sign-for: kept with its photos as receipt images, and shown as a track entry. */
    JsonObject sign(Params p, User user) throws Refused {
        JsonObject in = member(json(p, "SignJson"), "AppExchange");
        Waybill w = known(str(in, "WbCode"));
        boolean abnormal = "是".equals(str(in, "IsAbnomal"));
        String type = abnormal ? find(signErrors, str(in, "AbnomalType"), "异常类型不存在!").DataName : "";
        String date = str(in, "SignForDate").isEmpty() ? now() : str(in, "SignForDate");
        w.receipts.addAll(saveImages(in, "receipt"));
        w.signs.add(obj("AbnormalTypeName", type, "IsAbnormal", abnormal ? "是" : "否", "SignForDate", date,
                "SignForPer", str(in, "SignForPer"), "SignLatitude", str(in, "Latitude"),
                "SignLongitude", str(in, "Longitude"), "SignPosition", str(in, "Position")));
        track(w, "签收", "签收人：" + str(in, "SignForPer") + (abnormal ? "（异常：" + type + "）" : ""), user.name, date,
                str(in, "Position"), str(in, "Longitude"), str(in, "Latitude"));
        return null;
    }

    /** A track entry with its photos; the type code is kept as its name. */
    JsonObject addTrack(Params p, User user) throws Refused {
        JsonObject in = member(member(json(p, "TrackJson"), "LinkPointApp"), "AppWaybillTrack");
        Waybill w = known(str(in, "TrackCode"));
        String type = find(trackTypes, str(in, "TrackType"), "跟踪类型不存在!").DataName;
        List<String> photos = saveImages(in, "track");
        JsonObject t = track(w, type, str(in, "TrackMemo"), str(in, "TrackUser").isEmpty() ? user.name
                : str(in, "TrackUser"), str(in, "TrackTime").isEmpty() ? now() : str(in, "TrackTime"),
                str(in, "Position"), str(in, "Longitude"), str(in, "Latitude"));
        if (!photos.isEmpty()) {
            t.add("ImgUrlEntity", GSON.toJsonTree(photos));
        }
        return null;
    }

    /** The track entries of a waybill, and its signs and receipt images when it has any. */
    JsonObject tracking(Params p, User user) throws Refused {
        Waybill w = known(p.get("WBCode"));
        JsonObject answer = new JsonObject();
        answer.add("AppWaybillTrackEntity", GSON.toJsonTree(w.tracks));
        if (!w.signs.isEmpty()) {
            answer.add("AppWaybillSignEntity", GSON.toJsonTree(w.signs));
        }
        if (!w.receipts.isEmpty()) {
            answer.add("AppReceiptUrlEntity", GSON.toJsonTree(w.receipts));
        }
        return answer;
    }

    // ---------------------------------------------------------------- vehicle tasks

    /** One page of the user's tasks of TaskType. */
    JsonObject taskList(Params p, User user) throws Refused {
        List<Task> mine = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.user.equals(user.name) && t.type.equals(p.get("TaskType"))) {
                mine.add(t);
            }
        }
        JsonArray list = new JsonArray();
        for (Task t : page(mine, p)) {
            list.add(GSON.toJsonTree(update(t)));
        }
        return answer("AppVehicleTaskEntity", list);
    }

    JsonObject task(Params p, User user) throws Refused {
        JsonObject answer = new JsonObject();
        answer.add("AppVehicleTask", GSON.toJsonTree(update(task(p.get("WBMid")))));
        return answer;
    }

    /** One page of a delivery task's waybills, with their consignees. */
    JsonObject taskWaybills(Params p, User user) throws Refused {
        JsonArray list = new JsonArray();
        for (String wbcode : page(task(p.get("WBMid")).waybills, p)) {
            Waybill w = waybills.get(wbcode);
            list.add(obj("Wbcode", w.Wbcode, "Cltccusperson", w.person, "Cltccusphone", w.phone,
                    "Cltccusoaddress", w.address));
        }
        return answer("AppWaybillEntity", list);
    }

    /** Moves a task on: pickup start, arrive, finish; delivery start, finish; then done (""). */
    JsonObject taskAction(Params p, User user) throws Refused {
        Task t = task(p.get("WBMid"));
        String step = p.get("TrackType");
        check(!t.Operation.isEmpty(), "任务已完成!");
        String next = "start".equals(t.Operation) ? "开始" : "arrive".equals(t.Operation) ? "到达" : "完成";
        check(t.Operation.equals(step), "操作顺序有误，当前应" + next + "!");
        if ("start".equals(step)) {
            t.startedAt = System.currentTimeMillis();
            t.Operation = "P".equals(t.type) ? "arrive" : "finish";
            for (String wbcode : t.waybills) {
                track(waybills.get(wbcode), "派送中", "派送任务" + t.WBMCode + "已出发", user.name, now(),
                        p.get("Position"), p.get("Longitude"), p.get("Latitude"));
            }
        } else if ("arrive".equals(step)) {
            t.Operation = "finish";
        } else {
            t.doneAt = System.currentTimeMillis();
            t.Operation = "";
        }
        return null;
    }

    /** Sets a task's state text and its time since start (ms) before it is sent. */
    private static Task update(Task t) {
        long end = t.doneAt > 0 ? t.doneAt : System.currentTimeMillis();
        t.TaskTime = t.startedAt > 0 ? (int) (end - t.startedAt) : 0;
        if (t.Operation.isEmpty()) {
            t.WBMState = "已完成";
        } else if ("P".equals(t.type)) {
            t.WBMState = "start".equals(t.Operation) ? "未提货" : "arrive".equals(t.Operation) ? "提货中" : "已到达";
        } else {
            t.WBMState = "start".equals(t.Operation) ? "未派送" : "派送中";
        }
        return t;
    }

    // ---------------------------------------------------------------- messages and positions

    /** ReturnMsg "true" while the user has an unread message, else "false". */
    JsonObject hasUnread(Params p, User none) throws Refused {
        check(users.containsKey(p.get("UserName")), "用户不存在");
        boolean unread = false;
        for (Message m : messages.values()) {
            unread |= m.unread && m.LoginUser.equals(p.get("UserName"));
        }
        return obj("ReturnMsg", String.valueOf(unread));
    }

    /** The user's messages, newest first. */
    JsonObject messages(Params p, User user) throws Refused {
        List<Message> all = new ArrayList<>(messages.values());
        JsonArray list = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).LoginUser.equals(user.name)) {
                list.add(GSON.toJsonTree(all.get(i)));
            }
        }
        return answer("BaiduPushMessageEntity", list);
    }

    JsonObject readMessage(Params p, User user) throws Refused {
        Message m = messages.get(p.get("MessID"));
        check(m != null && m.LoginUser.equals(user.name), "消息不存在!");
        m.unread = false;
        return null;
    }

    JsonObject position(Params p, User user) throws Refused {
        user.position = new String[] {p.get("Longitude"), p.get("Latitude"), p.get("Position"), now()};
        return null;
    }

    /** A stored image by its file name, or null. */
    synchronized byte[] image(String name) {
        return images.get(name);
    }

    // ---------------------------------------------------------------- helpers

    /** The user a call's UserName and Pwd name. */
    User user(Params p) throws Refused {
        User user = users.get(p.get("UserName"));
        check(user != null && user.pwd.equals(p.get("Pwd")), "用户名或密码错误");
        return user;
    }

    private Waybill known(String wbcode) throws Refused {
        Waybill w = waybills.get(wbcode);
        check(w != null, wbcode.isEmpty() ? "运单号不能为空!" : "运单号" + wbcode + "不存在!");
        return w;
    }

    private Task task(String wbmid) throws Refused {
        Task t = tasks.get(wbmid);
        check(t != null, "任务不存在!");
        return t;
    }

    /** Refuses the call with reason unless ok holds. */
    private static void check(boolean ok, String reason) throws Refused {
        if (!ok) {
            throw new Refused(reason);
        }
    }

    private static Code find(List<Code> codes, String code, String reason) throws Refused {
        for (Code c : codes) {
            if (c.DataCode.equals(code)) {
                return c;
            }
        }
        throw new Refused(reason);
    }

    /** Page CurrentPage (from 1) of PageSize items. */
    private static <T> List<T> page(List<T> all, Params p) {
        int size = Math.max(1, p.getInt("PageSize", 20));
        int from = Math.min(all.size(), (Math.max(1, p.getInt("CurrentPage", 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static int pieces(String casscount) {
        try {
            return Integer.parseInt(casscount.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Stores the non-empty Base64 items of ImgBase64Code and gives their paths, relative to the service. */
    private List<String> saveImages(JsonObject holder, String kind) throws Refused {
        List<String> paths = new ArrayList<>();
        JsonElement items = holder.get("ImgBase64Code");
        for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            String item = e.isJsonObject() ? str(e.getAsJsonObject(), "Item") : "";
            if (!item.isEmpty()) {
                try {
                    paths.add(keepImage(kind, Base64.getMimeDecoder().decode(item)));
                } catch (IllegalArgumentException ex) {
                    throw new Refused("图片数据有误!");
                }
            }
        }
        return paths;
    }

    private String keepImage(String kind, byte[] jpeg) {
        String name = String.format("%s%04d.jpg", kind, nextImage++);
        images.put(name, jpeg);
        return "upload/" + kind + "/" + name;
    }

    private static JsonObject track(Waybill w, String type, String memo, String user, String time,
            String position, String lng, String lat) {
        JsonObject t = obj("TrackType", type, "TrackMemo", memo, "TrackUser", user, "TrackTime", time,
                "Position", position, "Longitude", lng, "Latitude", lat);
        w.tracks.add(t);
        return t;
    }

    /** Adds a waybill, with its first track entry. */
    private void keep(Waybill w, Customer c) {
        waybills.put(w.Wbcode, w);
        track(w, "开单", "运单录入，发往" + w.DestinationName, w.CreateUser, w.CreateDate, c.address, "", "");
    }

    /** The list under name, or NONE when it is empty. */
    private static JsonObject answer(String name, JsonArray list) throws Refused {
        check(list.size() > 0, NONE);
        JsonObject o = new JsonObject();
        o.add(name, list);
        return o;
    }

    private static JsonObject obj(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return o;
    }

    private static JsonObject json(Params p, String name) throws Refused {
        try {
            return GSON.fromJson(p.get(name), JsonObject.class);
        } catch (RuntimeException e) {
            throw new Refused("数据格式错误!");
        }
    }

    private static JsonObject member(JsonObject o, String name) throws Refused {
        JsonElement e = o == null ? null : o.get(name);
        check(e != null && e.isJsonObject(), "数据格式错误，缺少" + name + "!");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A small picture drawn in code (a vertical gradient with a frame), as "png" or "jpg" bytes. */
    static byte[] picture(String format, int width, int height, Color top, Color bottom) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, top, 0, height, bottom));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(2, 2, width - 5, height - 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        for (User u : SEED.fromJson("""
                [{"name": "zhangsan", "pwd": "123456", "realName": "张三", "phone": "13800000001",
                  "plate": "沪A12345", "vid": "V001", "authority": "1111111"},
                 {"name": "lisi", "pwd": "654321", "realName": "李四", "phone": "13800000002",
                  "plate": "沪B54321", "vid": "V002", "authority": "1010100"}]""", User[].class)) {
            users.put(u.name, u);
        }
        for (Customer c : SEED.fromJson("""
                [{"Cid": "C001", "AbbName": "华东电子", "person": "王经理", "phone": "021-61110001", "address": "上海市浦东新区张江路100号"},
                 {"Cid": "C002", "AbbName": "南方食品", "person": "陈小姐", "phone": "020-81110002", "address": "广州市天河区体育西路20号"},
                 {"Cid": "C003", "AbbName": "北方机械", "person": "刘工", "phone": "010-62110003", "address": "北京市海淀区中关村大街30号"},
                 {"Cid": "C004", "AbbName": "西部建材", "person": "赵先生", "phone": "028-85110004", "address": "成都市武侯区人民南路40号"},
                 {"Cid": "C005", "AbbName": "东方服饰", "person": "孙女士", "phone": "0571-87110005", "address": "杭州市西湖区文三路50号"},
                 {"Cid": "C006", "AbbName": "长江医药", "person": "周经理", "phone": "027-83110006", "address": "武汉市江汉区解放大道60号"}]
                """, Customer[].class)) {
            customers.put(c.Cid, c);
        }
        regions.addAll(List.of("北京", "上海", "广州", "深圳", "杭州", "南京", "武汉", "成都", "重庆", "西安", "天津", "苏州"));
        codes(scanStates, "01", "揽收", "02", "入库", "03", "出库", "04", "装车", "05", "到站", "06", "派件");
        codes(trackTypes, "T01", "在途", "T02", "中转", "T03", "延误", "T04", "异常", "T05", "其他");
        codes(signErrors, "E01", "破损", "E02", "少件", "E03", "错件", "E04", "拒收");
        // the service lists these as kept, not by SeqNo (the app sorts them)
        Collections.reverse(trackTypes);
        Collections.reverse(signErrors);

        // waybills SL10000001..SL10000030, made ten minutes apart
        String[] names = {"李明", "王芳", "张伟", "刘洋", "陈静", "杨磊", "赵敏", "黄强", "周杰", "吴倩"};
        Customer[] cs = customers.values().toArray(new Customer[0]);
        LocalDateTime start = LocalDateTime.of(2025, 6, 1, 8, 0);
        for (int i = 1; i <= 30; i++) {
            Waybill w = new Waybill();
            Customer c = cs[(i - 1) % cs.length];
            w.Wbcode = "SL" + (10000000 + i);
            w.Cid = c.Cid;
            w.CusName = c.AbbName;
            w.DestinationName = regions.get((i - 1) % regions.size());
            w.Casscount = String.valueOf(1 + i % 4);
            w.Weight = String.valueOf(10 + i * 2.5);
            w.Volume = String.format("%.2f", 0.1 * i);
            w.CreateUser = "zhangsan";
            w.CreateDate = start.plusMinutes(10L * i).format(TIME);
            w.person = names[(i - 1) % names.length];
            w.phone = String.format("139%08d", i);
            w.address = w.DestinationName + "市" + (i % 5 + 1) + "区建设路" + i + "号";
            keep(w, c);
        }

        // pickup tasks: 45 for zhangsan (P0002 under way, arrive next), 2 for lisi
        for (int i = 1; i <= 47; i++) {
            Customer c = cs[(i - 1) % cs.length];
            Task t = task("P", i, c.AbbName + "提货", users.get(i <= 45 ? "zhangsan" : "lisi"), c,
                    start.plusDays(i % 7).plusHours(i % 9));
            t.Poll = String.valueOf(1 + i % 3);
            t.Casscount = String.valueOf((1 + i % 3) * 3);
            t.Weight = String.valueOf((1 + i % 3) * 45.5);
            t.Volume = String.format("%.2f", (1 + i % 3) * 0.8);
        }
        tasks.get("P0002").Operation = "arrive";
        tasks.get("P0002").startedAt = System.currentTimeMillis() - 90000;

        // delivery tasks: S0001 with 23 waybills, S0002 with 3 (under way, finish next), S0003 with 2
        int[][] ranges = {{1, 23}, {24, 26}, {27, 28}};
        for (int i = 0; i < ranges.length; i++) {
            Task t = task("S", i + 1, "城区派送第" + (i + 1) + "批", users.get("zhangsan"), cs[i],
                    start.plusDays(2).plusHours(i));
            int pieces = 0;
            double weight = 0, volume = 0;
            for (int n = ranges[i][0]; n <= ranges[i][1]; n++) {
                Waybill w = waybills.get("SL" + (10000000 + n));
                t.waybills.add(w.Wbcode);
                pieces += pieces(w.Casscount);
                weight += Double.parseDouble(w.Weight);
                volume += Double.parseDouble(w.Volume);
            }
            t.Poll = String.valueOf(t.waybills.size());
            t.Casscount = String.valueOf(pieces);
            t.Weight = String.format("%.1f", weight);
            t.Volume = String.format("%.2f", volume);
        }
        tasks.get("S0002").Operation = "finish";
        tasks.get("S0002").startedAt = System.currentTimeMillis() - 600000;

        // SL10000030 is signed for through the service itself, with one receipt photo
        String photo = Base64.getEncoder().encodeToString(picture("jpg", 80, 60, Color.WHITE, Color.LIGHT_GRAY));
        Params p = new Params();
        p.map.put("UserName", "zhangsan");
        p.map.put("Pwd", "123456");
        p.map.put("SignJson", """
                {"AppExchange": {"WbCode": "SL10000030", "UserName": "zhangsan", "SignForPer": "吴倩",
                 "SignForDate": "2025-06-02 15:30:00", "Position": "南京市1区建设路30号", "Latitude": "32.041",
                 "Longitude": "118.767", "Memo": "", "IsAbnomal": "否", "AbnomalType": "",
                 "ImgBase64Code": [{"Item": "%s"}]}}""".formatted(photo));
        try {
            sign(p, users.get("zhangsan"));
        } catch (Refused e) {
            throw new IllegalStateException(e);
        }

        for (Message m : SEED.fromJson("""
                [{"BPid": "M001", "CreateDate": "2025-06-03 08:00:00", "LoginUser": "zhangsan", "PushType": 1,
                  "Message": "您有新的提货任务：TH000001", "ToDatilId": "P0001", "unread": true},
                 {"BPid": "M002", "CreateDate": "2025-06-03 08:05:00", "LoginUser": "zhangsan", "PushType": 2,
                  "Message": "您有新的派送任务：PS000001", "ToDatilId": "S0001", "unread": true},
                 {"BPid": "M003", "CreateDate": "2025-06-03 09:00:00", "LoginUser": "zhangsan", "PushType": 4,
                  "Message": "更多应用已更新，欢迎使用", "ToDatilId": "", "unread": false},
                 {"BPid": "M004", "CreateDate": "2025-06-03 10:00:00", "LoginUser": "zhangsan", "PushType": 5,
                  "Message": "运单SL10000030已签收", "ToDatilId": "SL10000030", "unread": true},
                 {"BPid": "M005", "CreateDate": "2025-06-03 11:00:00", "LoginUser": "zhangsan", "PushType": 6,
                  "Message": "运单SL10000029待补录信息", "ToDatilId": "SL10000029", "unread": false},
                 {"BPid": "M006", "CreateDate": "2025-06-03 11:30:00", "LoginUser": "lisi", "PushType": 1,
                  "Message": "您有新的提货任务：TH000046", "ToDatilId": "P0046", "unread": false}]""",
                Message[].class)) {
            messages.put(m.BPid, m);
        }
    }

    private static void codes(List<Code> list, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            Code c = new Code();
            c.DataCode = pairs[i];
            c.DataName = pairs[i + 1];
            c.SeqNo = i / 2 + 1;
            list.add(c);
        }
    }

    /** A task of type P (pickup, WBMid P0001..) or S (delivery, S0001..) at the customer, driven by driver. */
    private Task task(String type, int n, String name, User driver, Customer c, LocalDateTime date) {
        Task t = new Task();
        t.type = type;
        t.WBMid = String.format("%s%04d", type, n);
        t.WBMCode = String.format("%s%06d", "P".equals(type) ? "TH" : "PS", n);
        t.TaskName = name;
        t.user = driver.name;
        t.Drivers = driver.realName;
        t.DriversPhone = driver.phone;
        t.PlateNumber = driver.plate;
        t.Cltccusoaddress = c.address;
        t.Cltccusperson = c.person;
        t.Cltccusphone = c.phone;
        t.CusName = c.AbbName;
        t.Pickupdate = date.format(TIME);
        tasks.put(t.WBMid, t);
        return t;
    }
}
