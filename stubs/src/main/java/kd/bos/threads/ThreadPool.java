// Stand-in for the host platform's kd.bos.threads.ThreadPool: a named pool that runs tasks.
package kd.bos.threads;

import java.util.concurrent.Executor;

public interface ThreadPool extends Executor {
}
