package com.ixroto.mobile.impl.services.call.operations;

import android.os.Handler;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.Constants.LogLevel;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.CallServiceThreadDispatcher;
import com.ixroto.mobile.impl.services.call.CallState;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs call operations one at a time in a queue. The head of the queue is the active operation.
 * Other operations are queued, rejected or dropped, depending on the executor state and the pair
 * of active and new operation.
 */
public class OperationExecutor {
    private static final String TAG = "OperationExecutor";

    private int MAX_NUMBER_OF_OPERATION = 1;

    protected CallServiceThreadDispatcher threadDispatcher =
            CallServiceThreadDispatcher.getInstance();

    private CallOperation answerWaitingOperation;

    private ExecutorStates executerState = ExecutorStates.IDLE;
    private Timer timer;
    private ArrayList<CallOperation> operationExecutorQueue = new ArrayList<CallOperation>();

    public OperationExecutor() {
        LogManager.log(LogLevel.TRACE, TAG, "operationExecutor initialized. OperationExecutor state is changed to " + executerState);
    }

    /*
    * addOperation is used to add operation in cue and log information about active operation
    *
    * @param operation <CallOperation> Operation that will be added into queue.
    * @return void.
    */
    private void addOperation(final CallOperation operation) {
        operationExecutorQueue.add(operation);

        String activeOperationDescription = "There is no active operation";
        if (operationExecutorQueue.size() > 0) {
            activeOperationDescription = operationExecutorQueue.get(0).operationDescription;
        }
        LogManager.log(LogLevel.TRACE, TAG, "Operation added to queue: " + operation.operationDescription + ". Active operation in the queue: " + activeOperationDescription);
    }

    /**
     * clearActiveOperation is used to remove operation from cue. It also change executer status to IDLE.
     * Finally if another operation exist in cue than calls executeNextOperation
     *
     * @param operation
     */
    private void clearActiveOperation(final CallOperation operation) {
        // Ending or disposing empties the whole queue, and no following operation is started.
        if (operation instanceof EndCallOperation || operation instanceof DisposeCallOperation) {
            operationExecutorQueue.clear();
            LogManager.log(LogLevel.TRACE, TAG, "Operation executor queue cleared. All operations removed.");
            executerState = ExecutorStates.IDLE;
            return;
        }

        LogManager.log(LogLevel.TRACE, TAG, "Removing active operation: " + operation.operationDescription);
        operationExecutorQueue.remove(operation);
        // The state must be IDLE before the next operation starts, because validity checks such as
        // the remote offer one require IDLE.
        executerState = ExecutorStates.IDLE;

        if (operationExecutorQueue.size() > 0) {
            LogManager.log(LogLevel.TRACE, TAG, "Another operation is in the queue. Start to executing it.");
            executeNextOperation();
        }
    }

    /**
     * executeNextOperation gets first operation in queue and send it to executeOperation()
     */
    private void executeNextOperation() {
        if (operationExecutorQueue.size() == 0) {
            return;
        }

        executeOperation(operationExecutorQueue.get(0));
    }

    /**
     * executeOperation start to executing operation. It executes WebRTC/Rest operation and
     * sends rest to server.
     *
     * @param operation <CallOperation> Operation that will be executed.
     * @return void.
     */
    private void executeOperation(final CallOperation operation) {
        LogManager.log(LogLevel.INFO, TAG, operation.operationDescription + " is being executed.");

        if (!operation.isValidOperation()) {
            notValidOperation(operation);
            return;
        }

        // Each operation has its own starting state, e.g. SETTING_REMOTE_OFFER for a remote offer.
        executerState = operation.initialExecutorState;

        operation.executeWithHandler(new OperationInterface() {

            @Override
            public void onFail(MobileError error) {
                if (operation.cancelled) {
                    return;
                }

                LogManager.log(LogLevel.ERROR, TAG, "Executing " + operation.operationDescription + " fail with error: " + error.getErrorMessage());

                finishOperationWithError(operation, error, true);
                operation.callFailOperationCallBack(error);
            }

            @Override
            public void onFinish() {
                if (operation.cancelled) {
                    return;
                }

                // setRemoteAnswer relies on SENDING_REST to accept an answer that arrives before
                // the REST response.
                executerState = ExecutorStates.SENDING_REST;

                operation.sendRestToServer(new OperationInterface() {

                    @Override
                    public void onFail(MobileError error) {
                        if (operation.cancelled) {
                            return;
                        }

                        // With a nonzero retryAfter the operation is queued again later, so the
                        // failure is reported only when no retry follows.
                        if (error.retryAfter == 0) {
                            operation.callFailOperationCallBack(error);
                        }

                        finishOperationWithError(operation, error, false);

                    }

                    @Override
                    public void onFinish() {
                        if (operation.cancelled) {
                            return;
                        }

                        if (operation instanceof AnswerWaitingOperation) {

                            // If the answer already arrived (state SETTING_ANSWER, or
                            // answerWaitingOperation set), no timer is started.
                            if (ExecutorStates.SENDING_REST.equals(executerState) && answerWaitingOperation == null) {
                                LogManager.log(LogLevel.TRACE, TAG, "REST response came for local offer operation. Will wait for answer.");
                                startWaitingRespondCallUpdate(operation);
                            } else {
                                LogManager.log(LogLevel.INFO, TAG, "REST response came after RespondCallUpdate. RespondCallUpdate is already processed, no need to wait for answer.");
                            }

                            return;
                        }
                        finishOperationWithError(operation, null, true);
                    }
                });
            }
        });
    }

    /*
    * executeWithDelay executes operation after X seconds.
    *
    * @param operation <CallOperation> Operation that will be executed.
    * @param retryAfter <Double> Number of seconds to wait
    * @return void.
    */
    private void executeWithDelay(final CallOperation operation, final Double retryAfter) {

        // A zero delay means no retry, and the operation is simply dropped. A null retryAfter
        // would throw when unboxed for this comparison.
        if (retryAfter == (double) 0) {
            return;
        }
        LogManager.log(LogLevel.INFO, TAG, operation.operationDescription + " failed, will be executed after " + retryAfter + " sec");

        // The Handler binds to the calling thread's Looper, so this must run on a Looper thread. A
        // delay of 2.5 s becomes 2500 ms, and fractions of a millisecond are cut off.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The flag was set by finishOperationWithError. Without the reset, every callback
                // of the retried run would return early.
                operation.cancelled = false;
                addOperationToQueue(operation);
            }
        }, (long) (retryAfter * 1000));
    }

    /*
    * finishOperationWithError marks operation as cancelled and finishes it successfully or with error.
    * On error checks if rollback is necessary and send rollback to WebRTC.
    *
    * @param operation <CallOperation> finished Operation.
    * @param error <MobileError> error that make operation fail.
    * @param needRollBack <Boolean> is rollback necessary or not?
    * @return void.
    */
    private void finishOperationWithError(final CallOperation operation, final MobileError error, boolean needRollBack) {
        // Marking the operation cancelled makes late callbacks from this run return without
        // effect.
        operation.cancelled = true;

        // This also clears answerWaitingOperation, so callers keep their own reference first.
        stopTimer();

        if (error == null) {
            LogManager.log(LogLevel.INFO, TAG, operation.operationDescription + " finished successfully");

            // clearActiveOperation may start the next operation before the success callback runs.
            clearActiveOperation(operation);

            operation.callSuccessOperationCallBack();
            return;
        }

        if (needRollBack) {
            LogManager.log(LogLevel.INFO, TAG, operation.operationDescription + " failed, rolling back");
        } else {
            LogManager.log(LogLevel.INFO, TAG, operation.operationDescription + " failed, no need to rollback");
            // The retry is only posted here, so the operation is removed from the queue before it
            // can be added again.
            executeWithDelay(operation, error.retryAfter);
            clearActiveOperation(operation);
            return;
        }

        // No WebRTC rollback is done for error code 4015, transfer offers or join operations. The
        // failure is reported directly.
        if (error.getErrorCode() == Constants.ErrorCodes.SESSION_FAILED ||
                operation instanceof TransferOfferOperation ||
                operation instanceof JoinCallOperation) {

            clearActiveOperation(operation);
            operation.callFailOperationCallBack(error);
            return;
        }
        // After a successful rollback, codes 491 and 49 are retried after retryAfter seconds, or
        // reported when retryAfter is zero. Other codes are left for the caller to report.
        startWebRTCRollbackProcess(operation, new OperationInterface() {

            @Override
            public void onFinish() {
                if (error.getErrorCode() == Constants.ErrorCodes.REQUEST_PENDING ||
                        error.getErrorCode() == 49) {

                    if (error.retryAfter > 0) {
                        executeWithDelay(operation, error.retryAfter);
                    } else {
                        operation.callFailOperationCallBack(error);
                    }
                }

                clearActiveOperation(operation);
            }

            // A failed rollback ends the call. The end operation then clears the queue, including
            // this operation.
            @Override
            public void onFail(MobileError error) {
                CallState callState = new CallState(CallState.Type.ENDED, "Rollback failed on " + operation.operationDescription, 9906);
                CallOperation endCallOperation = new EndCallOperation(operation.call, callState, false);

                addOperationToQueue(endCallOperation);
            }
        });
    }

    /*
    * notValidOperation creates MobileError, finishes the operation with it and reports the failure
    *
    * @param operation <CallOperation> not valid operation
    * @return void.
    */
    private void notValidOperation(final CallOperation operation) {
        MobileError mobileError = new MobileError(Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE, "Operation is not valid.");

        LogManager.log(LogLevel.ERROR, TAG, operation.operationDescription + " " + mobileError.getErrorMessage());

        finishOperationWithError(operation, mobileError, false);
        operation.callFailOperationCallBack(mobileError);
    }

    /**
     * startWaitingRespondCallUpdate stores the operation waiting for answer and starts timer of waitingTime.
     * <p/>
     *
     * @param answerWaitingOperation <CallOperation> Operation that waits for answer of REST
     * @return void.
     */
    private void startWaitingRespondCallUpdate(final CallOperation answerWaitingOperation) {
        // An operation already finished elsewhere must not start a timer.
        if (answerWaitingOperation.cancelled) {
            return;
        }

        executerState = ExecutorStates.WAITING_RESPOND_CALL_UPDATE;
        LogManager.log(LogLevel.INFO, TAG, "Waiting for respondCallUpdate ");

        this.answerWaitingOperation = answerWaitingOperation;

        // TimerTask runs on the Timer's own thread, so the timeout is dispatched back to the call
        // service thread. For example, a waitingTimeoutValue of 30 gives 30000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                threadDispatcher.dispatchTask(new Runnable() {

                    @Override
                    public void run() {
                        waitingTimeOut();
                    }
                });
            }
        }, answerWaitingOperation.waitingTimeoutValue * 1000);
    }

    /*
    * startWebRTCRollbackProcess executes rollback action of operation
    *
    * @param operation <CallOperation> Operation that will be rollback.
    * @param callback <OperationInterface> after rollback finishes, do something
    * @return void.
    */
    private void startWebRTCRollbackProcess(final CallOperation operation, final OperationInterface callback) {
        // An ended call has no media to roll back, so the callback finishes at once.
        if (operation.call.getCallState().getType() == CallState.Type.ENDED) {
            callback.onFinish();
            return;
        }

        executerState = ExecutorStates.PROCESSING_ROLLBACK;

        operation.webRTCRollback(new WebRTCHandler() {

            @Override
            public void onFail(MobileError error) {
                LogManager.log(LogLevel.ERROR, TAG, "WebRTC rollback failed. Error: " + error.getErrorMessage());
                callback.onFail(error);
            }

            @Override
            public void onSuccess(String localOffer) {
                callback.onFinish();

                LogManager.log(LogLevel.TRACE, TAG, "Webrtc rollback operation is completed.");
            }
        });
    }

    /**
     * stopTimer stops the waiting time
     *
     * @return void.
     */
    private void stopTimer() {
        // This may be called when no timer is running.
        if (timer != null) {
            timer.cancel();
        }

        timer = null;
        answerWaitingOperation = null;
    }

    /*
   * waitingTimeOut fails the operation waiting for answer. A transfer offer ends the call,
   * other operations are finished with rollback.
   *
   * @param no parameter.
   * @return void.
   */
    private void waitingTimeOut() {
        // The timer fired after the answer or a finish had already cleared the waiting operation.
        if (answerWaitingOperation == null) {
            stopTimer();
            return;
        }

        MobileError error = new MobileError(Constants.ErrorCodes.PROCESS_FAILURE, "Operation did not get response.");

        // A transfer offer is not rolled back. The app is told and the call is ended, which clears
        // the queue. A failure to end the call is only printed.
        if (answerWaitingOperation instanceof TransferOfferOperation) {
            answerWaitingOperation.callFailOperationCallBack(error);

            try {
                answerWaitingOperation.call.endCall();
            } catch (MobileException e) {
                e.printStackTrace();
            }
            return;
        }

        // finishing clears answerWaitingOperation, so keep a reference for the callback
        final CallOperation operation = answerWaitingOperation;
        finishOperationWithError(operation, error, true);
        operation.callFailOperationCallBack(error);
    }

    /**
     * addOperationToQueue handles to add operation to executor queue
     *
     * @param operation
     */
    public void addOperationToQueue(final CallOperation operation) {
        LogManager.log(LogLevel.TRACE, TAG, "addOperationToQueue called with operation :" + operation.operationDescription + ", and executor state is :" + executerState);

        // A valid end or dispose operation marks every queued operation cancelled, so their late
        // callbacks return early. It then empties the queue, resets to IDLE and falls through to
        // be started at once. An invalid one is only queued behind the active operation.
        if (operation instanceof EndCallOperation || operation instanceof DisposeCallOperation) {
            if (operation.isValidOperation()) {
                for (final CallOperation op : operationExecutorQueue) {
                    op.cancelled = true;
                    LogManager.log(LogLevel.TRACE, TAG, "Operation cancelled: " + op.operationDescription);
                }

                operationExecutorQueue.clear();
                LogManager.log(LogLevel.TRACE, TAG, "Operation executor queue cleared. All operations removed.");

                executerState = ExecutorStates.IDLE;
            } else {
                addOperation(operation);
                return;
            }
        }

        CallOperation activeOperation = null;
        if (operationExecutorQueue.size() > 0) {
            activeOperation = operationExecutorQueue.get(0);
        }

        if (activeOperation != null) {

            //cancelling offer if answer waiting operation is active
            boolean isAnswerWaiting = activeOperation instanceof AnswerWaitingOperation;
            boolean isRemoteOfferRequest = operation instanceof RemoteOfferOperation;

            // A remote offer has arrived while a local offer waits for its answer. If the answer
            // is already being set, the remote offer is queued behind it. Otherwise the local
            // offer gives way with 491 and no rollback. The app hears of it only if the executor
            // was still CREATING_OFFER.
            if (isAnswerWaiting && isRemoteOfferRequest) {
                if (executerState == ExecutorStates.SETTING_ANSWER) {
                    addOperation(operation);
                    return;
                }

                LogManager.log(LogLevel.INFO, TAG, "Local offer cancelled");

                MobileError mobileError = new MobileError(Constants.ErrorCodes.REQUEST_PENDING, "Request is pending, so it is cancelled.");

                if (executerState == ExecutorStates.CREATING_OFFER) {
                    activeOperation.callFailOperationCallBack(mobileError);
                }

                // This removes the local offer and may start the next queued operation, leaving
                // the state IDLE. The remote offer then runs through the idle path below.
                finishOperationWithError(activeOperation, mobileError, false);
                answerWaitingOperation = null;
            }
        }

        // This case will occur if another operation is in progress
        if (executerState != ExecutorStates.IDLE && operationExecutorQueue.size() >= MAX_NUMBER_OF_OPERATION) {

            // slow start remote offer operation
            if (operation instanceof SlowStartRemoteOfferOperation) {
                addOperation(operation);
                return;
            }

            // answer waiting operation will cause error to app
            if (operation instanceof AnswerWaitingOperation) {

                MobileError mobileError = new MobileError(Constants.ErrorCodes.ERROR_LOCAL_OFFER_IN_PROGRESS, "Another operation is in progress.");
                if (activeOperation instanceof RemoteOfferOperation) {
                    mobileError = new MobileError(Constants.ErrorCodes.REQUEST_PENDING, "Another remote offer operation is in progress.");
                }

                operation.callFailOperationCallBack(mobileError);

                LogManager.log(LogLevel.ERROR, TAG, operation.operationDescription + " failed , Another operation is in progress.");
                return;
            }

            // remote offer will cause rejection of remote call update.
            if (operation instanceof RemoteOfferOperation) {

                // a RemoteOfferOperation is already active
                if (activeOperation != null && activeOperation instanceof RemoteOfferOperation) {
                    // if is there is an active pre-Accept and the new operation is accept, add operation to queue
                    if (activeOperation instanceof ICallPreAcceptOperation && operation instanceof ICallAcceptOperation) {
                        addOperation(operation);
                        return;
                    }

                    // same notification is already being handled, ignore it
                    if (((RemoteOfferOperation) activeOperation).notificationID.equals(((RemoteOfferOperation) operation).notificationID)) {
                        return;
                    }
                }

                ((RemoteOfferOperation) operation).sendRejectRequestToServer();
                return;
            }

            // answer arrived while a session progress operation is active, queue it
            if (operation instanceof AnswerOperation && activeOperation instanceof SessionProgressOperation) {
                addOperation(operation);
                return;
            }

            return;
        }


        // This starts the queue head, which is not always the operation just added.
        addOperation(operation);
        executeNextOperation();
    }

    /*
   * finishOperationWithError is accessible method to finish operation from call class.
   *
   * @param:operation <MobileError>error
   * @return void.
   */
    public void finishOperationWithError(final MobileError error) {

        // Only an operation waiting for an answer is finished from outside.
        if (answerWaitingOperation == null) {
            return;
        }

        // finishing clears answerWaitingOperation, so keep a reference for the callback
        final CallOperation operation = answerWaitingOperation;
        finishOperationWithError(operation, error, true);

        // For these codes, and for success, the inner finish already reported or scheduled a
        // retry. Reporting here would duplicate the callback.
        if (error == null || error.getErrorCode() == Constants.ErrorCodes.SESSION_FAILED
                || error.getErrorCode() == Constants.ErrorCodes.REQUEST_PENDING
                || error.getErrorCode() == 49) {
            return;
        }

        operation.callFailOperationCallBack(error);
    }

    /**
     * getExecuterState return current state of executor.
     */
    public ExecutorStates getExecuterState() {
        return executerState;
    }

    /*
    * setRemoteAnswer called by Call after receation of Call update remote answer.
    * If there is an active AnswerWaiting operation then process it.
    *
    * @param String remoteAnswerSDP remote SDP
    * @return void.
    */
    public void setRemoteAnswer(final String remoteAnswerSDP) {

        if (answerWaitingOperation == null) {

            // With nothing waiting, an answer is accepted only while the REST request is still
            // pending. The queue head is then taken as the waiting operation.
            if (!ExecutorStates.SENDING_REST.equals(executerState)) {
                LogManager.log(LogLevel.INFO, TAG, "RespondCallUpdate is received, but there was no operation waiting for an answer!");
                return;
            }
            LogManager.log(LogLevel.INFO, TAG, "RespondCallUpdate is received when waiting for REST response. Answer will be set for first operation in queue.");

            answerWaitingOperation = operationExecutorQueue.get(0);
        }

        LogManager.log(LogLevel.TRACE, TAG, "RespondCallUpdate is received");

        final CallOperation operation = answerWaitingOperation;
        // stopTimer clears answerWaitingOperation, which is why the local copy is taken above.
        stopTimer();

        // SETTING_ANSWER makes a later REST response skip the timer and queues an incoming remote
        // offer.
        executerState = ExecutorStates.SETTING_ANSWER;

        // The waiting operation must be an AnswerWaitingOperation, or this cast throws
        // ClassCastException.
        AnswerWaitingOperation op = (AnswerWaitingOperation) operation;

        op.setIncomingAnswer(remoteAnswerSDP, new WebRTCHandler() {

            @Override
            public void onFail(MobileError error) {

                LogManager.log(LogLevel.ERROR, TAG, "setting incoming answer process can not be completed. Error: " + error.getErrorMessage());

                finishOperationWithError(operation, error, true);
                operation.callFailOperationCallBack(error);
            }

            @Override
            public void onSuccess(String localAnwser) {
                finishOperationWithError(operation, null, true);
            }
        });
    }
}
