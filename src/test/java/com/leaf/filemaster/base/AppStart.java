package com.leaf.filemaster.base;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.leaf.filemaster.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric, doing the host's part and no more: the media provider
 * replacement registered, external storage mounted, the manifest's permissions granted as the installer would, HomeActivity
 * started from the launcher intent, the services the app started run as the system would (a service
 * declared in another process first starts that process), the main looper idled, and a picture of
 * the screen saved to target/screen.png. Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The Robolectric application, created by the runner before the test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<String> startedProcesses = new HashSet<>();

    @Test
    public void start() throws Exception {
        // The media provider is registered before HomeActivity starts.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        // external storage mounted, with the size of the disk it stands on
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts in 4096-byte blocks: 8 GiB of space gives 2,097,152 blocks.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        // Every permission the manifest requests is granted, as on install.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The main process counts as started, so its services do not rerun onCreate.
        startedProcesses.add(app.getPackageName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.getWindow().getDecorView();
        // Setup has laid out the decor view; createBitmap throws on a zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Home screen started; picture saved to " + file.getAbsolutePath());
    }

    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue, including services started by the services it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Equals the package name unless the service declares its own process.
            String process = app.getPackageManager().getServiceInfo(component, 0).processName;
            if (startedProcesses.add(process)) {
                // a new process starts with the application's onCreate, under the process's name
                setProcessName(process);
                app.onCreate();
                // Restores the main process name for the code that runs next.
                setProcessName(app.getPackageName());
            }
            // Every started service is cast to IntentService; any other kind throws
            // ClassCastException here.
            IntentService service = (IntentService) Robolectric.buildService(
                    Class.forName(component.getClassName()).asSubclass(IntentService.class), intent).create().get();
            handle(service, intent);
            service.onDestroy();
        }
    }

    private void setProcessName(String name) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null)));
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection calls it directly on this thread instead of
        // IntentService's worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }
}
