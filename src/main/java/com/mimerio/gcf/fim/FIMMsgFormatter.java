package com.mimerio.gcf.fim;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter for the log file of FedIdentityMgmt: one line a record, with its time, level 
 * and message, followed by the stack trace of a thrown exception where the record has one.
 *
 */
public class FIMMsgFormatter extends Formatter {

	/**
	 * Formats a log record, e.g. 2026-12-17 14:10:05.123 INFO Acquired mutex lock
	 * 
	 * @param record the log record
	 * @return the formatted line
	 */
	@Override
	public String format(LogRecord record) {
		// line breaks inside a message, e.g. those of an HTTP request, are folded to keep one line a record
		String line = String.format("%1$tF %1$tT.%1$tL %2$s %3$s%n", record.getMillis(), record.getLevel(),
				formatMessage(record).replaceAll("[\r\n]+", " "));
		if ( record.getThrown() != null ) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line += trace;
		}
		return line;
	}
}
