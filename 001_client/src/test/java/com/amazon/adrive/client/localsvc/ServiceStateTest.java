/*
 * JUnit 4 tests for ServiceState; setUp builds a fresh instance before each test and tearDown
 * drops it, so every test starts from Offline with reason SignedOut.
 */
package com.amazon.adrive.client.localsvc;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class ServiceStateTest {

	ServiceState state = null;

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
		state = new ServiceState();
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception {
		state = null;
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.ServiceState#setOfflineState(com.amazon.adrive.client.localsvc.ServiceState.OfflineState)}
	 * .
	 */
	@Test
	public void testSetOfflineState() {
		// Covers each of the three offline reasons, checking that every one forces the state to
		// Offline.
		for(ServiceState.OfflineState ofState : ServiceState.OfflineState.values()) {
			state.setOfflineState(ofState);
			Assert.assertEquals("ServiceState should be Offline", state.getServiceState(), ServiceState.State.Offline); 
		}
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.ServiceState#setServiceState(com.amazon.adrive.client.localsvc.ServiceState.State)}
	 * .
	 */
	@Test
	public void testSetServiceState() {
		// Sets each of the five states in turn on one instance, so each call must replace the
		// previous value.
		for(ServiceState.State sState : ServiceState.State.values()) {
			state.setServiceState(sState);
			Assert.assertEquals("Service State should be " + sState.toString(), sState, state.getServiceState());
		}
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.ServiceState#getServiceState()}.
	 */
	@Ignore
	@Test
	public void testGetServiceState() {
		
	}

	/**
	 * Test method for {@link com.amazon.adrive.client.localsvc.ServiceState#toString()}.
	 */
	@Test
	public void testToString() {
		final String jsonStr = "{ \"state\" : \"Offline\", \"msg\" : \"Cloud Drive - No network connection\" }";
		// Compares the exact rendered text, including spacing, so any change to the format in
		// toString must be mirrored here.
		state.setOfflineState(ServiceState.OfflineState.NoNetwork);
		Assert.assertEquals("Should be equal", jsonStr, state.toString());
		// Switching to Normal after an offline reason shows that the Normal message replaces the
		// stored NoNetwork message.
		state.setServiceState(ServiceState.State.Normal);
		Assert.assertEquals("{ \"state\" : \"Normal\", \"msg\" : \"Calculate transfer status\" }", state.toString());
	}

}
