// A file's MIME type from its name's extension. of never returns null: an unknown extension
// gives the any-type "*/*". fallbackOf gives only the broad family (video/*, audio/*, image/*,
// text/*) for extensions that of does not know exactly, or null.
package com.garnevik.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Mime {
    private Mime() {}

    /**
     * EXACT maps a lower-case extension to a full type; FAMILY to a wildcard family only.
     */
    private static final Map<String, String> EXACT = new HashMap<>();
    private static final Map<String, String> FAMILY = new HashMap<>();

    static {
        // Pairs of extension and type; several extensions may share one type, as mp4 and m4v do.
        String[][] exact = {
            {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mov", "video/quicktime"},
            {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"avi", "video/x-msvideo"},
            {"flv", "video/x-flv"}, {"ts", "video/mp2t"}, {"3gp", "video/3gpp"},
            {"m3u8", "application/vnd.apple.mpegurl"},
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"flac", "audio/flac"},
            {"wav", "audio/wav"}, {"ogg", "audio/ogg"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"heic", "image/heic"},
            {"txt", "text/plain"}, {"html", "text/html"}, {"htm", "text/html"}, {"json", "application/json"},
            {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"rar", "application/vnd.rar"},
            {"7z", "application/x-7z-compressed"}, {"apk", "application/vnd.android.package-archive"},
            {"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
        };
        for (String[] e : exact) EXACT.put(e[0], e[1]);
        for (String v : new String[] {"rmvb", "rm", "wmv", "mpg", "mpeg", "vob", "f4v", "asf", "mts", "m2ts"}) FAMILY.put(v, "video/*");
        for (String a : new String[] {"wma", "ape", "amr", "opus", "aiff", "mid"}) FAMILY.put(a, "audio/*");
        for (String i : new String[] {"tif", "tiff", "svg", "ico", "raw", "avif"}) FAMILY.put(i, "image/*");
        for (String t : new String[] {"log", "md", "csv", "srt", "ass", "xml", "ini"}) FAMILY.put(t, "text/*");
    }

    static String of(String name) {
        String t = EXACT.get(ext(name));
        return t == null ? "*/*" : t;
    }

    static String fallbackOf(String name) {
        // An extension of the exact table also gives null here: "a.mp4" → null.
        return FAMILY.get(ext(name));
    }

    private static String ext(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "x." gives "", ".ini" gives "ini"; Locale.ROOT
        // keeps lower-casing the same under every device language.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
