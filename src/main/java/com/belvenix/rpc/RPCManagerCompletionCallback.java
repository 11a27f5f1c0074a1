package com.belvenix.rpc;

/**
 * A callback registered with an RPCManager (RPCManager.registerCallback) and invoked once every
 * request of the queue has a response: onSuccess when all succeeded, onFailure otherwise.
 */
public interface RPCManagerCompletionCallback {

    /**
     * Every request of the queue succeeded; commit any pending work.
     */
    public void onSuccess(RPCManager rpcManager) throws Exception;

    /**
     * Some request of the queue failed; roll back pending work.
     *
     * @param transactionFailed true when a request that was part of a transaction failed
     */
    public void onFailure(RPCManager rpcManager, boolean transactionFailed) throws Exception;
}
