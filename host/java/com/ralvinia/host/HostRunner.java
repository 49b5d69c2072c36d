/*
 * Host set-up (not the app): the Robolectric runner of the start and the tests. It keeps the old
 * org.apache.http classes of android-all out of the sandbox, so httpclient's own are used.
 */
package com.ralvinia.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.params.HttpConnectionParams")
				.build();
	}
}
