/*
 * Priority policy whose getPriority always returns the constant 1.
 */
package analytics.event;

public final class DefaultPolicy extends PriorityPolicy {
   @Override
   public final int getPriority() {
      return 1;
   }
}
