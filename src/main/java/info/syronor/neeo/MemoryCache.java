package info.syronor.neeo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This cache object maintains a fully in-memory cache using a 
 * {@link HashMap HashMap}, with an expiration time per entry.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryCache<K,V>
{
	private Map<K,V> objects;
	private Map<K,Long> expirationTimes;
	private Long maximumAge;

	/**
	 * This registry is shared by all caches. Lookups and putCache use it under the lock.
	 */
	private static Map<String,MemoryCache> caches =
			new HashMap<String,MemoryCache>();

	/**
	 * A single class-wide lock guards the registry and every cache instance, so operations on
	 * different caches also serialize.
	 */
	private static Object classLock = MemoryCache.class;

	private static Logger logger = Logger.getLogger(MemoryCache.class);

	public MemoryCache()
	{
		objects = new HashMap<K,V>();
		expirationTimes = new HashMap<K,Long>();
		
		// An hour as default
		maximumAge = 1000*60*60L;
	}
	
	public Long getMaximumAge()
	{
		return this.maximumAge;
	}
	public void setMaximumAge(Long maximumAge)
	{
		this.maximumAge = maximumAge;
	}
	
	public static MemoryCache getCache(String id)
	{
		synchronized (classLock)
		{
			return caches.get(id);
		}
	}
	
	public static void putCache(String id,
			MemoryCache cache)
			throws CacheException
	{
		synchronized (classLock)
		{
			// A registered id can never be replaced through this method.
			if (caches.containsKey(id))
			{
				throw new CacheException("Cache with id '" + id + "' already known and cannot overwrite");
			}
			
			caches.put(id, cache);
		}
	}
	
	public V get(K key)
	{
		synchronized(classLock)
		{
			logger.debug("Get object with key '" + key + "' from cache");

			V value = objects.get(key);
			// If wasn't found, return null
			if (value == null) {
				logger.debug("Object with key '" + key + "' not in cache");

				return null;
			}
	
			// If the object has expired, remove it from the cache and return null.
			Date d = new Date();
			Long now = d.getTime();
			Long expirationTime = expirationTimes.get(key);
			logger.debug("Object with key '" + key
					+ "' in cache, with expirationTime = "+ expirationTime + "; now = "+ now);
	
			// An entry is still valid at exactly its expiration millisecond. Expired entries are
			// removed only when they are read.
			if (now.compareTo (expirationTime) <= 0)
			{
				logger.debug("Not expired, returning object");
				
				return value;
			}
			else
			{
				objects.remove(key);
				expirationTimes.remove(key);
				logger.debug("Expired, removed object from cache");
		
				return null;
			}
		}
	}
	
	public void put(K key, V value)
	{
		synchronized(classLock)
		{
			// Put the object in the cache with an expiration date
	
			Date d = new Date();
			Long now = d.getTime();
			// The expiration is fixed at put time, for example now + 3,600,000. Putting the same
			// key again restarts its lifetime.
			Long expirationTime = now + getMaximumAge();
			objects.put (key, value);
			expirationTimes.put (key, expirationTime);
			logger.debug("Put object with key '" + key
					+ "' in cache at " + now
					+ "; expirationTime = "+ expirationTimes.get(key));
		}
	}
}
