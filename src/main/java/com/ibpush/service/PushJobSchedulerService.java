package com.ibpush.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import utils.Logger2;

/**
 * The job that brings the push channel back: scheduled when the channel must wait (e.g. after
 * "no such farm"), it starts the current handler again once the network is there.
 */
public class PushJobSchedulerService extends JobService {
    public static final int JOB_ID = 7001;

    public static void log(String msg, String tag) {
        log(msg, false, tag);
    }

    public static void log(String msg, boolean important, String tag) {
        Logger2.log(tag + msg, important);
    }

    public static void logError(String msg, Throwable t, String tag) {
        Logger2.logError(tag + msg, t);
    }

    /**
     * Schedules the job of the current handler to run after its retry delay, with any network;
     * a job scheduled before is replaced.
     */
    public static void reschedule(Context ctx) {
        BasePushConnectionHandler handler = BasePushConnectionHandler.current();
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (handler == null || scheduler == null) {
            log("reschedule: no push handler", true, "PushJobSchedulerService:");
            return;
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, handler.getServiceClass()))
                .setMinimumLatency(Math.max(handler.getConnectionLogic().getRetryDelay(), 1000L))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        int result = scheduler.schedule(job);
        log("reschedule: " + (result == JobScheduler.RESULT_SUCCESS ? "scheduled" : "failed"), true, "PushJobSchedulerService:");
    }

    public static void cancelScheduledJobs(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
        }
    }

    /** Starts the current handler; the work goes on in its own thread. */
    @Override
    public boolean onStartJob(JobParameters params) {
        BasePushConnectionHandler handler = BasePushConnectionHandler.current();
        log("onStartJob handler=" + handler, true, "PushJobSchedulerService:");
        if (handler != null) {
            handler.handleEvent(PushEvent.START);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
