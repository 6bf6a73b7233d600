package ie.nordavex.extremepush.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the image job UrlUtils scheduled for a notification: the job's data is taken from
 * UrlUtils.imageJobData under the job id and handed to the image task.
 */
public class ImageHandlerJobService extends JobService {

    private static final String TAG = "ImageHandlerJobService";

    /**
     * The download runs in the image task, so the job itself is done at once. The task gets the
     * application context: it holds its context weakly, and this service may go once the job is
     * done. The data is gone when the process was restarted since scheduling, and then nothing
     * is done.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // The data is removed, not read, so a rerun of the same job id finds nothing and the map
        // does not keep it. The map is null until UrlUtils first schedules a job in this process.
        ImageHandlerJob job = UrlUtils.imageJobData == null ? null : UrlUtils.imageJobData.remove(params.getJobId());
        if (job == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No image job data for job " + params.getJobId());
            return false;
        }
        ImageHandlerJob.handleNotificationImage(job, getApplicationContext());
        // False tells the system no work of this job is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks for no reschedule when the system stops the job.
        return false;
    }
}
