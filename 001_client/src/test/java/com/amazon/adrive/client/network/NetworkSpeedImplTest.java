/*
 * Feeds six rising cumulative byte counts with short sleeps between them and checks that a
 * positive speed is then reported.
 */
package com.amazon.adrive.client.network;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The junit testcase for class NetworkSpeedImpl.
 *
 */
public class NetworkSpeedImplTest {

	/**
	 * A window of 200 with a delay of 5 means the six samples below are just enough, since more
	 * than 5 must be held before any speed is computed.
	 */
	NetworkSpeed networkSpeed = new NetworkSpeedImpl(200,5);
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetSpeed() {
		networkSpeed.add(200);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		networkSpeed.add(300);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		networkSpeed.add(500);
		// Added without a sleep, so it may share a millisecond with the previous sample; it is
		// still kept because its count is larger.
		networkSpeed.add(700);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		networkSpeed.add(800);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		networkSpeed.add(1000);
		// The sleeps total about 140 ms between the first and last samples, so (1000 - 200) * 1000
		// divided by that span is positive.
		Assert.assertTrue("Speed should be greater than zero if more than 5 values", networkSpeed.getSpeed() > 0);
	}

}
