/*
 * Runs SqlitePlugin under Robolectric against a real activity. Each test records what the plugin
 * sends to its DB callback in events, then checks both return values and that traffic. open grants
 * storage permission and runs initDB with table p, so tests that call it start from an open, empty
 * database. rows sends raw SQL through query and turns an empty result into an empty list.
 */
package com.ixlevan.uniplugin.sqlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SqlitePluginTest {

    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Version 1 schema used by open; p's columns cover integer, text and real values for the
     * insert and query tests.
     */
    private static final String CREATE = "{dbName:'t.db',version:1,sqls:["
            + "'CREATE TABLE p (id INTEGER PRIMARY KEY, name TEXT, age INTEGER, score REAL)']}";

    private Activity activity;
    private SqlitePlugin plugin;
    /**
     * Keep-alive calls are stored as the raw object and one-shot calls as a "once" string; every
     * assertion expects only keep-alive traffic.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new SqlitePlugin();
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
        plugin.setDBCallback(new UniJSCallback() {
            public void invoke(Object data) { events.add("once " + data); }
            public void invokeAndKeepAlive(Object data) { events.add(data); }
        });
    }

    private static JSONObject js(String json) {
        return JSON.parseObject(json);
    }

    private void open() {
        shadowOf(activity).grantPermissions(STORAGE);
        plugin.initDB(js(CREATE));
    }

    private List<?> rows(String sql) {
        Map<?, ?> r = plugin.query(js("{sql:\"" + sql + "\"}"));
        return r.isEmpty() ? List.of() : (List<?>) r.get("data");
    }

    private static List<Boolean> results(Map<?, ?> r) {
        @SuppressWarnings("unchecked") List<Boolean> l = (List<Boolean>) r.get("execuResults");
        return l;
    }

    @Test
    public void initDBCreatesThenUpgrades() {
        open();
        assertEquals("[{opt=onCreate}, {opt=onOpen}]", events.toString());
        assertEquals(List.of(), rows("SELECT * FROM p"));

        events.clear();
        // Reopening the same file at a higher version reports onUpgrade with both versions, then
        // onOpen. Going from 1 to 3 is one event, not one per step.
        plugin.initDB(js("{dbName:'t.db',version:3,sqls:['CREATE TABLE q (a)']}"));
        assertEquals(2, events.size());
        assertEquals(Map.of("opt", "onUpgrade", "oldVersion", 1, "newVersion", 3), events.get(0));
        assertEquals(Map.of("opt", "onOpen"), events.get(1));
    }

    @Test
    public void initDBWaitsForStoragePermission() {
        ShadowActivity shadow = shadowOf(activity);
        plugin.initDB(js(CREATE));
        assertEquals(false, plugin.isOpen().get("isOpen"));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(SqlitePlugin.REQ_PERMISSION_CODE, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        // A partly denied result, and a full grant under another request code (7), are both
        // ignored: nothing opens and no callback fires.
        plugin.onRequestPermissionsResult(SqlitePlugin.REQ_PERMISSION_CODE, STORAGE, new int[]{g, d});
        plugin.onRequestPermissionsResult(7, STORAGE, new int[]{g, g});
        assertEquals(false, plugin.isOpen().get("isOpen"));
        assertTrue(events.isEmpty());

        // Only a full grant under REQ_PERMISSION_CODE completes the pending initDB, with the usual
        // create and open events.
        plugin.onRequestPermissionsResult(SqlitePlugin.REQ_PERMISSION_CODE, STORAGE, new int[]{g, g});
        assertEquals(true, plugin.isOpen().get("isOpen"));
        assertEquals("[{opt=onCreate}, {opt=onOpen}]", events.toString());
    }

    @Test
    public void createTableAndExecSQLBatches() {
        open();
        plugin.createTable(js("{sqls:['CREATE TABLE t (v TEXT NOT NULL)']}"));
        plugin.execSQL(js("{sqls:[\"INSERT INTO t VALUES ('a')\",\"INSERT INTO t VALUES ('b')\"]}"));
        assertEquals(2, rows("SELECT v FROM t").size());

        // In a transaction, the second insert's NOT NULL failure also undoes the first, so the
        // count stays 2. Without one, as in the next call, 'c' stays and only the NULL row is
        // lost, giving 3.
        plugin.execSQL(js("{transaction:true,sqls:[\"INSERT INTO t VALUES ('c')\",'INSERT INTO t VALUES (NULL)']}"));
        assertEquals(2, rows("SELECT v FROM t").size());
        plugin.execSQL(js("{sqls:[\"INSERT INTO t VALUES ('c')\",'INSERT INTO t VALUES (NULL)']}"));
        assertEquals(3, rows("SELECT v FROM t").size());
    }

    @Test
    public void insertUpdateDeleteReportPerEntry() {
        open();
        // Results are one boolean per entry. An entry with no table fails alone without stopping
        // the others, and a JSON null is stored as SQL NULL.
        Map<?, ?> r = plugin.insert(js("{sqls:[{table:'p',keyValues:{name:'ann',age:30,score:2.5}},"
                + "{table:'p',keyValues:{name:'bob',age:30,score:null}},{keyValues:{name:'x'}}]}"));
        assertEquals(List.of(true, true, false), results(r));
        assertEquals("[[ann, 30, 2.5], [bob, 30, null]]", rows("SELECT name, age, score FROM p ORDER BY id").toString());

        // A transactional insert runs past a failing entry and reports true, false, true, yet
        // undoes everything, so the row count stays 2.
        r = plugin.insert(js("{transaction:true,sqls:[{table:'p',keyValues:{name:'c'}},{keyValues:{}},"
                + "{table:'p',keyValues:{name:'d'}}]}"));
        assertEquals(List.of(true, false, true), results(r));
        assertEquals(2, rows("SELECT * FROM p").size());

        // Entries run in order, so the second sees the first: ann goes from 30 to 31, then every
        // row aged 31 becomes 40.
        r = plugin.update(js("{sqls:[{table:'p',keyValues:{age:31},where:'name=?',whereValues:['ann']},"
                + "{table:'p',keyValues:{age:40},where:'age=?',whereValues:[31]}]}"));
        assertEquals(List.of(true, true), results(r));
        // The second entry reports false and the whole transaction is undone, so ann stays 40 even
        // though the first entry reported true.
        r = plugin.update(js("{transaction:true,sqls:[{table:'p',keyValues:{age:1},where:'name=?',whereValues:['ann']},"
                + "{table:'p',keyValues:{age:2},where:'age>0'}]}"));
        assertEquals(List.of(true, false), results(r));
        assertEquals("[[40], [30]]", rows("SELECT age FROM p ORDER BY id").toString());

        // A delete that matches no row ('zed') reports false, and inside a transaction that also
        // undoes ann's delete, leaving 2 rows.
        r = plugin.delete(js("{transaction:true,sqls:[{table:'p',where:'name=?',whereValues:['ann']},"
                + "{table:'p',where:'name=?',whereValues:['zed']}]}"));
        assertEquals(List.of(true, false), results(r));
        assertEquals(2, rows("SELECT * FROM p").size());
        // Without a transaction, the delete of ann stays even though the tableless entry fails,
        // leaving only bob.
        r = plugin.delete(js("{sqls:[{table:'p',where:'name=?',whereValues:['ann']},{where:'1'}]}"));
        assertEquals(List.of(true, false), results(r));
        assertEquals("[[bob]]", rows("SELECT name FROM p").toString());
    }

    @Test
    public void throwingStatementEndsTheTransaction() {
        open();
        plugin.execSQL(js("{sqls:[\"INSERT INTO p (id, name) VALUES (1, 'a'), (2, 'b')\"]}"));
        // These statements throw instead of reporting false: giving row 2 the id 1 breaks the
        // primary key, and a missing column fails the delete.
        assertThrows(SQLiteException.class, () -> plugin.update(js("{transaction:true,sqls:["
                + "{table:'p',keyValues:{name:'c'},where:'id=1'},{table:'p',keyValues:{id:1},where:'id=2'}]}")));
        assertThrows(SQLiteException.class, () -> plugin.delete(js("{transaction:true,sqls:["
                + "{table:'p',where:'id=1'},{table:'p',where:'nocol=1'}]}")));
        plugin.execSQL(js("{sqls:[\"INSERT INTO p (id, name) VALUES (3, 'd')\"]}"));
        plugin.initDB(js(CREATE));
        // Row 1 is still 'a', neither renamed nor deleted, so both throwing transactions were
        // rolled back. The plain insert of 'd' afterwards survives a reopen by initDB.
        assertEquals("[[a], [b], [d]]", rows("SELECT name FROM p ORDER BY id").toString());
    }

    @Test
    public void queryByTableOrSql() {
        open();
        plugin.execSQL(js("{sqls:[\"INSERT INTO p (name, age) VALUES ('a', 20), ('b', 20), ('c', 30), ('d', 40)\"]}"));

        // Table form: ages below 35 group into 20 (two rows) and 30 (one). DESC puts 30 first, and
        // limit 1 keeps only [30, 1].
        Map<?, ?> r = plugin.query(js("{table:'p',columns:['age','count(*) AS n'],where:'age<?',whereValues:[35],"
                + "groupBy:'age',having:'n>0',orderBy:'age DESC',limit:1}"));
        assertArrayEquals(new String[]{"age", "n"}, (String[]) r.get("columnNames"));
        assertEquals("[[30, 1]]", r.get("data").toString());

        r = plugin.query(js("{sql:'SELECT name FROM p WHERE age = ? ORDER BY name',whereValues:[20]}"));
        assertEquals("[[a], [b]]", r.get("data").toString());
        // No matching rows gives an empty map, while a query with neither table nor sql gives
        // null.
        assertEquals(Map.of(), plugin.query(js("{table:'p',where:'age>99'}")));
        assertNull(plugin.query(js("{where:'age>0'}")));

        plugin.insert(js("{sqls:[{table:'p',keyValues:{name:'e',age:1700000000000,score:0.1}}]}"));
        // Values keep their type when read back: a number beyond int range returns as a Long and a
        // real as a Double.
        assertEquals(List.of(List.of(1700000000000L, 0.1)), rows("SELECT age, score FROM p WHERE name='e'"));
        assertEquals("[[a, b]]", rows("SELECT x.name, y.name FROM p x JOIN p y ON y.id = x.id + 1 LIMIT 1").toString());
    }

    @Test
    public void stateAndClose() {
        assertEquals(false, plugin.isOpen().get("isOpen"));
        assertNull(plugin.getDBPath());
        shadowOf(activity).grantPermissions(STORAGE);
        // Without a dbName, the database is info.db in the activity's database directory.
        plugin.initDB(js("{sqls:['CREATE TABLE t (v)']}"));
        assertEquals(true, plugin.isOpen().get("isOpen"));
        assertEquals(activity.getDatabasePath("info.db").getPath(), plugin.getDBPath());

        plugin.close();
        assertEquals(false, plugin.isOpen().get("isOpen"));
        // After close, statement calls do nothing and the result-returning ones give null. The
        // check at the end that u doesn't exist shows createTable was skipped.
        plugin.createTable(js("{sqls:['CREATE TABLE u (v)']}"));
        plugin.execSQL(js("{sqls:['INSERT INTO t VALUES (1)']}"));
        assertNull(plugin.insert(js("{sqls:[{table:'t',keyValues:{v:2}}]}")));
        assertNull(plugin.update(js("{sqls:[{table:'t',keyValues:{v:2}}]}")));
        assertNull(plugin.delete(js("{sqls:[{table:'t'}]}")));
        assertNull(plugin.query(js("{table:'t'}")));

        // initDB with no statements reopens info.db. t still exists but is empty, showing the
        // insert made after close was dropped.
        plugin.initDB(js("{sqls:[]}"));
        assertEquals(List.of(), rows("SELECT * FROM t"));
        assertEquals(Map.of(), plugin.query(js("{table:'sqlite_master',where:\"name='u'\"}")));
    }
}
