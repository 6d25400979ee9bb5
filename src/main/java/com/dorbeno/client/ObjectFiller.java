/*
 * Builds sample instances for commands: newFilled creates an object through its no-argument
 * constructor, and fillFields sets its public String, int and array fields by reflection.
 */
package com.dorbeno.client;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public final class ObjectFiller {
	/**
	 * Shared across all calls and never reset, so int fields receive 1, 2, 3 and so on in fill
	 * order.
	 */
	static int counter;
	
	private static void fillFields(Object o) throws IllegalAccessException, InstantiationException {
		for (Field f : o.getClass().getFields()) {
			if (f.getType() == String.class) {
				// A field named id becomes "value-id".
				f.set(o, "value-" + f.getName());
			} else if (f.getType() == int.class) {
				f.set(o, ++ counter);
			}

			if (f.getType().isArray()) {
				final Class elemType = f.getType().getComponentType();
				// Each array gets two new elements from the component type's no-argument
				// constructor, and each element is filled recursively.
				final Object array = Array.newInstance(elemType, 2);
				f.set(o, array);
				Array.set(array, 0, elemType.newInstance());
				Array.set(array, 1, elemType.newInstance());
				fillFields(Array.get(array, 0));
				fillFields(Array.get(array, 1));
			}
		}
	}
	
	public static Object newFilled(final Class type) {
		final Object result;
		try {
			result =  type.newInstance();
			fillFields(result);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
}
