// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.util;

public class Logger {
	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public void info(Object msg) {
		System.out.println("[" + Thread.currentThread().getName() + "] " + name + ": " + msg);
	}

	public void error(Object msg) {
		System.err.println("[" + Thread.currentThread().getName() + "] " + name + ": " + msg);
	}
}
