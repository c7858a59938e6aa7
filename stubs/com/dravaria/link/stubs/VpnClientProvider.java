package com.dravaria.link.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import com.dravaria.link.util.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the VPN client, which the library asks for its online user and sandbox keys: a
 * ContentProvider under the client's authority that serves at each path (onlineuser,
 * sandboxManager, inodeparam/param_file_key) the rows that its caller inserts there. Register it
 * with Robolectric.setupContentProvider(VpnClientProvider.class, VpnClientProvider.AUTHORITY).
 */
public class VpnClientProvider extends ContentProvider {
    public static final String AUTHORITY = "com.inode.provider.SslvpnProvider";

    private final Map<String, List<ContentValues>> rows = new HashMap<>();

    public static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /**
     * Inserts the sandbox rows in the forms the client keeps them: VALUE the Base64 of the param
     * key; BoxKeyChain the key-chain XML encrypted with "srv&cu14", then with the param key;
     * CurrentIndex the index encrypted with "srv&cu14", or empty for none.
     */
    public static void serveSandboxKeys(ContentResolver resolver, String paramKey, String ouName,
                                        String keyChainXml, String currentIndex) {
        ContentValues param = new ContentValues();
        param.put("VALUE", Base64.encodeToString(paramKey.getBytes(), Base64.NO_WRAP));
        resolver.insert(uri("inodeparam/param_file_key"), param);

        ContentValues keys = new ContentValues();
        String chain = new String(CryptoUtils.encrypt(keyChainXml, "srv&cu14".getBytes()));
        keys.put("BoxKeyChain", new String(CryptoUtils.encrypt(chain, paramKey.getBytes())));
        keys.put("OUName", ouName);
        keys.put("CurrentIndex", currentIndex.isEmpty() ? ""
                : new String(CryptoUtils.encrypt(currentIndex, "srv&cu14".getBytes())));
        resolver.insert(uri("sandboxManager"), keys);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<ContentValues> served = rows.getOrDefault(uri.getPath(), Collections.emptyList());
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues row : served) {
            columns.addAll(row.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : served) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                builder.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>()).add(new ContentValues(values));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
