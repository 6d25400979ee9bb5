/*
 * Keeps one process-wide Environment: init must run once before getInstance, which throws until
 * then, and a second init throws IllegalStateException; isInitialized checks first without
 * throwing.
 */
package com.dorbeno.pkg.holder;

public abstract class Environment
{
	private static Environment instance;
	
	public static void init(Environment inst)
	{
		if(instance != null)
		{
			throw new IllegalStateException("already initialized");
		}
		instance = inst;
	}
	
	public static boolean isInitialized()
	{
		return (instance != null);
	}
	
	public static Environment getInstance()
	{
		if(instance == null)
		{
			throw new RuntimeException("not initialized");
		}
		return instance;
	}
	
	public abstract void start();
	
	public abstract void stop();
}
