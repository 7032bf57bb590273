/*
 * Shows a progress panel while fetching a file relative to a codebase URL, and keeps a local copy
 * either in the JNLP persistence store or in a cache folder on disk. download checks the server
 * response and compares the server's last-modified time with the cached one. It copies the body
 * only when the cache is missing or older, then opens the cached copy for random access.
 * preloadJAR instead asks the JNLP download service to load a resource that is not yet cached.
 * Both paths report progress through an inner listener that posts updates to Swing with
 * invokeLater, and the shared in field lets the dialog's close handler close the stream of a
 * running transfer.
 */
package nl.zalrerio.game;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.FileContents;
import javax.jnlp.JNLPRandomAccessFile;
import javax.jnlp.PersistenceService;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import nl.zalrerio.common.StringUtil;
import nl.zalrerio.common.io.FileUtil;
import nl.zalrerio.common.jnlp.JnlpRandomAccessWrapper;
import nl.zalrerio.common.jnlp.JnlpUtil;
import nl.zalrerio.common.progress.ProgressListener;

public class ArchiveDownloader extends JPanel {

	/**
	 * Window built by showDialog; null before that and after disposeDialog.
	 */
	private JDialog dialog;
	private JPanel progressPanel;
	private JLabel messageLabel;
	private JLabel transferLabel;
	private JProgressBar progressBar;
	/**
	 * Target directory for cached files when no persistence service is available; setCacheFolder
	 * must set it before download, because a File built with a null parent resolves the name
	 * against the working directory.
	 */
	private File cacheFolder;
	
	/**
	 * Reset at the start of each transfer; setProgress measures speed and remaining time from it.
	 */
	private long startTime;
	/**
	 * Stream of the transfer in progress, kept as a field so the window-closing handler can close
	 * it from the event thread; null when no stream is open.
	 */
	private InputStream in;
	
	public ArchiveDownloader() {
		setLayout(new BorderLayout(5, 5));
		add(createMainPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Wraps this panel in a dialog centred on the parent. Closing the window does nothing by
	 * itself; the listener asks for confirmation, and on yes closes the running stream and
	 * disposes the dialog.
	 */
	public void showDialog(Component parent) {
		dialog = new JDialog();
		dialog.setLayout(new BorderLayout(5, 5));
		dialog.add(this, BorderLayout.CENTER);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		dialog.toFront();
		dialog.requestFocus();
		
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				int r = JOptionPane.showConfirmDialog(ArchiveDownloader.this.dialog,
						"Do you want to abort loading?", "Cancel Loading",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Any answer but yes, including dismissing the confirm box, keeps the dialog open.
				if (r != JOptionPane.YES_OPTION) {
					return;
				}
				
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e2) {
					//Ignore
				}
				dialog.dispose();
			}
		});		
	}
	
	/**
	 * Can be called repeatedly: the null check and reset make later calls do nothing.
	 */
	public void disposeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}
	
	private JPanel createMainPanel() {
		messageLabel = new JLabel();
		messageLabel.setBorder(new EmptyBorder(2, 5, 2, 5));
		
		transferLabel = new JLabel();
		transferLabel.setBorder(new EmptyBorder(2, 5, 2, 5));

		progressBar = new JProgressBar();
		// The bar is at least 20 pixels high, or one label line high if that is taller.
		progressBar.setPreferredSize(new Dimension(100, Math.max(20, messageLabel.getPreferredSize().height)));
		progressBar.setMinimumSize(progressBar.getPreferredSize());
		
		progressPanel = new JPanel();
		// Hidden until a transfer starts; onTransferFinished hides it again.
		progressPanel.setVisible(false);
		progressPanel.setOpaque(false);
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
		progressPanel.add(progressBar);			
		progressBar.setAlignmentX(JProgressBar.LEFT_ALIGNMENT);
		progressPanel.add(messageLabel);
		messageLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		progressPanel.add(transferLabel);
		transferLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBackground(Color.WHITE);
		panel.setPreferredSize(new Dimension(450, 100));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(progressPanel, BorderLayout.SOUTH);
		
		return panel;
	}
	
	/**
	 * Nothing is fetched when no download service exists or the resource is already cached. The
	 * finally block runs onTransferFinished even when loading throws, so the panel is hidden in
	 * every case.
	 */
	public void preloadJAR(URL codebase, String filename) throws IOException {
		startTime = System.currentTimeMillis();

		in = null;
		
		// The filename is appended to the codebase text as is, so any separating slash must
		// already end the codebase.
		final URL url = new URL(codebase + filename);
		
		DownloadProgressListener pl = new DownloadProgressListener();		
		
		try {
			// Swing components are only touched on the event thread; the transfer itself stays on
			// the calling thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setMessage("Downloading File: " + url.toString() + "...");
					progressPanel.setVisible(true);
				}
			});
			
			DownloadService dl = JnlpUtil.getDownloadService();
			if (dl != null && !dl.isResourceCached(url, null)) {
				dl.loadResource(url, null, pl);
			}
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e2) {
				//Ignore
			}
			
			onTransferFinished();
		}		
	}
	
	/**
	 * Downloads the requested file from the given codebase URL, unless the
	 * cached copy is up to date.
	 * 
	 * @param codebase The base URL for the file
	 * @param filename The filename, appended to the codebase
	 * @return A JNLPRandomAccessFile containing the file contents.
	 * @throws IOException If an IO error occurs
	 */
	public JNLPRandomAccessFile download(URL codebase, String filename) throws IOException
	{
		startTime = System.currentTimeMillis();

		in = null;
		
		final URL url = new URL(codebase + filename);
		
		JNLPRandomAccessFile result;
		
		try {
			PersistenceService ps = JnlpUtil.getPersistenceService();
			
			URLConnection urlcon = url.openConnection();
			
			boolean connection = true;
			// Only HTTP connections get a status check. A non-2xx code or any exception marks the
			// server unreachable, and the cached copy is then used as is. Other URL types count as
			// connected.
			if (urlcon instanceof HttpURLConnection) {
				try {
					HttpURLConnection httpcon = (HttpURLConnection)urlcon;
					httpcon.setRequestMethod("GET");
					httpcon.connect();
					int code = httpcon.getResponseCode();
					connection = (code >= 200 && code <= 299);
				} catch (Exception e) {
					Log.warning("Error opening URL :: " + url + " :: " + e);
					connection = false;
				}
			}
			
			// Last-modified time of the cached copy, 0 when none is known. With a persistence
			// service it comes from a separate .info entry holding one long, and a missing entry
			// leaves 0. Without one it is the file's own time, and File.lastModified returns 0 for
			// a missing file.
			long cacheModified;
			if (ps != null) {
				cacheModified = 0;
				try {
					DataInputStream infoIn = new DataInputStream(JnlpUtil.createPersistenceInputStream(
							ps, codebase, filename + ".info"));
					try {
						cacheModified = infoIn.readLong();
					} finally {
						if (infoIn != null) infoIn.close();
					}
				} catch (FileNotFoundException e) {
					//Ignore
				} catch (IOException ioe) {
					Log.warning("Error reading cache index :: " + ioe);				
				}
			} else {
				File dst = new File(cacheFolder, filename);
				cacheModified = dst.lastModified();
			}
			// The current time is only picked when the server is unreachable, and modifiedTime is
			// read only when connection is true, so it never affects a fetch.
			long modifiedTime = (connection ? urlcon.getLastModified() : System.currentTimeMillis());
						
			// Fetches when connected and the cache time is unknown or older than the server's.
			// Example: cache 1000 and server 2000 downloads; cache 2000 and server 2000 keeps the
			// cache. getLastModified gives 0 without a header, so an existing cache is then kept.
			if (connection && (cacheModified == 0 || cacheModified < modifiedTime)) {
				in = urlcon.getInputStream();
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setMessage("Downloading File: " + url.toString() + "...");
						progressPanel.setVisible(true);
					}
				});
				
				DownloadProgressListener pl = new DownloadProgressListener();
				
				// getContentLength is -1 when the length is unknown; it goes to FileUtil.write
				// unchanged.
				int totalBytes = urlcon.getContentLength();
				
				DataOutputStream out;
				if (ps != null) {
					out = new DataOutputStream(JnlpUtil.createPersistenceOutputStream(ps, codebase, filename));
				} else {
					out = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(new File(cacheFolder, filename))));
				}
				try {
					FileUtil.write(out, in, pl, totalBytes, "", "Download Complete");					
					
					// The .info entry is written only after the body is copied. If the copy fails,
					// the old time stays and the next call fetches again; a failed index write
					// only logs.
					if (ps != null) try {
						DataOutputStream infoOut = new DataOutputStream(
								JnlpUtil.createPersistenceOutputStream(ps, codebase, filename+".info"));
						try {
							infoOut.writeLong(modifiedTime);
						} finally {
							if (infoOut != null) infoOut.close();
						}
					} catch (IOException ioe) {
						Log.warning("Error writing cache index :: " + ioe);
					}					
				} catch (IOException ioe) {
					// A truncated copy in the cache folder would have a fresh time and count as current.
					out.close();
					if (ps == null) new File(cacheFolder, filename).delete();
					throw ioe;
				} finally {
					if (out != null) out.close();
				}
			} else {
				if (connection) {
					Log.verbose(filename + ": using previously cached: : " + url);
				}
			}
			
			// Whether or not anything was fetched, the result is read back from the cache, so an
			// unreachable server still yields the last cached copy.
			if (ps != null) {
				FileContents fc = ps.get(url);
				result = fc.getRandomAccessFile("r");
			} else {
				result = new JnlpRandomAccessWrapper(new File(cacheFolder, filename), "r");
			}			
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e2) {
				//Ignore
			}
		}
		
		onTransferFinished();
		
		return result;
	}
	
	/**
	 * Queued on the event thread, so it runs after any progress updates the listener posted
	 * earlier.
	 */
	protected void onTransferFinished() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(progressBar.getMaximum());
				messageLabel.setText("");
				transferLabel.setText("");
				progressPanel.setVisible(false);
			}
		});
	}
	
	public void setMessage(String message) {
		messageLabel.setText(message);
	}
	
	/**
	 * Scales the value to a 0..100 bar and shows speed and time left since startTime. Example: val
	 * 500000, max 1000000, two seconds in gives 50 percent, 250000 per second, and ceil(500000 /
	 * 250) = 2000 ms, shown as 2 seconds.
	 */
	public void setProgress(int val, int min, int max) {
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue( Math.max(0, Math.min(100, Math.round(100f * (val-min) / max))));
		
		long time = System.currentTimeMillis();
		float s = (time-startTime)/1000f;
		float Bps = (val/s);
		long timeLeft = 0;
		// Guards the division; within the same millisecond as startTime the time left stays 0.
		if (time > startTime) {
			double div = val / (double)(time-startTime);
			timeLeft = (int)Math.ceil((max-val) / div);
		}
		String timeLeftS = StringUtil.formatTime(timeLeft/1000, TimeUnit.SECONDS);
		
		transferLabel.setText(String.format("<html>Transfer Speed: %s/s<br>Time Remaining: %s</html>",
				StringUtil.formatMemoryAmount(Bps), timeLeftS));
	}
	
	public void setCacheFolder(File cf) {
		cacheFolder = cf;
	}
	
	//Inner Classes
	private class DownloadProgressListener implements DownloadServiceListener, ProgressListener {
		
		/**
		 * Both listener interfaces feed these two methods, which post to the event thread because
		 * they may be called from the transfer thread.
		 */
		@Override
		public void onFinished(final String message) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setMessage(message);
				}
			});
		}

		/**
		 * The message is dropped; only the bar and transfer label change.
		 */
		@Override
		public void onProgress(final int value, final int max, final String message) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setProgress(value, 0, max);			
				}
			});
		}
		
		@Override
		public void downloadFailed(URL url, String version) {
			onFinished("Download Failed");
		}
		
		/**
		 * The service's overall percentage becomes a value out of 100.
		 */
		@Override
		public void progress(URL url, String version, long readSoFar, long total, int overallPercent) {
			onProgress(overallPercent, 100, "");
		}
		
		@Override
		public void upgradingArchive(URL url, String version, int patchPercent, int overallPercent) {
			onProgress(overallPercent, 100, "");			
		}
		
		/**
		 * Validation progress is not shown.
		 */
		@Override
		public void validating(URL url, String version, long entry, long total, int overallPercent) {
		}
		
	}
	
}
