/*
 * Runs the directory monitor under the Java Service Wrapper: main registers this listener, start
 * runs DirectoryMonitor.main, and console close or shutdown events stop it when no native wrapper
 * controls the process.
 */
package com.talrarex.directorymonitor;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class DirectoryMonitorService implements WrapperListener {

	private DirectoryMonitorService() {
	}

	public Integer start(String[] args) {
		DirectoryMonitor.main(args);
		// A null return tells the wrapper that startup succeeded.
		return null;
	}

	public int stop(int exitCode) {
		return exitCode;
	}

	public void controlEvent(int event) {
		if (!WrapperManager.isControlledByNativeWrapper()
				&& (event == WrapperManager.WRAPPER_CTRL_C_EVENT
						|| event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
						|| event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
			WrapperManager.stop(0);
		}
	}

	public static void main(String[] args) {
		WrapperManager.start(new DirectoryMonitorService(), args);
	}

}
