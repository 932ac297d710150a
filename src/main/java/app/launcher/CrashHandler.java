package app.launcher;

/** Hands uncaught errors to the crash reporter. */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException (Thread thread, Throwable ex) {
		CrashReporter.handleError(ex);
	}
}
