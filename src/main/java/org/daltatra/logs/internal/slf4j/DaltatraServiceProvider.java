/*
 * Hands SLF4J the shared logger factory, a plain marker factory and an MDC adapter, and starts the
 * recording from the settings when SLF4J initializes it; SLF4J calls initialize before asking for
 * the factories, so the adapter stays null until then.
 */
package org.daltatra.logs.internal.slf4j;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/** How SLF4J finds Daltatra: it starts the recording from the settings when SLF4J initializes it. */
public final class DaltatraServiceProvider implements SLF4JServiceProvider {

	private final IMarkerFactory markers = new BasicMarkerFactory();
	private MDCAdapter mdc;

	@Override
	public ILoggerFactory getLoggerFactory() {
		return DaltatraSlf4j.factory();
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return markers;
	}

	@Override
	public MDCAdapter getMDCAdapter() {
		return mdc;
	}

	@Override
	public String getRequestedApiVersion() {
		return "2.0";
	}

	@Override
	public void initialize() {
		mdc = DaltatraSlf4j.mdcAdapter();
		DaltatraSlf4j.factory().startFromSettings();
	}
}
