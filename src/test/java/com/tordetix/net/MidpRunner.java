/*
 * Robolectric test runner whose class loader also takes the app's javax.game, javax.connection and
 * javax.wireless packages into the sandbox. The default configuration is rebuilt field by field so
 * that only shouldAcquire changes.
 */
package com.tordetix.net;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads "javax." classes in its sandbox, so the app's javax.* classes would reach
 * the raw android-all classes outside it. This runner loads the app's own javax packages in the
 * sandbox like any other app class.
 */
public class MidpRunner extends RobolectricTestRunner {
	public MidpRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration, so every default setting is carried
		// into the copy below.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// The three prefixes are taken into the sandbox; every other name is decided by
				// the default rule.
				return name.startsWith("javax.game.") || name.startsWith("javax.connection.")
						|| name.startsWith("javax.wireless.") || super.shouldAcquire(name);
			}
		};
	}
}
