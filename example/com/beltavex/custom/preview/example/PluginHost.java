package com.beltavex.custom.preview.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltavex.custom.preview.CustomCrop;
import com.beltavex.custom.preview.CustomPreview;
import com.google.common.util.concurrent.ListenableFuture;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * The start: does the uni-app host's part under Robolectric. It builds a page with both
 * components, then runs the calls in the file named by -Dcalls, one a line:
 * "preview.METHOD args..." / "crop.METHOD args...", "grant" / "deny", "pause" / "resume" /
 * "destroy", "wait N". Each reply is printed as JSON, as the host's JS bridge hands it on.
 * mvn -B -q test -Dtest=PluginHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    public FragmentActivity page;
    public CustomPreview preview;
    public CustomCrop crop;
    public final List<JSONObject> replies = new ArrayList<>();
    /**
     * Prints each reply and keeps it for tests. Each reply is cast to JSONObject.
     */
    private final JSCallback callback = data -> {
        System.out.println(JSON.toJSONString(data));
        replies.add((JSONObject) data);
    };
    /**
     * The component whose call raised the pending permission request. The next grant or deny
     * answers it.
     */
    private UniComponent<?> asking;
    /**
     * Null once answered, so a grant or deny with no new request fails.
     */
    private ShadowActivity.PermissionsRequest request;

    /** A page with both components on it, CameraX configured and the camera stand-in installed. */
    public static PluginHost start() throws Exception {
        PluginHost host = new PluginHost();
        // Must come before CameraX is configured and started.
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig());
        // Waits for CameraX to be up, as it is in a running app before the page calls the plug-in.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get(30, TimeUnit.SECONDS);
        // setup() brings the activity up to resumed before the components are built.
        host.page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(host.page);
        host.preview = new CustomPreview(instance, null, new AbsComponentData());
        host.crop = new CustomCrop(instance, null, new AbsComponentData());
        LinearLayout layout = new LinearLayout(host.page);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (View view : new View[]{host.preview.createViewImpl(), host.crop.createViewImpl()}) {
            // Height 0 with weight 1: the two views share the page equally.
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        host.page.setContentView(layout);
        host.settle();
        return host;
    }

    /** Shuts CameraX down, so that the next page in this process can configure it anew. */
    public void stop() throws Exception {
        preview.onActivityDestroy();
        // Shutdown completes through the main looper, so the looper keeps running until it is
        // done.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.getInstance(page).get().shutdownAsync();
        while (!shutdown.isDone()) settle();
    }

    @Test
    public void run() throws Exception {
        PluginHost host = start();
        // -Dcalls must be set; without it there is no path to read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                host.call(line);
            } catch (Throwable e) {
                // A failing line is printed after "!" and the run goes on. Reflection's wrapper is
                // unwrapped to show the method's own exception.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    /** Runs one line of calls, then the main looper until idle. */
    public void call(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "grant":
            case "deny":
                boolean grant = words[0].equals("grant");
                // Permissions are granted before the callback runs, so checks made inside it
                // already see them.
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                ((ActivityCompat.OnRequestPermissionsResultCallback) asking).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                request = null;
                break;
            case "pause":
                preview.onActivityPause();
                crop.onActivityPause();
                break;
            case "resume":
                preview.onActivityResume();
                crop.onActivityResume();
                break;
            case "destroy":
                preview.onActivityDestroy();
                crop.onActivityDestroy();
                break;
            case "wait":
                // Real time and looper time both advance in 100 ms steps. For example, "wait 2" is
                // 20 steps, 2 s each.
                for (int i = 0; i < Integer.parseInt(words[1]) * 10; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                break;
            default:
                String[] target = words[0].split("\\.");
                // Any prefix other than "preview" goes to crop.
                UniComponent<?> component = target[0].equals("preview") ? preview : crop;
                // Compared by identity after the call, to tell whether this call raised a new
                // request.
                ShadowActivity.PermissionsRequest before = shadowOf(page).getLastRequestedPermission();
                try {
                    invoke(component, target[1], Arrays.copyOfRange(words, 1, words.length));
                } finally {
                    if (shadowOf(page).getLastRequestedPermission() != before) {
                        request = shadowOf(page).getLastRequestedPermission();
                        asking = component;
                    }
                }
        }
        settle();
    }

    /** Calls the component's JS method of that name, each word converted to its parameter's type. */
    private void invoke(UniComponent<?> component, String name, String[] words) throws Exception {
        // The first public @UniJSMethod with that name is used, and getMethods() returns methods
        // in no set order.
        for (Method method : component.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // JSCallback parameters take no word; the others take words in order. For example,
            // "init 4 0" fills (int, int, JSCallback) with 4, 0 and the callback. Too few words
            // throws.
            for (int i = 0, word = 0; i < types.length; i++) {
                if (types[i] == JSCallback.class) args[i] = callback;
                else if (types[i] == int.class) args[i] = Integer.parseInt(words[word++]);
                else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(words[word++]);
                else args[i] = words[word++];
            }
            method.invoke(component, args);
            return;
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until it stays idle, giving CameraX's threads time to post results. */
    public void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops after 20 idle checks in a row (about 0.5 s of quiet), or after 500 rounds (about
        // 12.5 s).
        for (int quiet = 0, i = 0; quiet < 20 && i < 500; i++) {
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
            Thread.sleep(25);
        }
    }
}
