/*
 * Stand-in for the app's server, which can't be had here: every call of ServiceApi, served in
 * memory over HTTP on this machine (127.0.0.1). Requests are forms posted to /api/<call>; answers
 * are JSON {"code":200,"message":"…", …}. The SMS of a verification code is printed to the log.
 * What no app call creates comes from this class's own methods or its start arguments:
 *   StubServer PORT [lock=MAC,PASSWORD] [share=MAC,PHONE,STATUS] [firmware=VERSION,FILE]
 * (MAC without colons, STATUS 1 usable). The firmware is served as /firmware/user1.bin.
 */
package com.dortevex.ccds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** phone -> {userid, password} */
    private final Map<String, String[]> mUsers = new LinkedHashMap<>();
    /** verifyid -> {phone, code} */
    private final Map<String, String[]> mCodes = new HashMap<>();
    /** mac -> password, address, longitude, latitude */
    private final Map<String, Map<String, Object>> mLocks = new HashMap<>();
    private final List<Map<String, Object>> mBindings = new ArrayList<>();
    private final List<Map<String, Object>> mShares = new ArrayList<>();
    private final List<Map<String, Object>> mOpenRecords = new ArrayList<>();
    private String mVersion;
    private byte[] mFirmware;
    private int mNextId = 1;

    public StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/", exchange -> {
            Map<String, String> form = form(exchange.getRequestBody());
            String answer;
            synchronized (this) {
                answer = json(answer(exchange.getRequestURI().getPath().substring(5), form,
                        exchange.getRequestHeaders().getFirst("Host")));
            }
            reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/firmware/user1.bin", exchange -> {
            byte[] firmware;
            synchronized (this) {
                firmware = mFirmware;
            }
            reply(exchange, firmware == null ? 404 : 200, firmware == null ? new byte[0] : firmware);
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] value = args[i].substring(args[i].indexOf('=') + 1).split(",");
            if (args[i].startsWith("lock=")) {
                server.addLock(value[0], value[1]);
            } else if (args[i].startsWith("share=")) {
                server.share(value[0], value[1], Integer.parseInt(value[2]));
            } else if (args[i].startsWith("firmware=")) {
                server.setFirmware(value[0], Files.readAllBytes(Paths.get(value[1])));
            }
        }
        System.out.println("server on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A lock leaves the factory with its password. */
    public synchronized void addLock(String mac, String password) {
        lock(mac).put("password", password);
    }

    public synchronized void share(String mac, String phone, int status) {
        mShares.add(map("mac", mac, "phone", phone, "status", status));
    }

    public synchronized void setFirmware(String version, byte[] image) {
        mVersion = version;
        mFirmware = image;
    }

    private Map<String, Object> answer(String call, Map<String, String> p, String host) {
        String phone = p.get("phone");
        String mac = p.get("mac");
        String[] user = mUsers.get(phone);
        switch (call) {
            case "getCode":
                if ("0".equals(p.get("aim")) && user != null) {
                    return fail("该手机号已注册");
                }
                if ("1".equals(p.get("aim")) && user == null) {
                    return fail("该手机号未注册");
                }
                String code = String.format("%06d", mRandom.nextInt(1000000));
                String verifyid = String.valueOf(mNextId++);
                mCodes.put(verifyid, new String[]{phone, code});
                System.out.println("SMS to " + phone + ": " + code);
                return ok("验证码已发送", "verifyid", verifyid);
            case "confirmCode":
                String[] sent = mCodes.get(p.get("verifyid"));
                if (sent == null || !sent[1].equals(p.get("code"))) {
                    return fail("验证码错误");
                }
                mCodes.remove(p.get("verifyid"));
                return ok("验证成功");
            case "registerUser":
                if (user != null) {
                    return fail("该手机号已注册");
                }
                mUsers.put(phone, new String[]{String.valueOf(mNextId++), p.get("password")});
                return ok("注册成功");
            case "loginApp":
                if (user == null || !user[1].equals(p.get("password"))) {
                    return fail("手机号或密码错误");
                }
                return ok("登录成功", "record", map("userid", user[0]));
            case "resetPassword":
                if (user == null) {
                    return fail("该手机号未注册");
                }
                user[1] = p.get("password");
                return ok("密码已重置");
            case "addParkinglock":
                Map<String, Object> binding = find(mBindings, "mac", mac, "userid", p.get("userid"));
                if (binding == null) {
                    binding = map("bindid", String.valueOf(mNextId++), "mac", mac, "userid", p.get("userid"),
                            "username", phoneOf(p.get("userid")), "ishistory", 0);
                    mBindings.add(binding);
                }
                binding.put("nickname", p.get("name"));
                return ok("绑定成功", "record", map("bindid", binding.get("bindid")));
            case "queryBlurtoothRole":
                return ok("", "records", select(mBindings, "mac", mac, "username", "bindid", "mac", "ishistory"));
            case "removeBluetooth":
                Map<String, Object> removed = find(mBindings, "bindid", p.get("bindid"));
                if (removed == null) {
                    return fail("该用户不存在");
                }
                mBindings.remove(removed);
                return ok("删除成功");
            case "queryDeviceInfo":
                Map<String, Object> lock = mLocks.get(mac);
                if (lock == null || lock.get("password") == null) {
                    return fail("设备不存在");
                }
                return ok("", "record", map("password", lock.get("password"), "nickname", nickname(mac),
                        "address", lock.get("address")));
            case "getShareList":
                List<Map<String, Object>> shares = new ArrayList<>();
                for (Map<String, Object> share : select(mShares, "phone", phoneOf(p.get("userid")), "mac", "status")) {
                    share.put("nickname", nickname((String) share.get("mac")));
                    shares.add(share);
                }
                return ok("", "records", shares);
            case "updateLocation":
                lock(mac).putAll(map("longitude", p.get("longitude"), "latitude", p.get("latitude"),
                        "address", p.get("address")));
                return ok("位置已更新");
            case "upDateParkinglockOpenLock":
                mOpenRecords.add(map("mac", mac, "unlocktype", p.get("unlocktype"), "unlocktime", p.get("unlocktime")));
                return ok("记录已上传");
            case "getOpenLockRecord":
                return ok("", "records", select(mOpenRecords, "mac", mac, "unlocktype", "unlocktime"));
            case "getDeviceVersion":
                if (mFirmware == null) {
                    return fail("暂无固件");
                }
                return ok("", "record", map("version", mVersion, "url", "http://" + host + "/firmware/"));
            default:
                return fail("未知接口");
        }
    }

    private Map<String, Object> lock(String mac) {
        if (!mLocks.containsKey(mac)) {
            mLocks.put(mac, new HashMap<String, Object>());
        }
        return mLocks.get(mac);
    }

    private String phoneOf(String userid) {
        for (Map.Entry<String, String[]> user : mUsers.entrySet()) {
            if (user.getValue()[0].equals(userid)) {
                return user.getKey();
            }
        }
        return null;
    }

    /** The name that the lock's first binding gave it. */
    private String nickname(String mac) {
        Map<String, Object> binding = find(mBindings, "mac", mac);
        return binding == null ? "" : (String) binding.get("nickname");
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String... keyValues) {
        for (Map<String, Object> row : rows) {
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                match &= String.valueOf(row.get(keyValues[i])).equalsIgnoreCase(keyValues[i + 1]);
            }
            if (match) {
                return row;
            }
        }
        return null;
    }

    /** Copies of the rows whose key holds the value, with the given columns. */
    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String key, String value,
                                                    String... columns) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get(key)).equalsIgnoreCase(value)) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (String column : columns) {
                    copy.put(column, row.get(column));
                }
                selected.add(copy);
            }
        }
        return selected;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(String message, Object... keyValues) {
        Map<String, Object> answer = map("code", 200, "message", message);
        answer.putAll(map(keyValues));
        return answer;
    }

    private static Map<String, Object> fail(String message) {
        return map("code", 400, "message", message);
    }

    private static String json(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> entry = it.next();
                sb.append(json(entry.getKey())).append(':').append(json(entry.getValue())).append(it.hasNext() ? "," : "");
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext(); ) {
                sb.append(json(it.next())).append(it.hasNext() ? "," : "");
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
