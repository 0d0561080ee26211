package org.daldaren.acorn.rocks;

import java.io.File;
import java.nio.file.Path;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

class NativeLibraryFolder {

	/**
	 * @return this bundle's data area, or
	 *   {@code null} when there is no OSGi bundle context or data area.
	 */
	static Path dataArea() {
		Bundle bundle = FrameworkUtil.getBundle(NativeLibraryFolder.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context == null)
			return null;
		// An empty name asks for the data area's root; the framework gives null when it has no
		// file system support.
		File area = context.getDataFile("");
		return area != null ? area.toPath() : null;
	}

}
