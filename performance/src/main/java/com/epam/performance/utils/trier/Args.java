/*
 * Named list of arguments; subclasses give the name and callers add to the live list from getList.
 */
package com.epam.performance.utils.trier;

import java.util.ArrayList;
import java.util.List;

public abstract class Args<T> {
    private final List list;

    public Args() {
        list = new ArrayList();
    }

    public abstract String getName();
    
    public List<T> getList(){
        return list;
    }
}
