package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the capacity-management jobs: the context in applicationContext.xml
 * schedules them and runs until the process is stopped.
 */
public class CapacityMgmtApplication {

	public static void main(String[] args) {
		// The hook closes the context on JVM exit, so its beans are shut down with it.
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
