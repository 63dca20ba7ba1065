/*
 * Acts as a single-instance guard: each call takes an exclusive operating-system file lock on a
 * path, without waiting, and records the file, lock and optional service in a static map keyed by
 * that path. On success, both lock methods register a shutdown hook that releases the lock, closes
 * the file and deletes it. The socket variant also starts the given service on a daemon thread and
 * stops it in its hook. releaseLock frees these handles early for a path that a lock call already
 * locked.
 */
package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;

import org.slf4j.Logger;

public class LockApplication {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	
	/**
	 * Holds the open handles for one locked path so releaseLock can free them; stoppable is null
	 * for entries made by lockInstance.
	 */
	static final class LockEntry{
		
		private File file;
		private RandomAccessFile raf;
		private FileLock lock;
		private Stoppable stoppable;
		
		public LockEntry(File file, RandomAccessFile raf, FileLock lock, Stoppable stoppable) {
			super();
			this.file = file;
			this.raf = raf;
			this.lock = lock;
			this.stoppable = stoppable;
		}
		
		
		public final Stoppable getStoppable() {
			return stoppable;
		}


		public final File getFile() {
			return file;
		}
		public final RandomAccessFile getRaf() {
			return raf;
		}
		public final FileLock getLock() {
			return lock;
		}
	}

	
	/**
	 * Keyed by the exact path string passed in, so a release must use the same string; a second
	 * successful lock on one path replaces the earlier entry.
	 */
	private static HashMap<String,LockEntry> lockedFiles = new HashMap<String,LockEntry>();

	
	public static boolean lockInstance(final String path){
		final File file;
		final RandomAccessFile raf;
		final FileLock lock;
		
		try {
			file = new File(path);  
			
			raf = new RandomAccessFile(file, "rw");  
			
			// tryLock returns null instead of blocking when another process holds the lock, which
			// is how a running instance is detected and reported as false.
			lock = raf.getChannel().tryLock();  
			
			if (lock != null){
				
				lockedFiles.put(path, new LockEntry(file, raf, lock, null));
				
				Runtime.getRuntime().addShutdownHook(new Thread() {  
					
					@Override
					public void run() {  
						
						try {
							lock.release();  
							
							raf.close();  
							
							file.delete();  
						} catch (Exception e) {
							logger.error("Unable to remove lock file: " + path, e);
						}  
					}  
				});  
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error("Unable to create and/or lock file: ", e);
			return false;
		}
	}
	

	
	public static void releaseLock(final String path){
		LockEntry entry = lockedFiles.remove(path);
		try {
			// Nothing is released, and the service is not stopped, when the lock file is already
			// gone from disk.
			if (entry.getFile().exists()){
				entry.getLock().release();  

				entry.getRaf().close();  

				entry.getFile().delete();  
				
				if (entry.getStoppable() != null)
					entry.getStoppable().stop();
				
			}
		} catch (Exception e) {
			
			logger.error("Unable to remove lock file: " + path, e);
		}  
		
	}
	

	
	public static boolean lockInstanceSocket(final String path, final Stoppable service){
		final File file;
		final RandomAccessFile raf;
		final FileLock lock;
		
		try {
			file = new File(path);  
			
			raf = new RandomAccessFile(file, "rw");  
			
			lock = raf.getChannel().tryLock();  
			
			if (lock != null){
				
				lockedFiles.put(path, new LockEntry(file, raf, lock, service));
				
				// The thread is a daemon, so the service alone cannot keep the JVM running; the
				// shutdown hook below calls stop on it.
				Thread tread = new Thread(service);
				tread.setDaemon(true);
				tread.start();
				
				
				Runtime.getRuntime().addShutdownHook(new Thread() {  
					
					@Override
					public void run() {  
						
						try {
							lock.release();  
							
							raf.close();  
							
							file.delete();  
							
							service.stop();
						} catch (Exception e) {
							logger.error("Unable to remove lock file: " + path, e);
						}  
					}  
				});  
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error("Unable to create and/or lock file: ", e);
			return false;
		}
	}
}
