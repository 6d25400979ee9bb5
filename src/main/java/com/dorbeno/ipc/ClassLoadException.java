/*
 * Unchecked wrapper for a ClassNotFoundException whose toString adds the name of the class that
 * failed to load.
 */
package com.dorbeno.ipc;

public final class ClassLoadException extends RuntimeException {

	public ClassLoadException(ClassNotFoundException cause, String clsName) {
		super(cause);
		className = clsName;
	}

	public final String toString() {
		return (new StringBuilder()).append(super.toString()).append(" ").append(className).toString();
	}

	private String className;
}
