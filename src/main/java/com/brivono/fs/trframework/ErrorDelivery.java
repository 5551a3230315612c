/*
 * Runnable that carries one error and its delegate, so that the framework's deliverError runs
 * later on whichever thread executes the task.
 */
package com.brivono.fs.trframework;

public final class ErrorDelivery implements Runnable {

   public final TRFramework framework;
   public final TRError error;
   public final TRFramework.TRErrorDelegate delegate;

   public ErrorDelivery(TRFramework framework, TRError error, TRFramework.TRErrorDelegate delegate) {
      this.framework = framework;
      this.error = error;
      this.delegate = delegate;
   }

   @Override
   public final void run() {
      this.framework.deliverError(this.error, this.delegate);
   }
}
