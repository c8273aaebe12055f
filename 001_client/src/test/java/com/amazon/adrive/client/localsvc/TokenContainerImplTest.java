/*
 * JUnit 4 tests for TokenContainerImpl, using the same native and browser keys as the servlet base
 * class. JUnit creates a new test-class instance for each test method, so the tokenContainer field
 * starts empty in every test.
 */
package com.amazon.adrive.client.localsvc;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class TokenContainerImplTest {

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.TokenContainerImpl#isValidToken(java.lang.String)}
	 * .
	 */
	@Ignore
	@Test
	public void testIsValidToken() {

	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.TokenContainerImpl#addToken(java.lang.String, java.lang.String)}
	 * .
	 */
	@Test
	public void testAddToken() {
		// A token is valid only after it has been added; an empty container rejects it.
		Assert.assertFalse("Should be false since no token is in this container", tokenContainer.isValidToken(nativeToken));
		tokenContainer.addToken("native", nativeToken);
		tokenContainer.addToken("browser", cloudToken);
		Assert.assertTrue("Should be true since tokens are added", tokenContainer.isValidToken(cloudToken));
		Assert.assertTrue("Should be true since tokens are added", tokenContainer.isValidToken(nativeToken));
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.TokenContainerImpl#removeToken(java.lang.String)}
	 * .
	 */
	@Test
	public void testRemoveToken() {
		// Reuses testAddToken both as setup and to recheck its assertions; it runs against this
		// test's own container.
		testAddToken(); // ok, Add Tokens firstly.
		// Removing by key invalidates only that key's value; the native token stays valid until
		// its own key is removed.
		tokenContainer.removeToken("browser");
		Assert.assertFalse("Should be false since this token has been removed", tokenContainer.isValidToken(cloudToken));
		Assert.assertTrue("Should be true since this token has not been removed", tokenContainer.isValidToken(nativeToken));
		tokenContainer.removeToken("native");
		Assert.assertFalse("Should be false since this token has been removed", tokenContainer.isValidToken(nativeToken));
	}

	/**
	 * Test method for
	 * {@link com.amazon.adrive.client.localsvc.TokenContainerImpl#removeAll()}.
	 */
	@Test
	public void testRemoveAll() {
		testAddToken();
		// removeAll clears both keys at once.
		tokenContainer.removeAll();
		Assert.assertFalse("Should be false since all tokens have been removed", tokenContainer.isValidToken(cloudToken));
		Assert.assertFalse("Should be false since tokens have been removed", tokenContainer.isValidToken(nativeToken));
	}

	/**
	 * Declared after the tests but initialised per instance before any test method runs.
	 */
	private final TokenContainer tokenContainer = new TokenContainerImpl();
	private final static String nativeToken = "testuser";
	private final static String cloudToken = "cloudtoken";
}
