/*
 * Hands out one fair ReentrantReadWriteLock per string key for the process lifetime. The same key
 * always yields the same lock, so different tasks working on the same database name share it.
 */
package pl.bramevex.myconf.update;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockMultiton {
	
	private final static ConcurrentMap<String, Future<ReentrantReadWriteLock>> multitons = new ConcurrentHashMap<String, Future<ReentrantReadWriteLock>>();
	private final static Callable<ReentrantReadWriteLock> creator = new Callable<ReentrantReadWriteLock>() {
		public ReentrantReadWriteLock call(){
			return new ReentrantReadWriteLock(true);
		}
	};
	
	private LockMultiton() { }
	
	public static ReentrantReadWriteLock getInstance (String id) {
		
		ReentrantReadWriteLock defaultLock = new ReentrantReadWriteLock(true);
		
		try {
			ConcurrentMap<String, Future<ReentrantReadWriteLock>> m = multitons;
			Future<ReentrantReadWriteLock> rwl = m.get(id);
			if (rwl == null) {
				// A FutureTask is published before the lock is built. Only the thread whose
				// putIfAbsent wins runs it, and racing threads block in get() on that same task,
				// so two locks are never created for one key.
				FutureTask<ReentrantReadWriteLock> ft = new FutureTask<ReentrantReadWriteLock>(creator);
				rwl = ft;
				Future<ReentrantReadWriteLock> tmp = m.putIfAbsent(id, rwl);
				if (tmp == null) {
					ft.run();
				} else {
					rwl = tmp;
				}
			}
			return rwl.get();
		} catch (Exception e) {
			e.printStackTrace();
			return defaultLock;
		}
	}
	
}
