/*
 * Stand-in for the shop server, which can't be had here. It serves, on 127.0.0.1 only, the calls
 * declared in com.elsafen.jsd.httpinterface.ApiService (settings, picture captcha, SMS codes,
 * login, registration, password reset, company check, enterprise info, invoice, image upload)
 * plus the APK and the splash pictures (solid placeholders) named by the settings, keeping all
 * state in memory. SMS codes are "sent" by printing them on the console and kept in an outbox
 * (lastSms, lastCaptcha).
 *
 * Rules worth knowing:
 * - Session cookie "sid" (Path=/), issued to any request without a valid one.
 * - Registration sets no password: a new account logs in by SMS code until a reset sets one.
 * - data.staff_only_redirect of passport-create is true when pam_account[source_member_tel]
 *   names a registered account that has enterprise info: the new user joins that enterprise as
 *   staff and skips the enterprise step; otherwise false (the app opens enterprise registration).
 * - Settings come from the JSON file named by system property shop.settings (default
 *   stubs/shopserver/settings.json), read on each request.
 */
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ShopServer {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern TAX_NO = Pattern.compile("^[0-9A-Z]{15,20}$");
    private static final String JSON_TYPE = "application/json;charset=utf-8";
    // Segments lit per digit: a top, b top right, c bottom right, d bottom, e bottom left,
    // f top left, g middle.
    private static final String[] SEGMENTS =
            {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
    // Ends of segments a..g, x in digit widths and y in half heights.
    private static final int[][] SEGMENT_LINES =
            {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
    private static final Map<String, String> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/openapi/hybirdappsetting/edition", "GET");
        ROUTES.put("/openapi/hybirdappsetting/android", "GET");
        ROUTES.put("/m/vcode-index-passport.html", "GET");
        ROUTES.put("/m/passport-check_login.html", "POST");
        ROUTES.put("/m/passport-post_login.html", "POST");
        ROUTES.put("/m/passport-send_vcode_sms.html", "POST");
        ROUTES.put("/m/passport-create.html", "POST");
        ROUTES.put("/openapi/company/checkCompany", "POST");
        ROUTES.put("/m/invoice-company.html", "POST");
        ROUTES.put("/m/invoice-save_member_invoice.html", "POST");
        ROUTES.put("/m/passport-member_vcode.html", "POST");
        ROUTES.put("/m/passport-reset_password-doreset.html", "POST");
        ROUTES.put("/index.php/m/imagemanage-upload.html", "POST");
    }

    private static final class Session {
        String captcha;
        String account;
    }

    private static final class Account {
        String mobile;
        String salt;
        String passwordHash;
        JSONObject company;
        final Map<String, JSONObject> invoices = new LinkedHashMap<>();
    }

    private static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status; this.type = type; this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private volatile String lastCaptcha;

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shopserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ShopServer start(int port) {
        try {
            ShopServer s = new ShopServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start shop server", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code sent to this mobile, or null. */
    public String lastSms(String mobile) {
        return outbox.get(mobile);
    }

    /** The code of the last picture captcha drawn, in any session, or null. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    public static void main(String[] args) {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String sid = cookie(ex.getRequestHeaders().get("Cookie"));
            if (sid == null || !sessions.containsKey(sid)) {
                sid = hex(16);
                sessions.put(sid, new Session());
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            }
            Map<String, String> form = form(ex);
            synchronized (this) {
                resp = route(ex, sessions.get(sid), form);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, err("服务器内部错误"));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Resp route(HttpExchange ex, Session s, Map<String, String> f) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String expected = ROUTES.get(path);
        if (expected == null) {
            JSONObject settings = null;
            try {
                settings = settings();
            } catch (IOException e) {
                // no settings, so no APK or splash pictures either
            }
            if (settings != null && method.equals("GET")) {
                JSONObject edition = settings.getJSONObject("edition");
                if (edition != null && path.equals(edition.getString("apkPath"))) {
                    return new Resp(200, "application/vnd.android.package-archive", apk(edition));
                }
                byte[] picture = splashPicture(settings.getJSONObject("android"), path);
                if (picture != null) return new Resp(200, "image/png", picture);
            }
            return json(404, err("页面不存在"));
        }
        if (!expected.equals(method)) {
            return json(405, err("请求方式不支持"));
        }
        if (!path.startsWith("/openapi/hybirdappsetting/")
                && !"YES".equals(ex.getRequestHeaders().getFirst("X-Requested-isWEBAPP"))) {
            return json(400, err("非法请求"));
        }
        switch (path) {
            case "/openapi/hybirdappsetting/edition": return json(200, edition());
            case "/openapi/hybirdappsetting/android": return json(200, splash());
            case "/m/vcode-index-passport.html": return new Resp(200, "image/png", captcha(s));
            case "/m/passport-check_login.html": return json(200, checkLogin(s));
            case "/m/passport-post_login.html":
                return json(200, f.containsKey("vcode") ? smsLogin(s, f) : passwordLogin(s, f));
            case "/m/passport-send_vcode_sms.html": return json(200, sendRegisterSms(s, f));
            case "/m/passport-create.html": return json(200, register(s, f));
            case "/openapi/company/checkCompany": return json(200, checkCompany(f));
            case "/m/invoice-company.html": return json(200, enterprise(s, f));
            case "/m/invoice-save_member_invoice.html": return json(200, saveInvoice(s, f));
            case "/m/passport-member_vcode.html": return json(200, sendMemberSms(f));
            case "/m/passport-reset_password-doreset.html": return json(200, resetPassword(s, f));
            default: return json(200, upload(f));
        }
    }

    /** The first sid among all Cookie headers, or null. */
    private static String cookie(List<String> headers) {
        if (headers == null) return null;
        for (String h : headers) {
            for (String pair : h.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) return kv[1];
            }
        }
        return null;
    }

    /** Query and url-encoded body fields; the first value of a name wins. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), m);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        parse(new String(bo.toByteArray(), StandardCharsets.UTF_8), m);
        return m;
    }

    private static void parse(String s, Map<String, String> m) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], "UTF-8");
            if (!k.isEmpty() && !m.containsKey(k)) {
                m.put(k, kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    private static Resp json(int status, JSONObject o) {
        return new Resp(status, JSON_TYPE, o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** An ordered object from name, value pairs. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject err(String msg) {
        return obj("error", msg);
    }

    private static JSONObject ok(String msg, JSONObject data) {
        return data == null ? obj("success", msg) : obj("success", msg, "data", data);
    }

    private static JSONObject result(String result, String msg) {
        return obj("result", result, "msg", msg);
    }

    private static String v(Map<String, String> f, String name) {
        String s = f.get(name);
        return s == null ? "" : s.trim();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---- settings and APK ----

    private static JSONObject settings() throws IOException {
        String path = System.getProperty("shop.settings", "stubs/shopserver/settings.json");
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** A path starting with "/" becomes an absolute url on this server. */
    private String absolute(String s) {
        return s != null && s.startsWith("/") ? url() + s : s;
    }

    private JSONObject edition() throws IOException {
        JSONObject edition = settings().getJSONObject("edition");
        JSONObject data = new JSONObject(true);
        data.putAll(edition);
        data.remove("apkPath");
        data.put("apkUrl", absolute(edition.getString("apkPath")));
        data.put("appSize", String.format("%.1fKB", apk(edition).length / 1024.0));
        return obj("result", "success", "data", data);
    }

    private JSONObject splash() throws IOException {
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, Object> e : settings().getJSONObject("android").entrySet()) {
            JSONObject pic = new JSONObject(true);
            pic.putAll((JSONObject) e.getValue());
            pic.put("default", absolute(pic.getString("default")));
            data.put(e.getKey(), pic);
        }
        return obj("result", "success", "data", data);
    }

    /** A plain placeholder for a splash picture path the settings name, one solid colour each; else null. */
    private static byte[] splashPicture(JSONObject android, String path) throws IOException {
        if (android == null) return null;
        int i = 0;
        for (Object pic : android.values()) {
            if (path.equals(((JSONObject) pic).getString("default"))) {
                BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor(i / (float) android.size(), 0.5f, 0.85f));
                g.fillRect(0, 0, 90, 160);
                g.dispose();
                return png(img);
            }
            i++;
        }
        return null;
    }

    /** A small zip laid out like an APK, naming the edition's version. */
    private static byte[] apk(JSONObject edition) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            entry(z, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: shopserver\r\n\r\n");
            entry(z, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.elsafen.jsd\" android:versionCode=\"" + edition.getString("versionCode")
                    + "\" android:versionName=\"" + edition.getString("versionName") + "\"/>\n");
            entry(z, "classes.dex", "");
        }
        return bo.toByteArray();
    }

    private static void entry(ZipOutputStream z, String name, String text) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        z.putNextEntry(e);
        z.write(text.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    // ---- picture captcha ----

    private byte[] captcha(Session s) throws IOException {
        String code = digits(4);
        s.captcha = code;
        lastCaptcha = code;
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(240, 240, 235));
        g.fillRect(0, 0, 100, 40);
        g.setStroke(new BasicStroke(1));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), 60 + random.nextInt(120)));
            int x = 12 + i * 22 + random.nextInt(3);
            int y = 7 + random.nextInt(4);
            int w = 12, h = 24;
            for (char seg : SEGMENTS[code.charAt(i) - '0'].toCharArray()) {
                int[] l = SEGMENT_LINES[seg - 'a'];
                g.drawLine(x + l[0] * w, y + l[1] * h / 2, x + l[2] * w, y + l[3] * h / 2);
            }
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    // ---- SMS ----

    private void sendSms(String mobile) {
        String code = digits(6);
        smsCodes.put(mobile, code);
        outbox.put(mobile, code);
        System.out.println("[SMS] to " + mobile + ": " + code);
    }

    /** Checks the code sent to mobile; a matching code is used up. Returns an error or null. */
    private String useSms(String mobile, String vcode) {
        if (vcode.isEmpty()) return "请输入验证码";
        if (!vcode.equals(smsCodes.get(mobile))) return "验证码错误";
        smsCodes.remove(mobile);
        return null;
    }

    private JSONObject sendRegisterSms(Session s, Map<String, String> f) {
        String mobile = v(f, "mobile");
        String img = v(f, "img_vcode");
        if (!MOBILE.matcher(mobile).matches()) return err("手机号码格式不正确");
        if (img.isEmpty()) return err("请输入图片验证码");
        String expected = s.captcha;
        s.captcha = null; // each captcha is good for one try
        if (expected == null) return err("请先获取图片验证码");
        if (!expected.equals(img)) return err("图片验证码错误");
        if (accounts.containsKey(mobile)) return err("该手机号已注册");
        sendSms(mobile);
        return ok("验证码已发送", null);
    }

    private JSONObject sendMemberSms(Map<String, String> f) {
        String mobile = v(f, "account");
        if (!MOBILE.matcher(mobile).matches()) return err("手机号码格式不正确");
        if (!accounts.containsKey(mobile)) return err("该手机号未注册");
        sendSms(mobile);
        return ok("验证码已发送", null);
    }

    // ---- accounts ----

    private static JSONObject accountData(String mobile) {
        return obj("account", mobile);
    }

    private static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject checkLogin(Session s) {
        if (s.account == null) return err("未登录");
        return ok("已登录", accountData(s.account));
    }

    private JSONObject passwordLogin(Session s, Map<String, String> f) {
        String mobile = v(f, "uname");
        String password = f.get("password") == null ? "" : f.get("password");
        if (mobile.isEmpty()) return err("请输入手机号");
        if (password.isEmpty()) return err("请输入密码");
        Account a = accounts.get(mobile);
        if (a == null) return err("用户名或密码错误");
        if (a.passwordHash == null) return err("该账号未设置密码，请使用验证码登录或找回密码");
        if (!a.passwordHash.equals(hash(a.salt, password))) return err("用户名或密码错误");
        s.account = mobile;
        return ok("登录成功", accountData(mobile));
    }

    private JSONObject smsLogin(Session s, Map<String, String> f) {
        String mobile = v(f, "uname");
        if (!MOBILE.matcher(mobile).matches()) return err("手机号码格式不正确");
        if (!accounts.containsKey(mobile)) return err("该手机号未注册");
        String e = useSms(mobile, v(f, "vcode"));
        if (e != null) return err(e);
        s.account = mobile;
        return ok("登录成功", accountData(mobile));
    }

    private JSONObject register(Session s, Map<String, String> f) {
        String mobile = v(f, "pam_account[login_name]");
        String referrerTel = v(f, "pam_account[source_member_tel]");
        if (!MOBILE.matcher(mobile).matches()) return err("手机号码格式不正确");
        if (!"1".equals(v(f, "isAgree[isAgree]"))) return err("请同意用户协议");
        if (accounts.containsKey(mobile)) return err("该手机号已注册");
        Account referrer = referrerTel.isEmpty() ? null : accounts.get(referrerTel);
        if (!referrerTel.isEmpty() && referrer == null) return err("推荐人手机号未注册");
        String e = useSms(mobile, v(f, "vcode"));
        if (e != null) return err(e);
        Account a = new Account();
        a.mobile = mobile;
        a.company = referrer == null ? null : referrer.company; // staff join the referrer's enterprise
        accounts.put(mobile, a);
        s.account = mobile;
        JSONObject d = accountData(mobile);
        d.put("staff_only_redirect", a.company != null);
        return ok("注册成功", d);
    }

    private JSONObject resetPassword(Session s, Map<String, String> f) {
        String mobile = v(f, "account");
        String vcode = v(f, "vcode");
        String p1 = f.get("new_password") == null ? "" : f.get("new_password");
        String p2 = f.get("new_password1") == null ? "" : f.get("new_password1");
        if (!MOBILE.matcher(mobile).matches()) return err("手机号码格式不正确");
        Account a = accounts.get(mobile);
        if (a == null) return err("该手机号未注册");
        if (vcode.isEmpty()) return err("请输入验证码");
        if (p1.isEmpty()) return err("请输入新密码");
        if (p1.length() < 6 || p1.length() > 20) return err("密码长度需为6-20位");
        if (!p1.equals(p2)) return err("两次输入的密码不一致");
        String e = useSms(mobile, vcode);
        if (e != null) return err(e);
        a.salt = hex(8);
        a.passwordHash = hash(a.salt, p1);
        s.account = mobile;
        return ok("密码重置成功", null);
    }

    // ---- enterprise, invoice, images ----

    /** The account whose enterprise already uses this name or tax number, or null. */
    private Account companyOwner(String key, String value) {
        for (Account a : accounts.values()) {
            if (a.company != null && value.equalsIgnoreCase(a.company.getString(key))) return a;
        }
        return null;
    }

    private JSONObject checkCompany(Map<String, String> f) {
        String name = v(f, "string");
        String tax = v(f, "taxpayerRegistrationNumber").toUpperCase();
        if (name.isEmpty()) return result("failure", "企业名称不能为空");
        if (tax.isEmpty()) return result("failure", "纳税人识别号不能为空");
        if (!TAX_NO.matcher(tax).matches()) return result("failure", "纳税人识别号格式不正确");
        if (companyOwner("company_name", name) != null) return result("failure", "该企业名称已被绑定");
        if (companyOwner("taxpayerRegistrationNumber", tax) != null) return result("failure", "该纳税人识别号已被绑定");
        return result("success", "企业信息可用");
    }

    private JSONObject enterprise(Session s, Map<String, String> f) {
        if (s.account == null) return err("请先登录");
        Account a = accounts.get(s.account);
        if (a.company != null) return obj("notice", "企业信息已提交，请勿重复提交");
        String[][] fields = {{"company_name", "企业名称"}, {"taxpayerRegistrationNumber", "纳税人识别号"},
                {"business_license_image_id", "营业执照"}, {"user_name", "联系人"}, {"tel", "联系电话"},
                {"id_number", "身份证号"}, {"email", "邮箱"}};
        JSONObject company = new JSONObject(true);
        String missing = required(f, fields, company);
        if (missing != null) return err(missing + "不能为空");
        String tax = company.getString("taxpayerRegistrationNumber").toUpperCase();
        company.put("taxpayerRegistrationNumber", tax);
        if (!"1".equals(v(f, "is_agree"))) return err("请同意企业认证协议");
        if (!TAX_NO.matcher(tax).matches()) return err("纳税人识别号格式不正确");
        if (!images.containsKey(company.getString("business_license_image_id"))) return err("营业执照图片不存在，请重新上传");
        if (companyOwner("company_name", company.getString("company_name")) != null) return err("该企业名称已被绑定");
        if (companyOwner("taxpayerRegistrationNumber", tax) != null) return err("该纳税人识别号已被绑定");
        company.put("account", a.mobile);
        a.company = company;
        return ok("企业信息提交成功", obj("company_name", company.getString("company_name"), "taxpayerRegistrationNumber", tax));
    }

    /** Copies the form's {name, label} fields into the object; returns the label of the first empty one, or null. */
    private static String required(Map<String, String> f, String[][] fields, JSONObject into) {
        for (String[] field : fields) {
            String value = v(f, field[0]);
            if (value.isEmpty()) return field[1];
            into.put(field[0], value);
        }
        return null;
    }

    private JSONObject saveInvoice(Session s, Map<String, String> f) {
        if (s.account == null) return err("请先登录");
        Account a = accounts.get(s.account);
        String[][] fields = {{"invoice_title", "企业名称"}, {"code", "纳税人识别号"}, {"register_address", "注册地址"},
                {"register_phone", "注册手机号码"}, {"bank", "开户银行"}, {"bank_account", "开户账户"}};
        JSONObject invoice = new JSONObject(true);
        String missing = required(f, fields, invoice);
        if (missing != null) return err(missing + "不能为空");
        String code = invoice.getString("code").toUpperCase();
        invoice.put("code", code);
        String isDefault = v(f, "is_default");
        if (!isDefault.equals("0") && !isDefault.equals("1")) return err("参数错误");
        if (!TAX_NO.matcher(code).matches()) return err("纳税人识别号格式不正确");
        JSONObject old = a.invoices.get(code); // same tax number: update in place
        invoice.put("invoice_id", old != null ? old.getString("invoice_id") : String.valueOf(a.invoices.size() + 1));
        if (isDefault.equals("1")) {
            for (JSONObject other : a.invoices.values()) other.put("is_default", "0");
        }
        invoice.put("is_default", isDefault);
        a.invoices.put(code, invoice);
        return ok("保存成功", obj("invoice_id", invoice.getString("invoice_id")));
    }

    private JSONObject upload(Map<String, String> f) {
        String avatar = v(f, "avatar");
        if (avatar.isEmpty()) return err("请选择图片");
        if (avatar.startsWith("data:")) {
            int comma = avatar.indexOf(',');
            if (comma < 0 || !avatar.substring(0, comma).endsWith(";base64")) return err("图片格式不正确");
            avatar = avatar.substring(comma + 1);
        }
        // A '+' that arrived unencoded reads as a space; Android's default Base64 adds line breaks.
        avatar = avatar.replace(' ', '+').replaceAll("\\s", "");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(avatar);
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) return err("图片格式不正确");
        } catch (IllegalArgumentException | IOException e) { // not base64, or a broken image
            return err("图片格式不正确");
        }
        String id = hex(16);
        images.put(id, bytes);
        return obj("success", "上传成功", "image_id", id);
    }
}
