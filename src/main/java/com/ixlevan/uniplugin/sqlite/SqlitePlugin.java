/*
 * Exposes an Android SQLite database to JavaScript through uni-app module methods that take
 * fastjson objects and return maps. initDB first checks the storage permissions. When they are
 * granted it opens the database at once. Otherwise it stores the options, and
 * onRequestPermissionsResult opens the database once every requested permission is granted. The
 * helper and the open handle live in shared fields that insert, delete, query and update read.
 * Before initialization these calls return null, do nothing, or report the database as not open.
 * Helper lifecycle events are forwarded to the callback registered with setDBCallback, and
 * destroying the activity closes the database.
 */
package com.ixlevan.uniplugin.sqlite;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.sqlite.help.DBCallback;
import com.ixlevan.uniplugin.sqlite.help.DBHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlitePlugin extends UniModule {

    /**
     * File name used when the options give no dbName or an empty one.
     */
    private String DefaultDBName = "info.db";
    /**
     * dbHelper owns the database, and db is the handle taken from it. close clears only dbHelper,
     * so db can still point at a closed handle, which is why delete, query and update check
     * isOpen.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase db;


    /**
     * Kept alive and invoked once per lifecycle event with a map whose "opt" key names the event.
     */
    private UniJSCallback dbJsCallback;

    /**
     * Number of granted results in the current permission response; it is reset after every
     * response so counts never carry over.
     */
    protected int mGrantedCount = 0;
    /**
     * Marks the permission request made by permission() so that responses to other requests are
     * ignored.
     */
    protected final static int REQ_PERMISSION_CODE = 0x1001;
    private String tag = "SqlitePlugin";

    /**
     * Options saved by initDB while a permission request is pending, read back when the response
     * arrives.
     */
    private JSONObject initDBOptions;

    /**
     * Opens the database only when every requested permission was granted. For example, if two
     * permissions were requested and one was denied, the count is 1 against a length of 2, so
     * nothing opens and JS must call initDB again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSION_CODE) return;

        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_GRANTED) {
                mGrantedCount++;
            }
        }
        if (mGrantedCount == permissions.length) {
            realInitDB(initDBOptions);
        }
        mGrantedCount = 0;
    }

    /**
     * Closes the database and drops the JS callback, so no further events reach a page whose
     * activity is gone.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        close();
        if (dbJsCallback != null) dbJsCallback = null;
    }

    /**
     * Lifecycle events fired while no callback is set are dropped, so register this before initDB
     * to see them.
     */
    @UniJSMethod(uiThread = false)
    public void setDBCallback(UniJSCallback callback) {
        this.dbJsCallback = callback;
    }

    /**
     * Options may carry dbName, version and sqls. Nothing is returned either way; when permission
     * is missing, the request is sent from permission() and opening waits for the response.
     */
    @UniJSMethod(uiThread = false)
    public void initDB(JSONObject options) {
        if (permission()) {
            realInitDB(options);
        } else {
            this.initDBOptions = options;
        }
    }

    /**
     * Closes the handle if it is open, then the helper, and clears the helper so a second call
     * does nothing.
     */
    @UniJSMethod(uiThread = false)
    public void close() {
        if (dbHelper != null) {
            if (db != null && db.isOpen()) db.close();
            dbHelper.close();
            dbHelper = null;
        }
    }


    /*******************具体实现*****************************/

    //初始化数据库
    void realInitDB(JSONObject options) {
        String dbName = options.getString("dbName");
        if (TextUtils.isEmpty(dbName)) {
            dbName = DefaultDBName;
        }

        // Defaults to version 1 when the options omit it.
        int version = 1;
        Integer __version = options.getInteger("version");
        if (__version != null) {
            version = __version;
        }

        // Passed to the helper unchanged and may be null.
        JSONArray sqls = options.getJSONArray("sqls");

        // Re-initializing closes the previous helper first, so only one helper is held at a time.
        if (dbHelper != null) {
            close();
        }

        // Each event becomes a map keyed by "opt". onUpgrade also carries the versions, for
        // example {opt: "onUpgrade", oldVersion: 1, newVersion: 2}.
        dbHelper = new DBHelper(getContext(), dbName, null, version, sqls, new DBCallback() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                if (dbJsCallback != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("opt", "onCreate");
                    dbJsCallback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Map<String, Object> data = new HashMap<>();
                data.put("opt", "onUpgrade");
                data.put("oldVersion", oldVersion);
                data.put("newVersion", newVersion);

                if (dbJsCallback != null) {
                    dbJsCallback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                if (dbJsCallback != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("opt", "onOpen");
                    dbJsCallback.invokeAndKeepAlive(data);
                }
            }
        });

        // The writable handle is kept in db for the statement methods below.
        db = dbHelper.getWritableDatabase();
    }

    //SQLite权限
    public boolean permission() {
        // Checks read and write external storage and requests only the missing ones. It returns
        // false whenever any is missing so the caller defers opening, and returns true when both
        // are already granted.
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        if (mPermissionList.size() != 0) {
            ActivityCompat.requestPermissions(getActivity(), mPermissionList.toArray(new String[0]), REQ_PERMISSION_CODE);
            return false;
        } else {
            return true;//true视为方法执行成功
        }
    }

    /**
     * Path of the last handle obtained, or null before any initDB.
     */
    @UniJSMethod(uiThread = false)
    public String getDBPath() {
        if (db != null) {
            return db.getPath();
        }
        return null;
    }

    /**
     * Wraps the state as {isOpen: boolean}. The value is false when no handle was ever obtained.
     */
    @UniJSMethod(uiThread = false)
    public Map isOpen() {
        boolean _isOpen = false;
        if (db != null) {
            _isOpen = db.isOpen();
        }

        Map<String, Object> data = new HashMap<>();
        data.put("isOpen", _isOpen);
        return data;
    }


    /**
     * Hands the statement list and transaction flag (false unless given) to the helper. Nothing is
     * returned, and nothing happens before initialization.
     */
    @UniJSMethod(uiThread = false)
    public void createTable(JSONObject options) {
        JSONArray sqls = options.getJSONArray("sqls");
        Boolean _transaction = options.getBoolean("transaction");
        boolean transaction = false;
        if (_transaction != null) {
            transaction = _transaction;
        }
        if (dbHelper != null) {
            dbHelper.execSQL(sqls, transaction);
        }
    }

    /**
     * Handled exactly like createTable: the list and the transaction flag go to the helper.
     */
    @UniJSMethod(uiThread = false)
    public void execSQL(JSONObject options) {
        JSONArray sqls = options.getJSONArray("sqls");
        Boolean _transaction = options.getBoolean("transaction");
        boolean transaction = false;
        if (_transaction != null) {
            transaction = _transaction;
        }
        if (dbHelper != null) {
            dbHelper.execSQL(sqls, transaction);
        }
    }


    /**
     * Each entry in sqls holds a table and keyValues. It returns {execuResults: [...]} with one
     * boolean per entry, in input order.
     */
    @UniJSMethod(uiThread = false)
    public Map insert(JSONObject options) {
        if (dbHelper == null) return null;
        // Refreshes db from the helper on every call, unlike delete and update, which use the
        // stored handle.
        db = dbHelper.getWritableDatabase();
        if (db == null || options == null) return null;
        JSONArray sqls = options.getJSONArray("sqls");
        // A missing or empty list returns null rather than an empty result list.
        if (sqls == null || sqls.size() <= 0) return null;

        List<Boolean> _execuResults = new ArrayList<>();

        Boolean _transaction = options.getBoolean("transaction");
        boolean transaction = false;
        if (_transaction != null) {
            transaction = _transaction;
        }

        int size = sqls.size();

        boolean hasError = false;
        // In transaction mode all inserts of this call share one transaction, which is committed
        // only if every entry succeeds.
        if (transaction) {
            db.beginTransaction();
        }
        for (int i = 0; i < size; i++) {
            JSONObject sql = sqls.getJSONObject(i);
            // Bad entries still add a false, so result index i always matches entry i.
            if (sql == null) {
                hasError = true;
                _execuResults.add(false);
                continue;
            }

            String table = sql.getString("table");
            if (TextUtils.isEmpty(table)) {
                hasError = true;
                _execuResults.add(false);
                continue;
            }

            ContentValues values = new ContentValues();
            JSONObject keyValues = sql.getJSONObject("keyValues");
            // JSON values map onto ContentValues types, and a JSON null becomes SQL NULL. A
            // BigDecimal such as 1.5 is stored as the double 1.5. Values of any other type, such
            // as nested objects, are skipped, so their column is left out.
            if (keyValues != null && keyValues.keySet().size() > 0) {
                Set<String> keySet = keyValues.keySet();
                for (String key : keySet) {
                    Object o = keyValues.get(key);
                    if (o != null) {
                        if (o instanceof String) {
                            values.put(key, (String) o);
                        } else if (o instanceof Integer) {
                            values.put(key, (Integer) o);
                        } else if (o instanceof Boolean) {
                            values.put(key, (Boolean) o);
                        } else if (o instanceof Float) {
                            values.put(key, (Float) o);
                        } else if (o instanceof Double) {
                            values.put(key, (Double) o);
                        } else if (o instanceof Long) {
                            values.put(key, (Long) o);
                        } else if (o instanceof Short) {
                            values.put(key, (Short) o);
                        } else if (o instanceof Byte) {
                            values.put(key, (Byte) o);
                        } else if (o instanceof BigDecimal) {
                            values.put(key, ((BigDecimal) o).doubleValue());
                        }
                    } else {
                        values.putNull(key);
                    }
                }
            }

            // SQLiteDatabase.insert returns the new row ID, or -1 on error, so any non-negative
            // value counts as success.
            long result = db.insert(table, null, values);
            if (result >= 0) {
                _execuResults.add(true);
            } else {
                hasError = true;
                _execuResults.add(false);
            }
        }

        // Ending the transaction without marking it successful rolls back every insert of this
        // call. For example, with three entries where the second fails, the result is [true,
        // false, true] yet no row is stored.
        if (transaction) {
            if (!hasError) {//查询过程中未出现Error，进行事务提交
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }


        Map<String, Object> data = new HashMap<>();
        data.put("execuResults", _execuResults);
        return data;
    }


    /**
     * Each entry holds table, where and whereValues. It uses the stored handle, so the database
     * must already be open.
     */
    @UniJSMethod(uiThread = false)
    public Map delete(JSONObject options) {
        if (db == null || !db.isOpen() || options == null) return null;
        JSONArray sqls = options.getJSONArray("sqls");
        if (sqls == null || sqls.size() <= 0) return null;

        List<Boolean> _execuResults = new ArrayList<>();

        Boolean _transaction = options.getBoolean("transaction");
        boolean transaction = false;
        if (_transaction != null) {
            transaction = _transaction;
        }

        int size = sqls.size();

        boolean hasError = false;
        if (transaction) {
            db.beginTransaction();
        }

        try {
            for (int i = 0; i < size; i++) {
                JSONObject sql = sqls.getJSONObject(i);
                if (sql == null) {
                    hasError = true;
                    _execuResults.add(false);
                    continue;
                }

                String table = sql.getString("table");
                if (TextUtils.isEmpty(table)) {
                    hasError = true;
                    _execuResults.add(false);
                    continue;
                }

                String where = sql.getString("where");
                JSONArray whereValues = sql.getJSONArray("whereValues");
                // The values are bound to the ? placeholders in where. The result is null when
                // they are missing or empty.
                String[] selectionArgs = converToStringArray(whereValues);

                int result = db.delete(table, where, selectionArgs);
                // Only exactly one removed row counts as success. Removing zero or two rows
                // records false and, in transaction mode, blocks the commit.
                if (result == 1) {
                    _execuResults.add(true);
                } else {
                    hasError = true;
                    _execuResults.add(false);
                }
            }

            if (transaction) {
                if (!hasError) {//查询过程中未出现Error，进行事务提交
                    db.setTransactionSuccessful();
                }
            }
        } finally {
            // The transaction is ended even when an exception escapes the loop, so none is left
            // open; the exception still propagates.
            if (transaction) {
                db.endTransaction();
            }
        }


        Map<String, Object> data = new HashMap<>();
        data.put("execuResults", _execuResults);
        return data;
    }


    /**
     * When table is given, it builds a structured query from columns, where, whereValues, groupBy,
     * having, orderBy and limit. Otherwise it runs sql as a raw query with whereValues. Table wins
     * when both are present, and it returns null when neither is present.
     */
    @UniJSMethod(uiThread = false)
    public Map query(JSONObject options) {
        if (db == null || !db.isOpen() || options == null) return null;
        Cursor cursor = null;
        String table = options.getString("table");
        String sql = options.getString("sql");
        if (!TextUtils.isEmpty(table)) {
            String[] columns = getStringArray(options, "columns");
            String selection = options.getString("where");
            String[] selectionArgs = getStringArray(options, "whereValues");
            String groupBy = options.getString("groupBy");
            String having = options.getString("having");
            String orderBy = options.getString("orderBy");
            String limit = options.getString("limit");

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else if (!TextUtils.isEmpty(sql)) {
            String[] selectionArgs = getStringArray(options, "whereValues");
            cursor = db.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }

        // The cursor is closed even if the conversion throws.
        try {
            return cursorToMap(cursor);
        } finally {
            cursor.close();
        }
    }


    /**
     * Entries hold table, keyValues, where and whereValues. Values are converted as in insert, and
     * the result is one boolean per entry.
     */
    @UniJSMethod(uiThread = false)
    public Map update(JSONObject options) {
        if (db == null || !db.isOpen() || options == null) return null;
        JSONArray sqls = options.getJSONArray("sqls");
        if (sqls == null || sqls.size() <= 0) return null;

        List<Boolean> _execuResults = new ArrayList<>();

        Boolean _transaction = options.getBoolean("transaction");
        boolean transaction = false;
        if (_transaction != null) {
            transaction = _transaction;
        }

        int size = sqls.size();

        boolean hasError = false;
        if (transaction) {
            db.beginTransaction();
        }

        try {
            for (int i = 0; i < size; i++) {
                JSONObject sql = sqls.getJSONObject(i);
                if (sql == null) {
                    hasError = true;
                    _execuResults.add(false);
                    continue;
                }

                String table = sql.getString("table");
                if (TextUtils.isEmpty(table)) {
                    hasError = true;
                    _execuResults.add(false);
                    continue;
                }

                ContentValues values = new ContentValues();
                JSONObject keyValues = sql.getJSONObject("keyValues");
                String where = sql.getString("where");
                // Read from the entry itself, not from the top-level options.
                String[] selectionArgs = getStringArray(sql, "whereValues");


                if (keyValues != null && keyValues.keySet().size() > 0) {
                    Set<String> keySet = keyValues.keySet();
                    for (String key : keySet) {
                        Object o = keyValues.get(key);
                        if (o != null) {
                            if (o instanceof String) {
                                values.put(key, (String) o);
                            } else if (o instanceof Integer) {
                                values.put(key, (Integer) o);
                            } else if (o instanceof Boolean) {
                                values.put(key, (Boolean) o);
                            } else if (o instanceof Float) {
                                values.put(key, (Float) o);
                            } else if (o instanceof Double) {
                                values.put(key, (Double) o);
                            } else if (o instanceof Long) {
                                values.put(key, (Long) o);
                            } else if (o instanceof Short) {
                                values.put(key, (Short) o);
                            } else if (o instanceof Byte) {
                                values.put(key, (Byte) o);
                            } else if (o instanceof BigDecimal) {
                                values.put(key, ((BigDecimal) o).doubleValue());
                            }
                        } else {
                            values.putNull(key);
                        }
                    }
                }

                int result = db.update(table, values, where, selectionArgs);
                // Only exactly one changed row counts as success, so a statement matching several
                // rows records false.
                if (result == 1) {
                    _execuResults.add(true);
                } else {
                    hasError = true;
                    _execuResults.add(false);
                }
                // Logs each entry's affected row count at error level.
                Log.e(tag, "更新结果:" + result);
            }

            if (transaction) {
                if (!hasError) {//查询过程中未出现Error，进行事务提交
                    db.setTransactionSuccessful();
                }
            }
        } finally {
            if (transaction) {
                db.endTransaction();
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("execuResults", _execuResults);
        return data;
    }


    /**
     * Builds {columnNames, data}, where data holds one list per row in column order. For example,
     * rows (1, "a") and (2, "b") give [[1, "a"], [2, "b"]], with integers as Long. A null or empty
     * cursor yields an empty map without either key.
     */
    Map cursorToMap(Cursor cursor) {
        Map<String, Object> data = new HashMap<>();

        if (cursor != null && cursor.getCount() > 0) {
            String[] columnNames = cursor.getColumnNames();

            // A result without columns returns the empty map.
            if (columnNames == null || columnNames.length <= 0) {
                cursor.close();
                return data;
            }

            int columnNameLength = columnNames.length;
            data.put("columnNames", columnNames);
            List<List<Object>> results = new ArrayList<>();
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursor.moveToNext()) {
                List<Object> result = new ArrayList<>();
                for (int columnIndex = 0; columnIndex < columnNameLength; columnIndex++) {
                    int columnType = cursor.getType(columnIndex);
                    // Codes follow Cursor.FIELD_TYPE_*: 0 NULL, 1 INTEGER, 2 FLOAT, 3 STRING, 4
                    // BLOB. INTEGER is read with getLong and FLOAT with getDouble.
                    switch (columnType) {
                        case Cursor.FIELD_TYPE_NULL:
                            result.add(null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            result.add(cursor.getLong(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            result.add(cursor.getDouble(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            result.add(cursor.getString(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            result.add(cursor.getBlob(columnIndex));
                            break;
                    }
                }
                results.add(result);
            }
            cursor.close();
            data.put("data", results);
        }
        return data;
    }

    /**
     * Returns null when the key is missing or the array is empty.
     */
    String[] getStringArray(JSONObject object, String key) {
        JSONArray jsonArray = object.getJSONArray(key);
        return converToStringArray(jsonArray);
    }

    /**
     * Converts each element with getString, so [1, "x"] becomes {"1", "x"} and null elements stay
     * null. An empty or missing array returns null instead of a zero-length array.
     */
    public String[] converToStringArray(JSONArray array) {
        if (array == null || array.size() <= 0) return null;

        String[] strings = new String[array.size()];

        for (int j = 0; j < array.size(); j++) {
            String string = array.getString(j);
            if (string != null) {
                strings[j] = string;
            }
        }
        return strings;
    }


    /**
     * Null when the module's context is not an Activity.
     */
    Activity getActivity() {
        Context context = getContext();
        if (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * Context of the uni-app instance hosting this module.
     */
    Context getContext() {
        return mUniSDKInstance.getContext();
    }
}
