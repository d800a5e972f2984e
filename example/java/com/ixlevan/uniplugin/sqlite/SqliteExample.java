/*
 * Drives SqlitePlugin through one whole session on a Robolectric activity, printing each result
 * instead of asserting it. It opens a database with one create-table statement and reads the
 * permission request that follows from the activity's shadow. It grants that request and hands the
 * answer to the plugin, then inserts, updates, runs raw SQL, deletes and queries. Last it calls
 * initDB again at version 2 and closes the database. Each call works on the rows the calls before
 * it left behind, so the order of the steps matters.
 */
package com.ixlevan.uniplugin.sqlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Plays the uni-app host: loads SqlitePlugin on a page and calls it as the JS side would. */
@RunWith(RobolectricTestRunner.class)
public class SqliteExample {

    @Test
    public void run() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SqlitePlugin plugin = new SqlitePlugin();
        // Set directly, as a host would, so the plugin holds a UniSDKInstance bound to this
        // activity.
        plugin.mUniSDKInstance = new UniSDKInstance(page);
        // Both invoke forms print the same line, so the output shows every callback whichever form
        // the plugin uses.
        plugin.setDBCallback(new UniJSCallback() {
            public void invoke(Object data) { System.out.println("callback " + data); }
            public void invokeAndKeepAlive(Object data) { System.out.println("callback " + data); }
        });

        plugin.initDB(JSON.parseObject("{dbName:'shop.db',version:1,sqls:['CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, price REAL, qty INTEGER)']}"));
        // The user answers the storage permission dialog; the host hands the answer to the module.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        System.out.println("permission asked " + Arrays.toString(asked.requestedPermissions));
        shadowOf(page).grantPermissions(asked.requestedPermissions);
        // One result per requested permission, so results line up index by index with
        // requestedPermissions.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        plugin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        System.out.println("isOpen " + plugin.isOpen() + " path " + plugin.getDBPath());

        // Both rows go in one transaction: pen at 1.5 with qty 10, and ink at 4.25 with qty 3.
        System.out.println("insert " + plugin.insert(JSON.parseObject("{transaction:true,sqls:["
                + "{table:'item',keyValues:{name:'pen',price:1.5,qty:10}},{table:'item',keyValues:{name:'ink',price:4.25,qty:3}}]}")));
        // Only the pen row matches name=?, so its qty goes from 10 to 9.
        System.out.println("update " + plugin.update(JSON.parseObject("{sqls:[{table:'item',keyValues:{qty:9},where:'name=?',whereValues:['pen']}]}")));
        // Raw SQL adds the pad row with qty 0, which the delete below then matches.
        plugin.execSQL(JSON.parseObject("{sqls:[\"INSERT INTO item (name, price, qty) VALUES ('pad', 2.0, 0)\"]}"));
        // With pen at qty 9, ink at 3 and pad at 0, only pad matches qty=0, so one row is removed.
        System.out.println("delete " + plugin.delete(JSON.parseObject("{sqls:[{table:'item',where:'qty=?',whereValues:[0]}]}")));
        // price>1 keeps pen (1.5) and ink (4.25), and price DESC puts ink first; limit 5 does not
        // cut either row.
        print("query table", plugin.query(JSON.parseObject("{table:'item',columns:['name','price','qty'],where:'price>?',whereValues:[1],orderBy:'price DESC',limit:5}")));
        // With pen and ink left, n is 2 and total is 9+3=12.
        print("query sql", plugin.query(JSON.parseObject("{sql:'SELECT count(*) AS n, sum(qty) AS total FROM item'}")));

        // Same file at a higher version and with no sqls, which SQLiteOpenHelper reports as an
        // upgrade from 1 to 2 rather than a create.
        plugin.initDB(JSON.parseObject("{dbName:'shop.db',version:2}"));
        plugin.close();
        System.out.println("closed; isOpen " + plugin.isOpen());
    }

    private static void print(String what, java.util.Map<?, ?> result) {
        // columnNames is cast to String[], so any other array type in the result throws
        // ClassCastException here.
        System.out.println(what + " columns " + Arrays.toString((String[]) result.get("columnNames")) + " rows " + result.get("data"));
    }
}
