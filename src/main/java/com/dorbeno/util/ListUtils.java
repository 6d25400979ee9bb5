/*
 * Filter and map helpers for raw Lists: each walks the list with its iterator and returns a new
 * Vector in the same order, leaving the input untouched. filter keeps the items the Predicate
 * accepts, and map holds the Mapper's result for every item.
 */
package com.dorbeno.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ListUtils {

    public static List filter(List list, Predicate predicate) {
        List result = new Vector();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (predicate.test(item)) result.add(item);
        }
        return result;
    }
    
    public static List map(List list, Mapper mapFunc) {
        List result = new Vector();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            result.add(mapFunc.apply(item));
        }
        return result;
    }

}
