// Stand-in for the maker's task framework: the context the task server hands to a running task.
package com.syratec.core.task.spec.server.impl;

public class TaskContext {
}
