/*
 * Runs one timestamp request through the base generator. The static timestamp method builds a
 * fresh generator for each call, stores the stream, runs generate, and returns the token bytes
 * that doGenerate captured.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.InputStream;

public class TimeStampGenerator extends BaseGenerator<TimeStampOptions> {
	private InputStream inputStream;

	public static byte[] timestamp(TimeStampOptions options, InputStream inputStream) throws CapiException {
		TimeStampGenerator generator = new TimeStampGenerator();
		generator.inputStream = inputStream;
		generator.generate(options);
		return generator.timeStampResult;
	}

	@Override
	public void validateOptions(TimeStampOptions options) throws CapiException {
	}


	private byte[] timeStampResult = null;

	@Override
	protected void doGenerate(TimeStampOptions options) throws CapiException {
		timeStampResult = options.getTSAClient().stampEx(inputStream, options);
	}
}
