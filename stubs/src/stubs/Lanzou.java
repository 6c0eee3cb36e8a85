/*
 * Stand-in: Lanzou shares (https://www.lanzoux.com). A file share /{code} (with or without an
 * extraction code) and folder shares /b{code} over a folder of files with subfolders. A file page
 * gives a sign; ajaxm.php takes the sign and the code and answers the download host and a key
 * (/file/{key} serves the bytes with Range), or zt 0 for a wrong code. filemoreajax.php lists a
 * folder share, or one of its subfolders, for its code: subfolders as b{id}, files as i{id}, whose
 * pages need no code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Lanzou {
    private static final String HOST = "https://www.lanzoux.com";
    /** code → {file or folder, code or null} */
    private final Map<String, Object[]> shares = new ConcurrentHashMap<>();
    /** sign of a page shown → {file, code or null} */
    private final Map<String, Object[]> signs = new ConcurrentHashMap<>();

    public Lanzou() {
        StubServer.register(this::handle, "www.lanzoux.com");
        StubServer.register(Shares::download, "www.lanzoux.com/file/");
    }

    /** A file at /{code}, or (code starting with "b") a folder; pwd null for none. */
    public void share(String code, String pwd, File fileOrFolder) {
        shares.put(code, new Object[]{fileOrFolder, pwd});
    }

    private void handle(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? StubServer.params(StubServer.body(ex)) : Map.of();
        if (p.equals("/ajaxm.php")) {
            Object[] s = signs.get(String.valueOf(form.get("sign")));
            JSONObject out = new JSONObject();
            if (s == null) out.put("zt", 0).put("inf", "文件取消分享了");
            else if (s[1] != null && !s[1].equals(form.get("p"))) out.put("zt", 0).put("inf", "密码不正确");
            else out.put("zt", 1).put("dom", HOST).put("url", Shares.key((File) s[0])).put("inf", ((File) s[0]).getName());
            StubServer.json(ex, out);
        } else if (p.equals("/filemoreajax.php")) {
            Object[] s = folder(String.valueOf(form.get("fid")));
            JSONObject out = new JSONObject();
            if (s == null) out.put("zt", 0).put("info", "文件夹取消分享了");
            else if (s[1] != null && !s[1].equals(form.get("pwd"))) out.put("zt", 0).put("info", "密码不正确");
            else {
                JSONArray dirs = new JSONArray(), files = new JSONArray();
                for (File f : Shares.children((File) s[2])) {
                    if (f.isDirectory()) dirs.put(new JSONObject().put("fol_id", "b" + Shares.id(f)).put("name", f.getName()));
                    else files.put(new JSONObject().put("id", "i" + Shares.id(f)).put("name_all", f.getName()).put("size", f.length()));
                }
                out.put("zt", 1).put("info", "sucess").put("folder", dirs).put("text", files);
            }
            StubServer.json(ex, out);
        } else {
            Object[] s = page(p.substring(1));
            if (s == null) {
                StubServer.send(ex, 404, "text/html", "<title>文件取消分享了</title>");
                return;
            }
            String sign = UUID.randomUUID().toString().replace("-", "");
            signs.put(sign, s);
            StubServer.send(ex, 200, "text/html", "<title>" + ((File) s[0]).getName() + " - 蓝奏云</title>\n<script>"
                    + "var data = { 'action':'downprocess','sign':'" + sign + "','p':pwd };</script>");
        }
    }

    /** {file, code} of a file share's code or of i{id} inside a folder share. */
    private Object[] page(String code) {
        Object[] s = shares.get(code);
        if (s != null) return ((File) s[0]).isFile() ? s : null;
        for (Object[] f : shares.values()) {
            File file = code.startsWith("i") ? Shares.file(code.substring(1), (File) f[0]) : null;
            if (file != null && file.isFile() && ((File) f[0]).isDirectory()) return new Object[]{file, null};
        }
        return null;
    }

    /** {share folder, code, listed folder} of a folder share's code or of b{id} inside one. */
    private Object[] folder(String code) {
        Object[] s = shares.get(code);
        if (s != null) return ((File) s[0]).isDirectory() ? new Object[]{s[0], s[1], s[0]} : null;
        for (Object[] f : shares.values()) {
            File dir = code.startsWith("b") ? Shares.file(code.substring(1), (File) f[0]) : null;
            if (dir != null && dir.isDirectory()) return new Object[]{f[0], f[1], dir};
        }
        return null;
    }
}
