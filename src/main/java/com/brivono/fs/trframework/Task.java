/*
 * Single-method callback for work that takes no arguments and returns nothing.
 */
package com.brivono.fs.trframework;

public interface Task {

   void execute();
}
