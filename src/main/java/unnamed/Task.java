/*
 * Work run from a TaskQueue; run returns Done.INSTANCE.
 */
package unnamed;

public interface Task {
    Object run();
}
