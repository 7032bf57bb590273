/*
 * Finds game resources in local folders, in ZIP archives and, when a JNLP persistence service is
 * available, in that service, and serves them as streams, sizes and folder listings. The
 * constructor stores the read URI and archive names, and open() must then run. It chooses a
 * readable folder and a writable folder, opens each archive from disk or through the downloader,
 * and builds the search folders. loadResources() then starts the shared thread pool and creates
 * the image, sound and font managers, which unloadResources() disposes together with the archives.
 * Name lookups try persistence first, then the search folders, then the archives in constructor
 * order, and the first hit wins.
 */
package nl.zalrerio.game;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jnlp.JNLPRandomAccessFile;
import javax.jnlp.PersistenceService;
import javax.media.opengl.GL2ES1;
import javax.swing.SwingUtilities;

import nl.zalrerio.common.Log;
import nl.zalrerio.common.SystemUtil;
import nl.zalrerio.common.components.StringSortedListModel;
import nl.zalrerio.common.io.FileUtil;
import nl.zalrerio.common.jnlp.JnlpRandomAccessWrapper;
import nl.zalrerio.common.jnlp.JnlpUtil;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLInfo;
import nl.zalrerio.game.sound.SoundManager;
import nl.zalrerio.game.text.FontManager;

public class ResourceManager {

    private ThreadPoolExecutor threadPool;
	/**
	 * One slot per entry of zipFileNames, at the same index; a slot stays null when its archive
	 * was not found or failed to open, and every loop over it skips nulls.
	 */
	private ZipArchive[] zipFiles;
    private GLImageStore imageStore;
    private SoundManager soundManager;
    private FontManager fontManager;

    /**
     * Set only as the last step of open(), so it stays false if open() threw partway.
     */
    private boolean isOpened;

    //--- Required pre-open ---
    private URI readURI;
    private URL codebase; //codebase equivalent of readURI, used for JNLP persistence
    /**
     * Their order sets lookup priority: earlier archives are searched first.
     */
    private String[] zipFileNames;

    //--- Post-open ---
    private File writeFolder;
	/**
	 * Filled at the end of open() with zero to two folders; the lookup methods iterate it
	 * directly, so they rely on open() having run.
	 */
	private File[] searchFolders;
    /**
     * Set to true by open(); getFolderContents then drops any path under a .svn folder.
     */
    private boolean ignoreSvnFolders;

    /**
     * Uses a default ZIP name and the working directory.
     */
    public ResourceManager() {
        // A File with an empty path resolves against the working directory, and toURI() makes it
        // absolute.
        this(new File("").toURI(), "res.zip");
    }

    /**
     * @param readURI URI of the folder containing the resource archives. If it
     *        can't be used as a local folder, the archives are downloaded
     *        relative to it instead.
     * @param zipFileNames The files to load as resources, in the order in
     *        which they're searched.
     */
	public ResourceManager(URI readURI, String... zipFileNames) {
        this.readURI = readURI;

        this.zipFileNames = zipFileNames;

        // If the URI has no URL form, codebase stays null and the persistence calls below receive
        // null.
        try {
            codebase = readURI.toURL();
        } catch (MalformedURLException e) {
            //Codebase not available
        }
	}

    /**
     * Uses a fresh default downloader, which is only shown when the archives must be fetched
     * remotely.
     */
    public void open(String gameId, final Container parent) throws IOException {
        open(gameId, parent, new ArchiveDownloader());
    }

    /**
     * Automatically determines the correct read and write URLs. This method
     * should be called before calling {@link #loadResources(GLInfo)}.
     *
     * @param parent The {@link Container} to add an ArchiveDownloader to (if
     *        necessary). If <code>null</code>, a new dialog will be created.
     */
    public void open(String gameId, final Container parent,
            final ArchiveDownloader archiveDownloader) throws IOException
    {
        //Determine read folder
        File readFolder = null;
        try {
            // new File(URI) throws IllegalArgumentException for URIs that are not absolute file
            // URIs; it is caught below, so such URIs lead to the download branch.
            readFolder = new File(readURI).getAbsoluteFile();
            // Reads as (missing and not creatable) or not a directory or not readable; a missing
            // folder is created first, and any failure sends resources through the remote path.
            if (!readFolder.exists() && !readFolder.mkdirs()
                    || !readFolder.isDirectory() || !readFolder.canRead())
            {
                readFolder = null;
            }

            if (readFolder != null) {
                boolean canWrite = readFolder.canWrite();
                // canWrite() is only trusted when positive; a negative answer is rechecked by
                // actually creating and deleting a temporary file in the folder.
                if (!canWrite) {
                    //Double-check by trying to create a temporary file
                    try {
                        File testFile = File.createTempFile("writeTest", "", readFolder);
                        canWrite = testFile.exists();
                        testFile.delete();
                    } catch(Exception e) {
                        canWrite = false;
                    }
                }
                // A writable read folder also becomes the write folder, so saved and custom files
                // sit beside the archives.
                if (canWrite) {
                    writeFolder = readFolder;
                }
            }
        } catch (IllegalArgumentException iae) {
            readFolder = null;
        } catch (SecurityException se) {
            readFolder = null;
        }

        //Determine write folder
        try {
	        // Falls back to a per-game app-data folder; if it cannot be created, read and written,
	        // writeFolder stays null and nothing is searched or cached there.
	        if (writeFolder == null) {
		        writeFolder = new File(SystemUtil.getAppdataPath(gameId)).getAbsoluteFile();
		        if (!writeFolder.exists() && !writeFolder.mkdirs()
		                || !writeFolder.isDirectory()
		                || !writeFolder.canRead() || !writeFolder.canWrite())
		        {
		        	writeFolder = null;
		        }
	        }
        } catch (IOException ioe) {
            writeFolder = null;
        } catch (SecurityException se) {
            writeFolder = null;
        }

        //Show the ArchiveDownloader
        archiveDownloader.setCacheFolder(writeFolder);
        ignoreSvnFolders = true;
        // The downloader UI is needed only when there is no local read folder; adding it is posted
        // to the Swing event thread instead of being done on the calling thread.
        if (readFolder == null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (parent != null) {
                        parent.add(archiveDownloader, BorderLayout.CENTER);
                    } else {
                        archiveDownloader.showDialog(null);
                    }
                }
            });
        }

        //Figure out zip locations
		zipFiles = new ZipArchive[zipFileNames.length];
        // Archives missing from the local read folder are not downloaded; their slot simply stays
        // null.
        for (int n = 0; n < zipFileNames.length; n++) {
			if (readFolder != null) {
	            File file = new File(readFolder, zipFileNames[n]);
	            if (file.exists()) {
	            	zipFiles[n] = openResourceZip(zipFileNames[n], file);
                }
			} else {
				try {
					// Shadows the codebase field; a MalformedURLException is an IOException and
					// ends up in the error branch below.
					final URL codebase = readURI.toURL();
					final JNLPRandomAccessFile file = archiveDownloader.download(codebase, zipFileNames[n]);
					zipFiles[n] = openResourceZip(zipFileNames[n], file);
				} catch (FileNotFoundException fnfe) {
					Log.verbose("Remote resource not found: " + fnfe);
				} catch (IOException ioe) {
					Log.showError("Error opening remote resource");
					Log.showError(ioe);
				}
			}
        }

        //Cleanup
        if (readFolder == null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (parent != null) {
                        parent.remove(archiveDownloader);
                    }
                    archiveDownloader.disposeDialog();
                }
            });
        }

        //Search folders (for custom files)
        int t = 0;
        if (writeFolder != null) {
            t++;
        }
        if (readFolder != null) {
            t++;
        }
        searchFolders = new File[t];
        t = 0;
        if (writeFolder != null) {
            searchFolders[t++] = writeFolder;
        }
        if (readFolder != null) {
            searchFolders[t++] = new File(readFolder, "res");
        }

		isOpened = true;
    }

    /**
     * Wraps the local file as a read-only random-access file so local and downloaded archives go
     * through the same opening path.
     */
    protected ZipArchive openResourceZip(final String filename, File f) throws IOException {
        return openResourceZip(filename, new JnlpRandomAccessWrapper(f, "r"));
    }

    protected ZipArchive openResourceZip(final String filename,
            JNLPRandomAccessFile f) throws IOException
    {
        ZipArchive zip = new ZipArchive();
        // Throws on an unreadable archive; ZipArchive.open closes the file itself before
        // rethrowing.
        zip.open(f);
        return zip;
    }

    /**
     * The pool is reused unless it is absent or was shut down by unloadResources(), so loading
     * again after an unload creates a new one.
     */
    public void loadResources(GLInfo glinfo) {
        if (threadPool == null || threadPool.isShutdown()) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            ThreadFactory threadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ResourceManager-Task");
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            };
            // With 4 processors this gives 1 core thread and a 4-slot queue; extra threads, up to
            // 4, start only when the queue is full, and beyond that CallerRunsPolicy runs the task
            // on the submitting thread. Idle extra threads end after 5 seconds.
            threadPool = new ThreadPoolExecutor(1, cpuCount, 5000, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(cpuCount), threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
            // Starts the single core thread now, so it is ready when the first task arrives.
            threadPool.prestartCoreThread();
        }
        // Each manager gets this instance so it can load its files through the lookup methods
        // here; they are created images, sound, fonts and disposed in the reverse order.
        imageStore = new GLImageStore(this);
        imageStore.init(glinfo);
        soundManager = new SoundManager(this);
        soundManager.init();
        fontManager = new FontManager(this);
        fontManager.init();
    }
    /**
     * Expects loadResources() to have run, since the pool and all three managers are dereferenced
     * without null checks.
     */
    public void unloadResources() {
        try {
            // shutdownNow interrupts tasks that are still running and drops queued ones; a
            // SecurityException is ignored so the rest of the teardown still runs.
            threadPool.shutdownNow();
        } catch (SecurityException se) {
            //Ignore
        }

        fontManager.dispose();
        soundManager.dispose();
        imageStore.dispose();

		for (ZipArchive zip : zipFiles) {
			if (zip != null) {
				zip.close();
			}
		}

        // Clearing the managers makes update() and cleanup() do nothing until resources are loaded
        // again.
        imageStore = null;
        soundManager = null;
        fontManager = null;
    }

    /**
     * Does nothing before loadResources() or after unloadResources(), because of the null checks.
     */
    public void update(GL2ES1 gl) {
        if (imageStore != null) {
            imageStore.update(gl);
        }
        if (soundManager != null) {
            soundManager.update();
        }
    }

    public void cleanup(GL2ES1 gl) {
        if (imageStore != null) {
            imageStore.cleanup(gl);
        }
    }

    /**
     * Persistence takes precedence when available. Otherwise the path under writeFolder is removed
     * with FileUtil.deleteFolder, and true is returned once the path has passed validation.
     */
    public boolean delete(String path) {
        if (!isValidWritePath(path)) {
            return false;
        }

        PersistenceService ps = JnlpUtil.getPersistenceService();
        if (ps != null) {
            return JnlpUtil.deleteFile(ps, codebase, path);
        }

        FileUtil.deleteFolder(new File(writeFolder, path));
        return true;
    }

    //Getters
    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public GLImageStore getImageStore() {
        return imageStore;
    }
    public SoundManager getSoundManager() {
        return soundManager;
    }
    public FontManager getFontManager() {
        return fontManager;
    }

    public URI getReadURI() {
        return readURI;
    }
    public File getWriteFolder() {
        return writeFolder;
    }

    public boolean isOpened() {
        return isOpened;
    }

	//File streaming
	protected boolean checkCrossPlatformFilename(File root, String filename, File f) throws IOException {
		// Builds the path the caller asked for under the canonical root and compares it with the
		// canonical path of the file actually found, with backslashes turned into slashes. For
		// example, asking for "Img/A.png" when the stored file is img/a.png can open on a
		// case-insensitive file system, but the two strings differ, so it throws. It never returns
		// false.
		String targetPath = root.getCanonicalPath().replace('\\', '/') + "/" + filename;
    	String canonicalPath = f.getCanonicalPath().replace('\\', '/');

    	if (!targetPath.equals(canonicalPath)) {
    	    throw new FileNotFoundException(String.format("File found, but the path given (%s)" +
    	    		" may not work on all platforms due to case-sensitivity and/or use of reserved chars.", canonicalPath));
    	}

    	return true;
	}

	protected File[] getSearchFolders() {
		return searchFolders;
    }

    /**
     * Returns null for a null root or a missing file instead of throwing.
     */
    protected File getExistingFile(File root, String filename) {
		if (root != null) {
	        File f = new File(root, filename);
	        if (f.exists()) {
	            return f;
	        }
		}
        return null;
    }
	protected boolean getFileExistsF(File root, String filename) {
		if (getExistingFile(root, filename) != null) {
            return true;
        }
		return false;
    }
	protected boolean getFileExistsA(ZipArchive zip, String filename) {
		if (zip != null && zip.contains(filename)) {
        	return true;
        }
		return false;
	}
    /**
     * Uses the same source order as getFileSize and getInputStream, so a name reported here
     * resolves to the same source there.
     */
    public boolean getFileExists(final String filename) {
        final PersistenceService ps = JnlpUtil.getPersistenceService();
        if ((ps != null) && JnlpUtil.getFileExists(ps, codebase, filename)) {
            return true;
        }

		for (File root : getSearchFolders()) {
			if (getFileExistsF(root, filename)) {
	            return true;
			}
		}
		for (ZipArchive zip : zipFiles) {
			if (getFileExistsA(zip, filename)) {
	        	return true;
	        }
		}
        return false;
    }

    protected long getFileSizeF(File root, String filename) throws IOException {
    	File f = getExistingFile(root, filename);
        if (f != null) {
            return f.length();
        }
        throw new FileNotFoundException(filename);
    }
	protected long getFileSizeA(ZipArchive zip, String filename) throws IOException {
		if (zip != null && zip.contains(filename)) {
            return zip.getFileSize(filename);
		}
		throw new FileNotFoundException(filename);
	}
    /**
     * For archive entries the uncompressed size is returned; a name found in no source ends in
     * FileNotFoundException rather than a sentinel value.
     */
    public long getFileSize(final String filename) throws IOException {
        final PersistenceService ps = JnlpUtil.getPersistenceService();
        if ((ps != null) && JnlpUtil.getFileExists(ps, codebase, filename)) {
            return JnlpUtil.getFileSize(ps, codebase, filename);
        }

		for (File root : getSearchFolders()) {
			if (getFileExistsF(root, filename)) {
	            return getFileSizeF(root, filename);
			}
		}
		for (ZipArchive zip : zipFiles) {
			if (getFileExistsA(zip, filename)) {
    			return getFileSizeA(zip, filename);
	        }
		}
        throw new FileNotFoundException(filename);
    }

    /**
     * Only streams are subject to the cross-platform name check; existence and size lookups accept
     * a name that fails it. The caller owns and must close the returned stream.
     */
    @SuppressWarnings("resource")
    protected InputStream getInputStreamF(File root, String filename) throws IOException {
    	File f = getExistingFile(root, filename);
        if (f != null && checkCrossPlatformFilename(root, filename, f)) {
            return new FileInputStream(f);
        }
        throw new FileNotFoundException(filename);
    }
	protected InputStream getInputStreamA(ZipArchive zip, String filename) throws IOException {
		if (zip != null && zip.contains(filename)) {
	        return zip.getInputStream(filename);
		}
		throw new FileNotFoundException(filename);
	}
    public InputStream getInputStream(final String filename) throws IOException {
        final PersistenceService ps = JnlpUtil.getPersistenceService();
        if ((ps != null) && JnlpUtil.getFileExists(ps, codebase, filename)) {
            return JnlpUtil.createPersistenceInputStream(ps, codebase, filename);
        }

		// A folder file that fails the name check throws here instead of falling back to a copy
		// inside an archive.
		for (File root : getSearchFolders()) {
			if (getFileExistsF(root, filename)) {
	            return getInputStreamF(root, filename);
			}
		}
		for (ZipArchive zip : zipFiles) {
			if (getFileExistsA(zip, filename)) {
    			return getInputStreamA(zip, filename);
	        }
		}
        throw new FileNotFoundException(filename);
    }

    /**
     * Returns a collection of all subpaths within the given folder.
     * @param folderPath May include a trailing slash, in which case it will be ignored.
     * @return A set of filenames within the given folder. Given <code>folderPath</code>
     *         <code>folder</code>, the return value will include e.g.
     *         <code>folder/file1.txt</code>.
     */
    public Set<String> getFolderContents(String folderPath) {
    	// Collapses runs of slashes, strips a leading slash and appends a trailing one, so
    	// "//a///b" becomes "a/b/". An empty path stays empty and lists from the root.
    	folderPath = folderPath.replaceAll("\\/(\\/)+", "/");
    	if (folderPath.startsWith("/")) {
    		folderPath = folderPath.substring(1);
    	}
    	if (folderPath.length() > 0 && !folderPath.endsWith("/")) {
    		folderPath = folderPath + "/";
    	}

        // The TreeSet removes duplicate names found in several sources and sorts them with the
        // list model's comparator.
        Set<String> files = new TreeSet<String>(StringSortedListModel.createComparator());
        for (File root : getSearchFolders()) {
			File folder = new File(root, folderPath);
	        if (folder.exists()) {
				final Map<String, File> map = new HashMap<String, File>();
				FileUtil.collectFiles(map, folder, false);
				for (Map.Entry<String, File> entry : map.entrySet()) {
					String fn = entry.getKey();
					// Drops entries whose relative path begins with or contains a .svn folder at
					// any depth.
					if (ignoreSvnFolders && (fn.startsWith(".svn") || fn.indexOf("/.svn") >= 0)) {
						continue;
					}

					// Map keys are appended to folderPath, so they are treated as paths relative
					// to the folder.
					files.add(folderPath + entry.getKey());
				}
	        }
		}
        for (ZipArchive zip : zipFiles) {
            if (zip != null) {
	            // Archive entries match by prefix, so files in nested subfolders are included
	            // while directory entries are not.
	            files.addAll(zip.getEntries(folderPath));
            }
        }
        return files;
    }

    /**
     * With persistence available, that service decides. Otherwise the canonical path is walked up
     * its parents until one equals the canonical working directory. "saves/a.dat" is accepted, the
     * empty path matches the directory itself, and "../x" climbs out, so no ancestor matches and
     * it is rejected.
     */
    protected boolean isValidWritePath(String path) {
        final PersistenceService ps = JnlpUtil.getPersistenceService();
        if (ps != null) {
            return JnlpUtil.isValidPath(ps, codebase, path);
        }

        try {
            File baseDir = new File("").getCanonicalFile();

            File child = new File(baseDir, path).getCanonicalFile();
            for (File f = child; f != null; f = f.getParentFile()) {
                if (f.equals(baseDir)) {
                    return true;
                }
            }
        } catch (IOException ioe) {
            Log.warning(path + " :: " + ioe);
        } catch (SecurityException se) {
            //Not allowed to resolve the path
        }

        return false;
    }

    /**
     * Rejected paths are reported as FileNotFoundException. Missing parent folders are created
     * first, FileOutputStream replaces any existing file, and the caller owns and must close the
     * stream.
     */
    @SuppressWarnings("resource")
    public OutputStream getOutputStream(final String filename) throws IOException {
        if (!isValidWritePath(filename)) {
            throw new FileNotFoundException(filename);
        }

        final PersistenceService ps = JnlpUtil.getPersistenceService();
        if (ps != null) {
            return JnlpUtil.createPersistenceOutputStream(ps, codebase, filename);
        }

        File f = new File(writeFolder, filename);
        File folder = f.getParentFile();
        if (folder != null && !folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Unable to create folder: " + folder);
            }
        }
        return new FileOutputStream(f);
    }

}
