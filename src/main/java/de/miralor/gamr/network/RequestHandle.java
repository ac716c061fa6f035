/*
 * Wraps the Future of a running request so callers can wait for it or cancel it.
 */
package de.miralor.gamr.network;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RequestHandle {
    private Future<NetworkCommunicationDataHolder> future;

    public Future<NetworkCommunicationDataHolder> getFuture(){
        return future;
    }

    public void setFuture(Future<NetworkCommunicationDataHolder> newFuture){
        future = newFuture;
    }

    /**
     * Blocks until the request finishes and discards its result. setFuture must have been called
     * first, otherwise this throws NullPointerException; errors thrown by the task come out as
     * ExecutionException.
     */
    public void get() throws ExecutionException, InterruptedException {
        future.get();
    }

    public void cancel(boolean force) {
        if(future != null){
            future.cancel(force);
        }
    }

}
