/*
 * Creates temporary files and directories and records their absolute paths in two
 * insertion-ordered sets, guarded by the class lock that the synchronized static methods also
 * take. Whatever is still registered is deleted newest first, either by
 * disableTmpFileMonitoring(true) or by a JVM shutdown hook. An optional daemon task, started by
 * enableTmpFileMonitoring, runs every ten minutes to drop paths that no longer exist and log the
 * ones left. The returned File objects remove themselves from the file set when their delete
 * succeeds.
 */
package it.sellatec.ellips.util;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class TmpFileUtils {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Insertion order lets cleanup walk the paths in reverse creation order; a duplicate path is
	 * stored once.
	 */
	private static LinkedHashSet<String>
	       tmpFiles = new LinkedHashSet<String>();

	private static LinkedHashSet<String>
	       tmpDirs = new LinkedHashSet<String>();

	/**
	 * Null until monitoring is enabled and again after it is disabled; the shutdown hook checks it
	 * without taking the lock.
	 */
	private static ScheduledExecutorService 
		   scheduler = null;
	
	static {
		// Deletes the registered temporary files and directories on JVM exit
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				deleteRegisteredTmpFiles();
				if (scheduler != null) {
					scheduler.shutdown();
				}
			}
		}));
	}
	
	/**
	 * Idempotent: a second call while a scheduler exists does nothing, so at most one monitoring
	 * task runs.
	 */
	public static synchronized void enableTmpFileMonitoring() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// Daemon threads keep the monitor from holding the JVM open.
					t.setDaemon(true);
					return t;
				}
			});
			// First run at once, then ten minutes after each previous run ends.
			scheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					try {
						// Same lock as the synchronized methods and the registration blocks, so
						// the sets are never iterated while being changed.
						synchronized (TmpFileUtils.class) {
						for (Iterator<String> it = tmpFiles.iterator(); it.hasNext();) {
							String tmpFile = it.next();
							File file = new File(tmpFile);
							// Paths already gone, e.g. deleted by other means, are pruned here,
							// since only a successful File.delete unregisters a file.
							if (!file.exists()) {
								it.remove();
								continue;
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Rimasto File Temporaneo --> {}", tmpFile); //$NON-NLS-1$
							}
						}
						for (Iterator<String> it = tmpDirs.iterator(); it.hasNext();) {
							String tmpDir = it.next();
							File dir = new File(tmpDir);
							if (!dir.exists()) {
								it.remove();
								continue;
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Rimasta Directory Temporanea --> {}", tmpDir); //$NON-NLS-1$
							}
						}
						// Only files are counted in the summary; leftover directories are logged
						// just at debug level.
						if (tmpFiles.size() > 0) {
							logger.info("Rimasti File Temporanei !!! --> {}", tmpFiles.size()); //$NON-NLS-1$
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Nessun File Temporaneo da cancellare"); //$NON-NLS-1$
							}
						}
						}
					} catch (Throwable th) {
						logger.error("Errore Scheduler File Temporanei !!!", th); //$NON-NLS-1$
					}
				}
			}, 0L, 10L, TimeUnit.MINUTES);
		}
	}
	
	/**
	 * Files are deleted only when monitoring was active; with no scheduler the call does nothing,
	 * even if deleteTmpFiles is true.
	 */
	public static synchronized void disableTmpFileMonitoring(boolean deleteTmpFiles) {
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
			if (deleteTmpFiles) {
				deleteRegisteredTmpFiles();
			}
		}
	}

	public static File createTempFile(String prefix, String suffix) 
	                  throws IOException {
		return createTempFile(prefix, suffix, (java.io.File) null);
	}
	
	/**
	 * A null parentDir means the java.io.tmpdir directory; the path is registered before
	 * returning, and the result is this package's File so its delete unregisters it.
	 */
	public static File createTempFile(String prefix, String suffix, java.io.File parentDir) 
            throws IOException {
		if (parentDir == null) {
			parentDir = new java.io.File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
		}
		java.io.File jTmpFile = java.io.File.createTempFile(prefix, suffix, parentDir);
		File result = null;
		synchronized (TmpFileUtils.class) {
			tmpFiles.add(jTmpFile.getAbsolutePath());
		}
		result = new File(jTmpFile.getAbsolutePath());
		return result;
	}

	/**
	 * Registers the directory in tmpDirs, so it is handled by the directory pass of the cleanup; a
	 * null parentDir again means java.io.tmpdir.
	 */
	public static File createTempDirectory(String prefix, java.io.File parentDir) 
            throws IOException {
		if (parentDir == null) {
			parentDir = new java.io.File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
		}
		Path jTmpFile = Files.createTempDirectory(parentDir.toPath(), prefix);
		File result = null;
		synchronized (TmpFileUtils.class) {
			tmpDirs.add(jTmpFile.toString());
		}
		result = new File(jTmpFile.toString());
		return result;
	}
	
	/**
	 * Package-private hook called by File.delete after a successful delete.
	 */
	static void unregisterTmpFile(java.io.File tmpFile) {
		synchronized (TmpFileUtils.class) {
			tmpFiles.remove(tmpFile.getAbsolutePath());
		}
	}
	
	/**
	 * Swaps the sets for empty ones under the class lock so each entry is cleaned up once; later
	 * registrations go into the new sets and are handled by the next cleanup.
	 */
	static void deleteRegisteredTmpFiles() {
		LinkedHashSet<String> tmpFiles;
		LinkedHashSet<String> tmpDirs;
		synchronized(TmpFileUtils.class) {
			tmpFiles = TmpFileUtils.tmpFiles;
			TmpFileUtils.tmpFiles = new LinkedHashSet<String>();
			tmpDirs = TmpFileUtils.tmpDirs;
			TmpFileUtils.tmpDirs = new LinkedHashSet<String>();
		}
		if (tmpFiles != null) {
			// Delete in reverse order of creation
			ArrayList<String> tmpFileNames = new ArrayList<String>(tmpFiles);
			Collections.reverse(tmpFileNames);
			for (String tmpFileName : tmpFileNames) {
				try {
					java.io.File jTmpFile = new java.io.File(tmpFileName);
					// Files.delete throws if the path is missing or cannot be removed; the error
					// is logged at debug level and the loop moves on to the next file.
					Files.delete(jTmpFile.toPath());
				} catch (IOException ex) {
					logger.debug("runHooks not deleted --> {}", tmpFileName); //$NON-NLS-1$
					logger.debug("cause --> {}", ex.getMessage()); //$NON-NLS-1$
				}
			}
		}
		// Directories are handled after all files, again newest first; a false result from
		// FileUtils.emptyDir is only logged, and the path is not kept for another try.
		if (tmpDirs != null) {
			ArrayList<String> tmpDirNames = new ArrayList<String>(tmpDirs);
			Collections.reverse(tmpDirNames);
			for (String tmpDirName : tmpDirNames) {
					java.io.File jTmpDir = new java.io.File(tmpDirName);
					if (!FileUtils.emptyDir(jTmpDir, true)) {
						logger.debug("runHooks not deleted --> {}", tmpDirName); //$NON-NLS-1$
					}
			}
		}
		
		logger.debug("runHooks ended"); //$NON-NLS-1$
	}
	
}
