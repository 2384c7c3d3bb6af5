/*
 * Robolectric tests of how the app starts. They check that WXEntryActivity is exported, starts
 * MainActivity with action "android.intent.newWin" and finishes. They check that the launcher
 * intent opens MainActivity, whose layout root is a FrameLayout. They also check that onReq and
 * onResp each print the same line.
 */
package com.renletor.ct.app.weixinbiaoqing.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.iman.weixinexpression.MainActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The app's start as WeChat makes it: WXEntryActivity, then the MainActivity that it starts. */
    @Test
    public void openingFromWeChatStartsMainScreen() throws Exception {
        ComponentName entry = new ComponentName(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        // Exported means other apps can start this activity.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entry, 0).exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("android.intent.newWin", started.getAction());
        assertTrue(activity.isFinishing());
        // This output is only printed. Nothing asserts it.
        System.out.println("WXEntryActivity started " + started.getComponent().getShortClassName()
                + " with action " + started.getAction() + " and finished: " + activity.isFinishing());

        // setup() takes the activity through create to resumed and visible, so its layout is
        // inflated.
        Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        System.out.println("MainActivity shows " + contentOf(main).getClass().getSimpleName()
                + " from layout activity_main");
    }

    @Test
    public void launcherOpensMainScreenWithItsLayout() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(contentOf(main) instanceof FrameLayout);
    }

    @Test
    public void callbacksPrintTheirLine() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // System.out is swapped to capture what the callbacks print. It is put back in finally so
        // later output is not lost if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // BaseReq and BaseResp are abstract, so empty anonymous subclasses are used as the
            // arguments.
            activity.onReq(new BaseReq() {});
            activity.onResp(new BaseResp() {});
        } finally {
            System.setOut(out);
        }
        // Both callbacks print this same line, ended by the platform separator as println does.
        String line = "-------收到请求req.getType()------" + System.lineSeparator();
        assertEquals(line + line, printed.toString(StandardCharsets.UTF_8));
    }

    private static Object contentOf(Activity activity) {
        // The first child of android.R.id.content is the root of the inflated layout.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
