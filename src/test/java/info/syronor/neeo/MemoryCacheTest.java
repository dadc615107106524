package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The caches that the gateway keeps: one per id, each value until its maximum age. */
public class MemoryCacheTest {

	@Test
	public void aCacheIsRegisteredOnceAndKeepsValuesUntilTheyExpire() throws Exception {
		MemoryCache<String, String> cache = new MemoryCache<String, String>();
		cache.setMaximumAge(200L);
		MemoryCache.putCache("publications", cache);
		try {
			MemoryCache.putCache("publications", new MemoryCache<String, String>());
			fail();
		} catch (CacheException e) {
			assertSame(cache, MemoryCache.getCache("publications"));
		}

		cache.put("q", "hits");
		assertEquals("hits", cache.get("q"));
		Thread.sleep(300);
		assertNull(cache.get("q"));
	}
}
