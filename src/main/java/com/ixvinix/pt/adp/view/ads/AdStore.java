/*
 * Process-wide key-value store, created lazily as a single instance, that holds ad flags and
 * per-ad-unit parameter maps keyed by ad unit id. The inner AdParams types wrap a HashMap seeded
 * with the ad unit id under "adunitId". The store itself is backed by a ConcurrentHashMap, so
 * passing a null key or value to put throws.
 */
package com.ixvinix.pt.adp.view.ads;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AdStore {
	private ConcurrentHashMap store = new ConcurrentHashMap();
	private static volatile AdStore instance = null;
	
	// Resets the "adsing" flag and returns the stored "bcr" flag.
	public boolean isBcr(){
		AdStore.getInstance().put("adsing", Boolean.valueOf(false));
		Object bcrObj = (Object) this.get("bcr");
		// A stored "bcr" value that is not a Boolean fails this cast with a ClassCastException.
		return (bcrObj != null) ? (Boolean)bcrObj : false;
	}
	
	public class EmptyParams extends AdParams {
		protected EmptyParams() {
			super((String) null);
		}
	}

	public class DefaultParams extends AdParams {
		protected DefaultParams() {
			super((String) null);
		}
	}
	
	public class AdUnitParams extends AdParams {
		public AdUnitParams(String adUnitId) {
			super(adUnitId);
		}
	}
	
	public abstract class AdParams {
		protected HashMap params = null;
		
		protected AdParams(String adUnitId) {
			params = new HashMap();
			params.put("adunitId", adUnitId);
		}
		
		public void put(String key, Object val) {
			params.put(key, val);
		}
		public Object get(String key) {
			return (Object) params.get(key);
		}
		
		/**
		 * Drops the "lam" flag that AdVideoView sets after a tap opens the ad's URL.
		 */
		public void clearLam() {
			params.remove("lam");
		}
	}
	
	private AdStore() {
		
	}
	public void put(String key, Object value) {
		store.put(key, value);
	}
	
	public Object get(String key) {
		return store.get(key);
	}
	
	public void remove(String key) {
		store.remove(key);
	}
	
	public static AdStore getInstance() {
		// Double-checked locking: the volatile field makes the published instance visible to other
		// threads.
		if(instance == null) {
			synchronized(AdStore.class) {
				if(instance == null) {
					instance = new AdStore();
				}
			}
		}
		
		return instance;
	}
}
