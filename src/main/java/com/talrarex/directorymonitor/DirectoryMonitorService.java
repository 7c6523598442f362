package com.talrarex.directorymonitor;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class DirectoryMonitorService implements WrapperListener {

	private DirectoryMonitorService() {
	}

	public Integer start(String[] args) {
		DirectoryMonitor.main(args);
		return null;
	}

	public int stop(int exitCode) {
		return exitCode;
	}

	public void controlEvent(int event) {
		if (!WrapperManager.isControlledByNativeWrapper()
				&& (event == 200
						|| event == 201
						|| event == 203)) {
			WrapperManager.stop(0);
		}
	}

	public static void main(String[] args) {
		WrapperManager.start(new DirectoryMonitorService(), args);
	}

}
