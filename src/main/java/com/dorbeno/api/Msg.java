package com.dorbeno.api;

public class Msg extends JsonSerializable
{
	public String getName()
	{
		return getType(this.getClass());
	}
	
	public String category(boolean jms)
	{
		return getCategory(this.getClass());
	}
	
	public String mimeType(boolean jms)
	{
		return getMimeType(this.getClass());
	}
	
	/**
	 * Returns the part after the first '$' that follows the last dot: "a.b.Outer$Mid$Inner" gives
	 * "Mid$Inner", and "a.b.Foo" gives "Foo".
	 */
	public static String getType(Class<?> cls)
	{
		String clsName;
		clsName = cls.getName();
		int lastDot = clsName.lastIndexOf(".");
		int dollar = clsName.indexOf('$', lastDot);
		if (dollar == -1)
			dollar = lastDot;
		return clsName.substring(dollar + 1);
	}
	
	/**
	 * For a top-level class this is the last package segment ("com.dorbeno.api.Foo" gives "api");
	 * for a nested class it is the outer class name ("com.dorbeno.api.Foo$Bar" gives "Foo").
	 */
	public static String getCategory(Class<?> cls)
	{
		String clsName;
		clsName = cls.getName();
		int lastDot = clsName.lastIndexOf(".");
		int dollar = clsName.indexOf('$', lastDot);
		if (dollar == -1)
			dollar = lastDot;
		int category_delim = clsName.lastIndexOf('.', dollar - 1);
		return clsName.substring(category_delim+1,dollar);
	}
	
	public static String getMimeType(Class<?> cls)
	{
		// For example "api/Foo".
		return getCategory(cls) + "/" + getType(cls);
	}
	
	@Override
	public String toString()
	{
		try{
			// If encoding fails, the class name is returned instead of the exception.
			return getName() + ": " + JsonProvider.getInstance().encodeFormatted(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "[" + this.getClass() + "]";
	}
}
