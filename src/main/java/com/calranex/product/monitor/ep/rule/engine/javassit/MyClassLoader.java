package com.calranex.product.monitor.ep.rule.engine.javassit;

public class MyClassLoader extends ClassLoader {

	// Parent is the loader of the project classes, so generated rule classes see FMEvent.
	public MyClassLoader() {
		super(MyClassLoader.class.getClassLoader());
	}

	// Defines a generated class here: JDK 17 no longer lets javassist's toClass(loader, domain)
	// open ClassLoader.defineClass by reflection.
	public Class<?> define(String name, byte[] bytecode, java.security.ProtectionDomain domain) {
		return defineClass(name, bytecode, 0, bytecode.length, domain);
	}
}
