/*
 * Maps page urls to files under JS_CACHE_DIR and reads or writes their bytes, through one shared
 * instance. Every method goes through getCacheFile, so a url's query or fragment never makes a
 * separate entry. All versions of a page share one file, and the last write wins.
 */
package com.evvodex.wkz.weex.util.cache;

import com.evvodex.wkz.constants.ConstantsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cache of page bundles under JS_CACHE_DIR. A url is stored at its path after "dist/app/" (for
 * example ".../dist/app/user/info.js?v=2" at "user/info.js"), so the folder mirrors the server's
 * page layout; other urls are stored at host/path. Query and fragment are dropped.
 */
public class FileCache {

    private static final String PAGE_ROOT = "dist/app/";

    private static FileCache instance;

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }
        return instance;
    }

    public File getCacheFile(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // Only the first occurrence of the root counts.
        int start = path.indexOf(PAGE_ROOT);
        if (start >= 0) {
            path = path.substring(start + PAGE_ROOT.length());
        } else {
            // A url with neither the root nor a scheme, such as a bare relative path, is used
            // unchanged under the cache folder.
            start = path.indexOf("://");
            if (start >= 0) {
                path = path.substring(start + 3);
            }
        }
        return new File(ConstantsKt.getJS_CACHE_DIR(), path);
    }

    public boolean hasFileCache(String url) {
        File file = getCacheFile(url);
        // An empty file counts as no cache, so a zero-byte write is later read as a miss.
        return file.isFile() && file.length() > 0;
    }

    /**
     * The cached bytes, or null when the url has no cache.
     */
    public byte[] readFileCache(String url) {
        if (!hasFileCache(url)) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(getCacheFile(url))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until the end of the stream. A read error gives null, the same
            // as a miss.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void writeFileCache(String url, byte[] data) {
        File file = getCacheFile(url);
        // File(dir, path) always has a parent here, and mkdirs creates the mirrored folders for
        // it.
        file.getParentFile().mkdirs();
        // Replaces any earlier content. A write error is only printed, so callers can't tell it
        // from success.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
