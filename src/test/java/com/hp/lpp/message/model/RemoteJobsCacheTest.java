/*
 * Checks that RemoteJobsCache follows the job IDs a device reports. updateJobList reports only the
 * IDs that were not already known. Details added through addOrUpdateJob survive a later setJobIds,
 * and removeJob drops one entry. The ids helper reduces any job collection to its IDs in iteration
 * order, so the tests compare plain lists.
 */
package com.hp.lpp.message.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * RemoteJobsCache following the job list the device reports.
 */
public class RemoteJobsCacheTest {

    @Test
    public void cacheFollowsTheDeviceJobList() {
        RemoteJobsCache cache = new RemoteJobsCache();
        assertEquals(Arrays.asList((short) 1, (short) 2), ids(cache.updateJobList(Arrays.asList((short) 1, (short) 2)).getAddedJobs()));
        // Job 2 was already known from the first list, so only 3 counts as added.
        assertEquals(Arrays.asList((short) 3), ids(cache.updateJobList(Arrays.asList((short) 2, (short) 3)).getAddedJobs()));

        JobProperty named = new JobProperty();
        named.setJobID((short) 2);
        named.setJobName("two");
        cache.addOrUpdateJob(named);
        cache.setJobIds(Arrays.asList((short) 3, (short) 2));
        Collection<JobProperty> jobs = cache.allJobs();
        // setJobIds lists 3 before 2, yet allJobs is expected to return 2 first.
        assertEquals(Arrays.asList((short) 2, (short) 3), ids(jobs));
        // The first job returned is 2, and it still carries the name given before setJobIds.
        assertEquals("two", jobs.iterator().next().getJobName());

        cache.removeJob((short) 3);
        assertEquals(Arrays.asList((short) 2), ids(cache.allJobs()));
        // The collection taken before removeJob still holds two jobs, so the test expects allJobs
        // to return a separate collection rather than a live view.
        assertEquals(2, jobs.size());
    }

    private static List<Short> ids(Collection<JobProperty> jobs) {
        List<Short> ids = new ArrayList<>();
        for (JobProperty job : jobs) {
            ids.add(job.getJobID());
        }
        return ids;
    }
}
