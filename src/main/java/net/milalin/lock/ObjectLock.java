/*
 * Provides named locks keyed by string, each recording the id of the thread that took it and the
 * time it was taken. tryLock() makes one non-blocking attempt, lock() repeats it until a wait
 * limit runs out, and unlock() releases a key only for its owning thread. An entry older than the
 * expiry counts as abandoned, so the next tryLock from any thread takes it over. Both maps change
 * only inside synchronized methods, which keeps them in step.
 */
package net.milalin.lock;

import java.util.Hashtable;

public class ObjectLock {
	private Hashtable<String, Long> lock;
	private Hashtable<String, Long> lockTime;
	/**
	 * Expiry for held entries in milliseconds; it defaults to 300000 (five minutes) and is
	 * separate from the wait limit passed to lock().
	 */
	private long overtime;
	public ObjectLock(){
		lock = new Hashtable<String, Long>();
		lockTime = new Hashtable<String, Long>();
		overtime = 5*60*1000;
	}
	/**
	 * 
	 * @param overtime 有些线程可能无法进行正常的unlock，此时可以设置overtime以保证下次lock可以成功，必须大于0
	 */
	public ObjectLock(long overtime){
		lock = new Hashtable<String, Long>();
		lockTime = new Hashtable<String, Long>();
		if(overtime>0){
			this.overtime = overtime;
		}else{
			this.overtime = 5*60*1000;
		}
	}
	
	public boolean lock(String key){
		// The wait limit is 60000 ms here, which is independent of the entry expiry.
		return lock(key, 60*1000);
	}
	public boolean lock(String key, long overtime){
		if(key==null || key.isEmpty()){
			return false;
		}else{
			if(overtime<=0){
				overtime = 60*1000;
			}
			boolean flag = false;
			long start = System.currentTimeMillis();
			long now = start;
			// Polls every 500 ms until the wait runs out. A 60000 ms wait gives about 120
			// attempts. An interrupt stops polling and stays set on the thread.
			while(now-start<overtime){
				flag = tryLock(key);
				if(flag){
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				now = System.currentTimeMillis();
			}
			return flag;
		}
	}
	public synchronized boolean tryLock(String key){
		if(key==null || key.isEmpty()){
			return false;
		}else{
			// A held key blocks only while it is younger than the expiry; with the default expiry,
			// an entry taken 300001 ms ago is overwritten.
			if(lock.containsKey(key)){
				Long start = lockTime.get(key);
				if(start==null){
					start = 0L;
				}
				// This check does not look at the owner, so the same thread calling again within
				// the expiry also gets false.
				if(System.currentTimeMillis()-start<=overtime){//还未过期，无法加锁
					return false;
				}
			}
			
			long threadId = Thread.currentThread().getId();
			// Overwrites any expired owner, so that thread's later unlock() will return false.
			lock.put(key, threadId);
			lockTime.put(key, System.currentTimeMillis());
			return true;
		}
	}
	public synchronized boolean unlock(String key){
		if(key==null || key.isEmpty()){
			return false;
		}else{
			long threadId = Thread.currentThread().getId();
			Long owner = lock.get(key);
			// Only the recorded thread can release the key; other threads, and keys that were
			// never locked, get false.
			if(owner!=null && owner.longValue()==threadId){
				lock.remove(key);
				lockTime.remove(key);
				return true;
			}else{
				return false;
			}
		}
	}
	
	
}
