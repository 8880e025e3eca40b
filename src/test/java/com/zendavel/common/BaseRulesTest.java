/*
 * Checks three base-library rules under Robolectric: the firmware gate's accept and reject cases,
 * how byte counts and transfer rates turn into size text, and which connective type NetworkCheck
 * reports for Wi-Fi, mobile and no network. The network cases share one ConnectivityManager whose
 * active network the test swaps between asserts.
 */
package com.zendavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.qfilehd.common.component.SummaryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rules of the base library that the jobs rest on: firmware gates, size text, network type. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void firmwareGateAcceptsTheMinimumAndLaterOnly() {
        // The first argument is the minimum and the second the NAS firmware; equal versions pass.
        assertTrue(ErrorCode.validNASFWversion("4.0.0", "4.0.0"));
        assertTrue(ErrorCode.validNASFWversion("4.0.0", "4.3.3"));
        // 4.0.9 is below the 4.1.0 minimum, so the gate stays shut.
        assertFalse(ErrorCode.validNASFWversion("4.1.0", "4.0.9"));
        // A firmware string that cannot be read never opens a gate.
        assertFalse(ErrorCode.validNASFWversion("4.0.0", ""));
    }

    @Test
    public void sizeTextStepsBy1024() {
        assertEquals("0 B", FileSizeConvert.convertToStringRepresentation(0));
        // 1258291 / 1024 / 1024 is about 1.19999, which prints with one decimal as 1.2.
        assertEquals("1.2 MB", FileSizeConvert.convertToStringRepresentation(1258291));
        // The transfer summary drops the fraction of the rate before formatting it.
        assertEquals("1.5 KB/s", new SummaryInfo("3", "1", "0", "2", "1536.7").getTransferRate());
    }

    @Test
    public void connectiveTypeIsTwoOnWifiAndThreeOnMobile() {
        // Robolectric's application hands back a shadowed ConnectivityManager, so the test can set
        // the active network itself.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // networkIsAvailable must run first, because getConnectiveType reports the state that this
        // call recorded.
        assertTrue(NetworkCheck.networkIsAvailable(context));
        assertEquals(2, NetworkCheck.getConnectiveType());

        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkCheck.networkIsAvailable(context));
        assertEquals(3, NetworkCheck.getConnectiveType());

        // Without a network the last-known state is cleared, so wifi-only checks see no Wi-Fi.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // The three checks that follow read the state left by this call.
        assertFalse(NetworkCheck.networkIsAvailable(context));
        assertFalse(NetworkCheck.isAvailable());
        assertEquals(0, NetworkCheck.getConnectiveType());
    }
}
