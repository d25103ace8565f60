/*
 * Drives LocationTask directly on the headless phone, calling run by hand and checking its state,
 * position and fix time after each step.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** LocationTask's states: 2 fix, 4 forget, 5 connecting. */
public class LocationTaskTest {

	@BeforeClass
	public static void phone() {
		Phone.device();
		System.setProperty("comm.COM7", "stubs/data/route.nmea");
	}

	@Test
	public void comPortFixThenAnotherMethodForgetsIt() {
		LocationTask task = new LocationTask();
		task.setLocationMethod(3);
		task.setCommPort("COM7");
		task.setBaudRate(4800);
		task.run();
		// The first run only connects; the second reads a fix from COM7.
		assertEquals(5, task.state);
		task.run();
		assertEquals(2, task.state);
		assertEquals("52.5020000", task.latitude);
		assertEquals("13.3723332", task.longitude);
		assertEquals("120000.00", task.fixTime);

		task.setLocationMethod(1);
		// Changing the method forgets the fix at once, and the next run reconnects with no
		// position.
		assertEquals(4, task.state);
		task.run();
		assertEquals(5, task.state);
		assertNull(task.latitude);
	}

	@Test
	public void internalGpsFixOnlyWhileTheProviderIsAvailable() throws Exception {
		LocationTask task = new LocationTask();
		task.setLocationMethod(1);
		task.run();
		task.run();
		// Without the location.route property no fix arrives, so the task stays connecting.
		assertEquals(5, task.state);
		assertNull(task.latitude);

		System.setProperty("location.route", "stubs/data/route.txt");
		task = new LocationTask();
		task.setLocationMethod(1);
		task.run();
		task.run();
		// Leaves time for a position to arrive before the third run.
		Thread.sleep(500);
		task.run();
		assertEquals(2, task.state);
		assertEquals("52.502", task.latitude);
		System.clearProperty("location.route");
	}
}
