package com.leaf.filemaster.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.databases.myapps.AppsDao;
import com.leaf.filemaster.util.FormatUtils;
import com.pelrenex.android.adsdk.core.ad.Policy;
import com.pelrenex.android.adsdk.db.AdRepository;
import com.pelrenex.android.adsdk.model.AdInfo;
import com.pelrenex.android.adsdk.request.RequestCallbackAdapter;
import com.pelrenex.android.adsdk.request.RequestSender;
import com.pelrenex.android.adsdk.request.http.HttpRequest;
import com.pelrenex.android.adsdk.request.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainProcessStartFillsTheAppsTable() {
        assertTrue(app instanceof LeafApplication);
        // The main process start queues SyncService and then SyncServiceHelper, in that order;
        // each read takes one off the queue.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(SyncServiceHelper.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SyncService service = Robolectric.buildService(SyncService.class, sync).create().get();
        // Callable directly because this test shares the service's package.
        service.onHandleIntent(sync);
        // a second start refills the table instead of adding to it
        service.onHandleIntent(sync);

        // the app itself is the host's launchable app, a user app, stored with systemapp 1
        Cursor apps = AppsDao.queryUserApps(app);
        assertTrue(apps.moveToFirst());
        assertEquals(app.getPackageName(), apps.getString(apps.getColumnIndexOrThrow("package")));
        assertEquals(1, apps.getCount());
        // The host's only installed app is this one, so no system apps are stored.
        assertEquals(0, AppsDao.querySystemApps(app).getCount());
    }

    @Test
    public void appsQueriesFilterByFlagAndStatusInTheirOrder() {
        // Clears the rows written at app start, so only the rows inserted below count.
        AppsDao.resetTable(app);
        insertApp("a", 1, 0, 100);
        insertApp("b", 1, 0, 300);
        insertApp("hidden", 1, 1, 400);
        insertApp("system1", 0, 0, 50);
        insertApp("system2", 0, 0, 10);
        // Status 1 keeps "hidden" out. b both comes after a and has the later updatetime, so
        // either order gives "b,a".
        assertEquals("b,a", packages(AppsDao.queryUserApps(app)));
        // system apps come newest row first
        assertEquals("system2,system1", packages(AppsDao.querySystemApps(app)));
    }

    private void insertApp(String pkg, int systemapp, int status, long updatetime) {
        ContentValues values = new ContentValues();
        values.put("package", pkg);
        values.put("systemapp", systemapp);
        values.put("status", status);
        values.put("updatetime", updatetime);
        AppsDao.insertApp(app, values);
    }

    private static String packages(Cursor cursor) {
        StringBuilder names = new StringBuilder();
        // A new cursor sits before the first row, so moveToNext reads from the start; the cursor
        // is closed afterwards.
        while (cursor.moveToNext()) {
            names.append(names.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow("package")));
        }
        cursor.close();
        return names.toString();
    }

    @Test
    public void syncProcessStoresOneFingerprintPerCameraImage() throws Exception {
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File first = image(camera, "a.jpg", Color.RED);
        File second = image(camera, "b.jpg", Color.BLUE);
        // Outside DCIM/Camera, so it must get no fingerprint.
        File other = image(new File(Environment.getExternalStorageDirectory(), "Pictures"), "c.jpg", Color.GREEN);

        // A process named "<package>:sync" with this pid makes onCreate take the sync process
        // path.
        ActivityManager.RunningAppProcessInfo sync = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":sync", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(sync));
        // Drops the services queued by the main process start, so the next one read comes from
        // this onCreate.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncServiceProcess.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(SyncServiceProcess.class, started).create().get().onHandleIntent(started);

        // Fingerprints are keyed by the md5 of the absolute path.
        assertNotNull(DuplimageDao.getFingerprint(app, FormatUtils.md5(first.getAbsolutePath())));
        assertNotNull(DuplimageDao.getFingerprint(app, FormatUtils.md5(second.getAbsolutePath())));
        assertNull(DuplimageDao.getFingerprint(app, FormatUtils.md5(other.getAbsolutePath())));
    }

    @Test
    public void startsTasksDropTheAdsAtTheDisplayLimit() throws Exception {
        int mdt = Policy.getInstance().getMdt();
        // One ad sits exactly at the limit and one just below it; only the first is dropped.
        AdRepository.getInstance().insertAd(ad(1, mdt));
        AdRepository.getInstance().insertAd(ad(2, mdt - 1));

        app.onCreate();

        // The drop happens asynchronously, so this polls for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; AdRepository.getInstance().hasAd(1) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse(AdRepository.getInstance().hasAd(1));
        assertTrue(AdRepository.getInstance().hasAd(2));
    }

    @Test
    public void anErrorReplyWithoutBodyReachesOnError() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // An array, so the anonymous callback can store the error.
        final Exception[] error = new Exception[1];
        try {
            RequestSender.getInstance().get("http://127.0.0.1:" + server.getAddress().getPort() + "/ads", new RequestCallbackAdapter() {
                @Override
                public void onError(HttpRequest request, Exception e) {
                    error[0] = e;
                }

                @Override
                public void onSuccess(HttpResponse response) {
                }
            });
            for (long end = System.currentTimeMillis() + 10000; error[0] == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                // Idling runs callbacks posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // stop(0) closes the server at once, even when the request failed.
            server.stop(0);
        }
        assertTrue(error[0] instanceof IOException);
    }

    private static AdInfo ad(int id, int displayedTimes) throws Exception {
        // The ad is built from the adid and pkg fields alone.
        AdInfo ad = AdInfo.fromJson(new JSONObject().put("adid", id).put("pkg", "ad.app" + id));
        ad.setDisplayedTimes(displayedTimes);
        return ad;
    }

    private static File image(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        // A 32x32 solid-colour JPEG, enough for a real image file.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
