/*
 * Stand-in: the file side that the Quark/UC, Aliyun and Xunlei drive stand-ins share. A drive is
 * real folders: shares (id, code, folder) and accounts (key, name, folder), the key being what
 * the client sends (a cookie or token value). An item's id names its path under the folder it is
 * listed from ("0" is that folder itself); listings give folders first, then files, each by name;
 * delete removes from the folder; downloads are links on DlHost.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Drive {
    public static final class Share {
        public final File root; public final String code;
        Share(File root, String code) { this.root = root; this.code = code; }
    }
    public static final class Account {
        public final String name; public final File root; public volatile boolean check;
        Account(String name, File root) { this.name = name; this.root = root; }
    }

    public final Map<String, Share> shares = new ConcurrentHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** A share of folder under id; code "" for none. */
    public void share(String id, String code, File folder) { shares.put(id, new Share(folder, code)); }

    /** An account that the client names by key. */
    public Account account(String key, String name, File folder) {
        Account a = new Account(name, folder);
        accounts.put(key, a);
        return a;
    }

    static String id(File root, File f) {
        String rel = root.toPath().relativize(f.toPath()).toString();
        return rel.isEmpty() ? "0" : HexFormat.of().formatHex(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The file an id names under root, or null. */
    static File file(File root, String id) {
        if (id == null || id.isEmpty() || id.equals("0") || id.equals("root")) return root;
        try {
            File f = new File(root, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
            return f.exists() ? f : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Items from..from+n of a listing. */
    static List<File> page(List<File> all, int from, int n) {
        return all.subList(Math.min(from, all.size()), Math.min(from + n, all.size()));
    }

    /** Deletes what id names under root, never root itself. */
    static void delete(File root, String id) {
        File f = file(root, id);
        if (f != null && f != root) delete(f);
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }
}
