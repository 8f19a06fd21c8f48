/*
 * Callable returning true on success, with a description Retrier logs before each attempt.
 */
package com.epam.performance.utils.trier;

import java.util.concurrent.Callable;

public abstract class Try implements Callable<Boolean>{

    public abstract String getDescription();

}
