// Stand-in for the maker's task framework: a task that the task server runs through its lifecycle.
package com.syratec.core.task.spec.client;

import com.syratec.core.task.spec.server.impl.TaskContext;

public interface ITask {

    void init(TaskContext taskContext);

    void start(TaskContext taskContext);

    void onError(TaskContext taskContext, Throwable throwable);

    void stop(TaskContext taskContext);
}
