/*
 * Declares a login step: whether it matches, its handling, and interruption.
 */
package kd.bos.login.handler;

public abstract interface ILoginHandler
{
  public abstract boolean isMatch()
    throws Exception;

  public abstract void handle()
    throws Exception;

  public abstract boolean isInterrupt();
}
