/*
 * Sends task_got with the id as a JSON number, e.g. taskId 7 gives {"taskId":7}.
 */
package com.valrera.android.xsbusi.service;

import core.sdk.base.support.event.EventDispatcher;

/**
 * Tells the host app that a task's reward was claimed.
 */
public class TaskService {
    public void taskGot(int taskId) {
        EventDispatcher.getInstance().sendEvent("task_got", "{\"taskId\":" + taskId + "}");
    }
}
