package com.alvatec.aces;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device sync's "Find Other Devices" scans a whole /24, so this test runs only through
 * scripts/sync-scan.sh, inside network namespaces of its own, with the other instance on 10.9.9.2.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncScan {

	@Test
	public void scanListsTheOtherInstance() throws Exception {
		if (!SyncJobsTest.inOwnNamespace())
			throw new AssertionError("run through scripts/sync-scan.sh");
		SyncJobsTest.wifi("10.9.9.1");
		SyncJobsTest.peer("plain");
		ActivityManualDeviceSync a = SyncJobsTest.screen();
		// with no IPv4 address there is nothing to scan, and a later scan still runs
		Runtime.getRuntime().exec("ip addr del 10.9.9.1/24 dev aces0").waitFor();
		a.findViewById(R.id.findOtherDevices).performClick();
		Runtime.getRuntime().exec("ip addr add 10.9.9.1/24 dev aces0").waitFor();
		a.findViewById(R.id.findOtherDevices).performClick();
		ListView found = (ListView) a.findViewById(R.id.foundDevicesList);
		long end = System.currentTimeMillis() + 60000;
		while (found.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			SyncJobsTest.idle();
		}
		assertEquals("Peer Device", found.getAdapter().getItem(0));
	}
}
