package com.hp.lpp.message.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The print jobs known on the device, keyed by job id, in the order they were first listed.
 */
public class RemoteJobsCache {

    private final Map<Short, JobProperty> mJobs = new LinkedHashMap<>();

    /**
     * Adds an entry holding only the job id for every listed id not cached yet, and reports those
     * entries as added so that their properties can be read.
     */
    public UpdateResult updateJobList(List<Short> jobIds) {
        List<JobProperty> addedJobs = new ArrayList<>();
        for (Short jobId : jobIds) {
            if (!mJobs.containsKey(jobId)) {
                JobProperty job = new JobProperty();
                job.setJobID(jobId);
                mJobs.put(jobId, job);
                addedJobs.add(job);
            }
        }
        return new UpdateResult(addedJobs);
    }

    /**
     * Takes the device's current job list: jobs it no longer lists are dropped.
     */
    public void setJobIds(List<Short> jobIds) {
        mJobs.keySet().retainAll(jobIds);
    }

    /**
     * Stores the properties under their job id, replacing any earlier entry.
     */
    public void addOrUpdateJob(JobProperty job) {
        mJobs.put(job.getJobID(), job);
    }

    public void removeJob(short jobId) {
        mJobs.remove(jobId);
    }

    /**
     * A copy of the cached jobs, so later updates do not change a list already handed out.
     */
    public Collection<JobProperty> allJobs() {
        return new ArrayList<>(mJobs.values());
    }

    /**
     * Outcome of updateJobList.
     */
    public static class UpdateResult {

        private final List<JobProperty> mAddedJobs;

        UpdateResult(List<JobProperty> addedJobs) {
            mAddedJobs = addedJobs;
        }

        /**
         * The entries created for ids that were not cached before.
         */
        public List<JobProperty> getAddedJobs() {
            return mAddedJobs;
        }
    }
}
