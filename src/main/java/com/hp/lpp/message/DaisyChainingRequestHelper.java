package com.hp.lpp.message;

import com.hp.lpp.transport.Controller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This class provides a helper for the daisy chaining process on the LPPLibrary.
 * The library should always make sure that it added all resources that it wants to mount using @see #addRequest(BaseMessage)
 * The class will also do the buffer management of the items to be sent.
 */
public class DaisyChainingRequestHelper implements MessageListener{

    private Controller mController;
    private Listener mListener;
    private Queue<MessageQueueItem> mItems;


    /**
     * Any error ends the whole chain, and requests still queued are never sent.
     */
    @Override
    public void onError(Exception exception) {
        mListener.onError(exception);
        cleanup();
    }

    /**
     * The response content is ignored; each reply only triggers the next request.
     */
    @Override
    public void onData(BaseMessage response) {
        // proceed to next chain step
        run();
    }

    public interface Listener {
        void onSuccess();
        void onError(Exception exception);
    }

    public DaisyChainingRequestHelper(Controller controller, Listener listener) {
        mController = controller;
        mListener = listener;

        mItems = new LinkedList<>();
    }

    /**
     * Method to add items to be sent trough the chain
     * @param request Message to queue in the chain
     */
    public void addRequest(BaseMessage request) {
        // Each item reports back to this helper, which is what advances the chain.
        mItems.add(new MessageQueueItem(request, this));
    }

    /**
     * After this, any further run, addRequest or callback throws NullPointerException.
     */
    private void cleanup() {
        // agressive cleanup to marke class as unusable or unfinished
        mItems = null;
        mListener = null;
        mController = null;
    }

    /**
     * Sends one request per call. An empty queue, even on the first call, reports success at once.
     */
    public void run() {
        if (mItems.isEmpty()) {
            mListener.onSuccess();
            cleanup();
        } else {
            mController.queueMessage(mItems.remove());
        }


    }
}
