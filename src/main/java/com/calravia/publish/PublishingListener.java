/*
 * Callbacks through which a publishable reports progress messages and adds or withdraws expected
 * step counts.
 */
package com.calravia.publish;

import java.util.EventListener;

public interface PublishingListener extends EventListener {
    public void publishingStateUpdate(PublishingEvent evt);

    public void registerPublishingSteps(int numSteps);

    public void unregisterPublishingSteps(int numSteps);
}
