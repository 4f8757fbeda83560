package com.draronex.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 带超时的异步任务帮助类
 */
public abstract class TaskHelper<T> {
    /**
     * 异步任务取值, 为任务处理返回结果
     */
    private T result;
    /**
     * 存储任务超时时间
     */
    private int timeout = 0;
    /**
     * 当前执行的任务对象
     */
    private FutureTask<T> futureTask = null;

    /**
     * 任务执行入口方法, 由子类进行实现
     *
     * @return 任务执行结果
     */
    protected abstract T Tcall();

    /**
     * 构造
     *
     * @param timeout 超时秒数, 小于等于0时为10秒
     */
    public TaskHelper(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 取值方法, 开启超时管理带超时时间
     *
     * @return 返回任务执行值
     */
    public T get() throws InterruptedException, ExecutionException, TimeoutException {
        // Each call starts a new thread and blocks the caller; a timeout of 0 or less waits 10 s.
        // A timed-out task keeps running until cancel().
        this.futureTask = new FutureTask<T>(new Task());
        new Thread(futureTask).start();
        if (timeout <= 0) {
            result = futureTask.get(10, TimeUnit.SECONDS);
        } else {
            result = futureTask.get(timeout, TimeUnit.SECONDS);
        }
        return result;
    }

    /**
     * 返回异步任务的完成状态
     *
     * @return true 表示已完成 false 表示未完成
     */
    public boolean isDone() {
        // isDone, isCancelled and cancel need a prior get(), which creates futureTask.
        return futureTask.isDone();
    }

    /**
     * 返回异步任务的取消状态
     *
     * @return true 表示被取消 false 表示未取消
     */
    public boolean isCancelled() {
        return futureTask.isCancelled();
    }

    /**
     * 取消异步任务
     */
    public void cancel() {
        // Interrupts the worker thread; Tcall stops only if what it runs responds to interrupts.
        futureTask.cancel(true);
    }

    /**
     * 将 Tcall 包装为 Callable
     */
    class Task implements Callable<T> {
        @Override
        public T call() {
            return TaskHelper.this.Tcall();
        }

    }

}
