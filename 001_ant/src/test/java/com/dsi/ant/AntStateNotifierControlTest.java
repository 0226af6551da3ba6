/*
 * Checks, under Robolectric, that enabling an override, cancelling it and cancelling all send one
 * broadcast each, in call order. Each broadcast must carry the matching RequestMessage action, the
 * sending app's package name and a request id: 7 for the first two and 0 for cancel-all.
 */
package com.dsi.ant;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.dsi.ant.antstatenotifiercontrol.RequestMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AntStateNotifierControlTest {

    @Test
    public void overridesAreBroadcastWithPackageAndRequestId() {
        Application context = RuntimeEnvironment.getApplication();
        AntStateNotifierControl.overrideStateActive(context, 7);
        AntStateNotifierControl.cancelOverrideStateActive(context, 7);
        AntStateNotifierControl.cancelAllOverrideStateActive(context);

        // The shadow records every broadcast the application sent, oldest first, so index i
        // matches the i-th call above.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        String[] actions = {RequestMessage.ACTION_OVERRIDE_ACTIVE_ENABLE,
                RequestMessage.ACTION_OVERRIDE_ACTIVE_CANCEL, RequestMessage.ACTION_OVERRIDE_ACTIVE_CANCEL_ALL};
        int[] ids = {7, 7, 0};
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], sent.get(i).getAction());
            assertEquals(context.getPackageName(), sent.get(i).getStringExtra(RequestMessage.KEY_OVERRIDE_SOURCE_PACKAGE));
            // The default of -1 makes a missing extra fail, so cancel-all must carry the id 0
            // itself.
            assertEquals(ids[i], sent.get(i).getIntExtra(RequestMessage.KEY_OVERRIDE_REQUEST_ID, -1));
        }
    }
}
