/*
 * Refreshes one domain's active data-center metadata in the shared DomainStateCache, then holds
 * the task open for fifteen minutes. start reads the metadata through DomainDAO and writes it to
 * the cache only when the read succeeded and returned non-null. A failure in either step is logged
 * and swallowed, so neither step propagates an exception out of start. The other lifecycle methods
 * do nothing.
 */
package com.syratec.foundation.farm_manager.tasks;

import com.syratec.core.task.spec.client.ITask;
import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.foundation.farm_manager.domain.DomainDAO;
import com.syratec.foundation.farm_manager.domain.DomainMetadata;
import com.syratec.foundation.farm_manager.domain.DomainStateCache;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DomainLocationUpdateTask implements ITask {
    private static final Logger LOG = LogManager.getLogger(DomainLocationUpdateTask.class);

    private final DomainDAO domainDAO;
    private final long domainId;
    private final DomainStateCache domainStateCache;

    public DomainLocationUpdateTask(long domainId, DomainDAO domainDAO,  DomainStateCache domainStateCache) {
        this.domainId = domainId;
        this.domainDAO = domainDAO;
        this.domainStateCache = domainStateCache;

    }

    @Override
    public void init(TaskContext taskContext) {
    }

    @Override
    public void start(TaskContext taskContext) {
        // Stays null when the DAO call throws, which makes the cache step below skip.
        DomainMetadata domainMetadata = null;
        try {
            domainMetadata = domainDAO.getDomainActiveDCMetadata(domainId);
        }catch (Exception e){
            LOG.error("Unable to load the active DC metadata of domain {}", domainId, e);
        }
        if (domainMetadata != null) {
            try {
                domainStateCache.put(domainId, domainMetadata);
            }catch (Exception e){
                LOG.error("Unable to cache the metadata of domain {}", domainId, e);
            }
        }
        // Wait 15 minutes before the task finishes
        try {
            Thread.sleep(TimeUnit.MINUTES.toMillis(15));
        }catch (InterruptedException e){
            // Restores the interrupt flag so the code that runs the task can still see the
            // interruption; start then returns early instead of finishing the wait.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onError(TaskContext taskContext, Throwable throwable) {
    }

    @Override
    public void stop(TaskContext taskContext) {

    }
}
