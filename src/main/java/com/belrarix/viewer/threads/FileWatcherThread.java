/*
 * Watches one file for content changes and reports each change to a listener on a dedicated
 * thread. The constructor registers the file's parent directory for modify events and starts the
 * thread at once, so the listener can be called before the constructor's caller gets the object
 * back. The loop blocks for directory events, keeps only modifications of the current file's name
 * while that file is non-empty, and pauses a second after each handled event. Calling interrupt
 * closes the watch service, which makes the blocked wait fail and ends the loop.
 */
package com.belrarix.viewer.threads;

import com.belrarix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Date;

public class FileWatcherThread extends Thread {
	
	private boolean _closed;
	private File _file;
	private final WatchService _watcher;
	private final FileChangeListener _listener;
		
	/**
	 * Replacing the file changes which name is matched, but the directory being watched stays the
	 * one registered in the constructor.
	 */
	public void setFile(File pFile) {
		_file = pFile;
	}
	
	public File getFile() {
		return _file;
	}
	
	public FileWatcherThread(File pFile, FileChangeListener pListener) throws IOException {
		_file = pFile;
		_listener = pListener;
		_watcher = FileSystems.getDefault().newWatchService();
		pFile.getParentFile().toPath().register(_watcher, StandardWatchEventKinds.ENTRY_MODIFY); 
		start();
	}
	
	@Override
	@SuppressWarnings("unchecked")	
	public void run() {
		
		while(!_closed) {
			
			WatchKey key = null;
			
			try {
				
				if (_watcher != null) {
					key = _watcher.take();
				} else {
					_closed = true;
					return;
				}
				
				
			} catch (Exception e) {
				// Closing the watcher through interrupt also lands here, so the thread exits after
				// logging.
				Log.e("File watcher error : " + e.getLocalizedMessage(), e);
				return;
			}
			
			for (WatchEvent<?> event : key.pollEvents()) {
				
				WatchEvent.Kind<?> kind = event.kind();
				
				if (kind != StandardWatchEventKinds.OVERFLOW && !_closed) {
					
					WatchEvent<Path> ev = (WatchEvent<Path>)event;
					
					Path context = ev.context();
										
					if (kind == StandardWatchEventKinds.ENTRY_MODIFY && _file.getName().equals(context.toString()) && _file.length() > 0) {
					
						Log.d("File watcher modify on : " + context + " at " + new Date());
					
						_listener.onFileModified(_file);
					
					}
					
					try {
						// The one-second pause after each event spaces out repeated modify events
						// for the same write.
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						
					}

					
				}
				
			}
		
			// Resetting the key re-arms it for further events, and an invalid key means the
			// directory can no longer be watched, so the loop ends.
			boolean valid = key.reset();
			if (!valid) {
				break;
			}
			
		}

	}

	@Override
	public void interrupt() {
		try {
			_closed = true;
			_watcher.close();
		} catch (IOException e) {
			Log.e("Error interrupting file watcher ", e);
		}
		super.interrupt();
	}
	
	public interface FileChangeListener {
		void onFileModified(File pFile);
	}
	
}
