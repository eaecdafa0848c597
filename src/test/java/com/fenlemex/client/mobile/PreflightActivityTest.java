package com.fenlemex.client.mobile;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreflightActivityTest {
    @Test
    public void launcherStartsAndShowsItsStatus() throws Exception {
        Device device = Device.launch().step(100);
        assertTrue(device.activity() instanceof PreflightActivity);
        String checking = new JSONObject(PatchDownloadService.asset(device.application, "launcher-languages.json"))
                .getJSONObject("tr").getString("checking");
        assertTrue(device.screen(), device.screen().startsWith(checking));
    }
}
