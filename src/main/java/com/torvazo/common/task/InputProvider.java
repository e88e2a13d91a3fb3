/*
 * Supplies an input object of unspecified type to its caller.
 */
package com.torvazo.common.task;

public interface InputProvider {

    Object getInput();

}
