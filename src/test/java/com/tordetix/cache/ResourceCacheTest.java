/*
 * Tests ResourceCache's per-host holding and its deferred release. Two distinct hosts share the
 * name "s", and flushDeferred or game mode 2 decides when the entry is actually freed; setUp and
 * tearDown reset the static cache and game mode around each test.
 */
package com.tordetix.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.a.resource.Section;
import com.tordetix.cache2.GameConfig;
import com.tordetix.net.MidpRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ResourceCacheTest {
	/**
	 * Two separate lambdas, so the cache sees two different holders of the same name.
	 */
	private final ComponentHost a = (name, resource) -> { };
	private final ComponentHost b = (name, resource) -> { };

	@Before
	public void setUp() {
		ResourceCache.reset();
		ResourceCache.register("s", new Section());
	}

	@After
	public void tearDown() {
		// gameMode is static, so a test that changes it must not leak it into the next one.
		GameConfig.gameMode = 0;
		ResourceCache.reset();
	}

	@Test
	public void flushFreesADeferredReleaseOnceNoHostHoldsIt() {
		ResourceCache.request(a, "s", false);
		ResourceCache.request(b, "s", false);
		ResourceCache.release(a, "s", false);
		// b still holds "s", so flushing a's deferred release must keep it loaded.
		ResourceCache.flushDeferred();
		assertTrue(ResourceCache.isLoaded("s"));
		ResourceCache.release(b, "s", false);
		ResourceCache.flushDeferred();
		assertFalse(ResourceCache.isLoaded("s"));
	}

	@Test
	public void requestAgainCancelsTheDeferredRelease() {
		ResourceCache.request(a, "s", false);
		ResourceCache.release(a, "s", false);
		// A new request for a name whose release is deferred cancels that deferral.
		ResourceCache.request(b, "s", false);
		// In game mode 2 a release frees at once unless the name is still deferred.
		GameConfig.gameMode = 2;
		ResourceCache.release(b, "s", false);
		// Only the cancelled deferral lets mode 2 free "s" at once here.
		assertFalse(ResourceCache.isLoaded("s"));
	}
}
