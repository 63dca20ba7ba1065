package it.sellatec.vol.utils;

/**
 * The prefix of the revocation code's log lines: the calling class, method and line.
 */
public final class I {

	private I() {
	}

	public static String d() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 2)
			return "";
		// Frame 0 is d() itself, frame 1 its caller. The JVM may omit frames, hence the length
		// check.
		StackTraceElement caller = stack[1];
		// A class without package keeps its whole name (lastIndexOf gives -1). Nested classes keep
		// "Outer$Inner".
		String className = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
		return "[" + className + "." + caller.getMethodName() + ":" + caller.getLineNumber() + "] ";
	}
}
