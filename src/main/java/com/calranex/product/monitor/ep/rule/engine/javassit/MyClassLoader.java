package com.calranex.product.monitor.ep.rule.engine.javassit;

public class MyClassLoader extends ClassLoader {}
