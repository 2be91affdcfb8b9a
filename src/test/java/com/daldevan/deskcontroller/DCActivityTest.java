package com.daldevan.deskcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DCActivityTest
{
    private Intent launch;
    private ActivityController<? extends DCActivity> controller;
    private DCActivity activity;

    /** Starts the app as Android does, from its package's launch intent. */
    @Before
    public void start() throws Exception
    {
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldevan.deskcontroller");
        Class<? extends DCActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(DCActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        ShadowLog.clear();
    }

    /** What the native side's stand-in received, the calls that begin with prefix. */
    static List<String> received(String prefix)
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeSide.TAG)) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    @Test
    public void startsFromLauncherIntentAndStops()
    {
        assertEquals(DCActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
