package com.ixroto.mobile.core.restmanager;

import android.os.AsyncTask;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.utilities.NetworkUtility;
import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * This class provide the core REST functionality of the mobile framework.
 * <br>
 * The class has the methods
 * <b>public void execute(RestXxxRequest request, RestResponseHandler responseHandler)</b>
 * which call the 'doInBackground' method to start message processing in new thread. In this method
 * REST message is sent and response is received. To notify about the response message status in
 * UI [thread] part of the class the "onPostExecute(..)" method is called.
 */
public class RestManager {
    /**
     * Built lazily by getInstance. reset and setInstance replace it directly.
     */
    private static RestManager manager;

    private ThreadDispatcher threadDispatcher;

    private final String TAG = "RestManager";

    /**
     * The dispatcher created here is the one every response and error is delivered through.
     */
    private RestManager() {
        // implemented as a singleton class
        threadDispatcher = new ThreadDispatcher();
    }

    /**
     * get the RestManager singleton instance.
     *
     * @return RestManager instance
     */
    public static synchronized RestManager getInstance() {
        if (manager == null) {
            manager = new RestManager();
        }
        return manager;
    }

    /**
     * Clears the singleton RestManager instance.
     */
    public static void reset() {
        // The next getInstance call builds a new manager with a new dispatcher. References to the
        // old instance keep working.
        RestManager.manager = null;
    }

    /**
     * Internal test method, this method replace singleton RestManager instance by the mock
     * Restmanager.
     *
     * @param mock Restmanger instance
     */
    public static void setInstance(RestManager mock) {
        RestManager.manager = mock;
    }


    /**
     * Executes the DELETE request and attaches ResponseHandler.
     *
     * @param request         Rest request to be executed.
     * @param responseHandler response handler to handle the received REST message.
     * @throws Exception MobileException of type RestManager
     */
    public void execute(final RestDeleteRequest request, final RestResponseHandler responseHandler) throws Exception {
        // The network check runs first. With no network a MobileException with NETWORK_FAILURE is
        // thrown at once, and the handler is neither attached nor called.
        executeCheck();
        request.setResponseHandler(responseHandler);
        // A new task is built per call because an AsyncTask can run only once.
        // THREAD_POOL_EXECUTOR lets requests run in parallel rather than on the serial default
        // executor.
        getBackgroundProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestRequest[]{request});
    }

    /**
     * Executes the GET request and attaches ResponseHandler.
     *
     * @param request         Rest request to be executed.
     * @param responseHandler response handler to handle the received REST message.
     * @throws Exception MobileException of type RestManager
     */
    public void execute(final RestGetRequest request, final RestResponseHandler responseHandler) throws Exception {
        executeCheck();
        request.setResponseHandler(responseHandler);
        getBackgroundProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestRequest[]{request});
    }

    /**
     * Executes the POST request and attaches ResponseHandler.
     *
     * @param request         Rest request to be executed.
     * @param responseHandler response handler to handle the received REST message.
     * @throws Exception MobileException of type RestManager
     */
    public void execute(final RestPostRequest request, final RestResponseHandler responseHandler) throws Exception {
        executeCheck();

        // The body text is copied to the handler before sending. A null body leaves the handler's
        // requestBody as it was.
        final JSONObject requestBody = request.getBody();

        if (requestBody != null) {
            responseHandler.requestBody = requestBody.toString();
        }

        // The handler is stored on the request, and the task reads it back from there when the
        // request completes.
        request.setResponseHandler(responseHandler);
        getBackgroundProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestRequest[]{request});
    }

    /**
     * Executes the PUT request and attaches ResponseHandler.
     *
     * @param request         Rest request to be executed.
     * @param responseHandler response handler to handle the received REST message.
     * @throws Exception MobileException of type RestManager
     */
    public void execute(final RestPutRequest request, final RestResponseHandler responseHandler) throws Exception {
        executeCheck();

        final JSONObject requestBody = request.getBody();

        if (requestBody != null) {
            responseHandler.requestBody = requestBody.toString();
        }

        request.setResponseHandler(responseHandler);
        getBackgroundProcessor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestRequest[]{request});
    }

    /**
     * This method checks if the network is available.
     *
     * @throws Exception MobileException EXCEPTION
     */
    protected void executeCheck() throws Exception {
        if (!NetworkUtility.getInstance().isNetworkAvailable()) {
            throw new MobileException(Constants.ErrorCodes.NETWORK_FAILURE,
                    "network is not available");
        }

    }

    /**
     * Overridable, so a subclass can supply a different task.
     */
    protected RequestTask getBackgroundProcessor() {
        return new RequestTask();
    }

    /**
     * This class contains different attributes handling the result of the
     * response.
     */
    protected class ServiceAsyncTaskResult {
        /**
         * This attribute contains the rest response.
         */
        RestResponse response;

        /**
         * This attribute contains rest exception.
         */
        private Exception exception;

        /**
         * This method returns exception.
         *
         * @return Exception EXCEPTION
         */
        public Exception getException() {
            return exception;
        }

        /**
         * This method returns response.
         *
         * @return RestResponse Instance of the REST response
         */
        public RestResponse getResponse() {
            return this.response;
        }

        /**
         * method to set the exception.
         *
         * @param exception Exception EXCEPTION
         */
        public void setException(final Exception exception) {
            this.exception = exception;
        }

        /**
         * Method to set the response.
         *
         * @param response RestResponse  Instance of the REST response
         */
        public void setResponse(final RestResponse response) {
            this.response = response;
        }
    }

    /**
     * This class executes the request. It sends the message in new thread.
     */
    final class RequestTask extends AsyncTask {
        /**
         * This attribute is to set or retrieve request parameters.
         */
        RestRequest request;
        /**
         * This attribute is used to calculate the time taken for the response.
         */
        long startTime;

        /**
         * This method execute request in background.
         *
         * @param requests params.
         * @return ServiceAsyncTaskResult Result of the REST Async Task
         */
        private ServiceAsyncTaskResult executeRequest(final RestRequest... requests) {

            // Only MobileException is turned into a result. Other exceptions from the executor are
            // not caught here.
            final ServiceAsyncTaskResult serviceAsyncTaskResult
                = new ServiceAsyncTaskResult();
            try {
                // Only the first request is used; any others are ignored. request and startTime
                // are set on the background thread and read again in onPostExecute.
                request = requests[0];
                startTime = System.currentTimeMillis();
                // Logs the full headers and body at TRACE level, including any values they
                // contain.
                String debugReqMsg = "Request: Request sent: " + startTime + " "
                        + request.getMethod() + " " + request.getURL()
                         + "\r\nHeaders: " + Arrays.toString(request.getAllHeaders())
                        + "\r\nBody: " + request.getBody();
                LogManager.log(Constants.LogLevel.TRACE, TAG, debugReqMsg);
                final RestRequestExecutor restExecutor = new RestRequestExecutor();
                serviceAsyncTaskResult.setResponse(restExecutor.executeRequest(request));
                return serviceAsyncTaskResult;
            } catch (MobileException exception) {
                LogManager.log(Constants.LogLevel.ERROR, TAG,
                    "Request: Request sent error:" + startTime + ", doInBackground(Object... params)"
                        + " :: Exception : " + exception.getLocalizedMessage());
                serviceAsyncTaskResult.setException(exception);
                return serviceAsyncTaskResult;
            }
        }

        /**
         * This method executes in background.
         * @param params the requests to execute
         * @return Object
         */
        @Override
        protected final Object doInBackground(final Object[] params) {

            // The cast holds because execute always passes a RestRequest[] array. A plain Object[]
            // would throw ClassCastException.
            return executeRequest((RestRequest[]) params);
        }

        //Runs on the UI thread after doInBackground method
        @Override
        protected final void onPostExecute(final Object serviceAsyncTaskResultObj) {

            final ServiceAsyncTaskResult serviceAsyncTaskResult = (ServiceAsyncTaskResult)
                    serviceAsyncTaskResultObj;

            // Handler calls are passed to the dispatcher rather than made directly in
            // onPostExecute.
            threadDispatcher.dispatchTask(new Runnable() {
                @Override
                public final void run() {
                    LogManager.log(Constants.LogLevel.INFO, TAG,
                            "onPostExecute(RestResponse response)");

                    final RestResponseHandler responseHandler= request.getResponseHandler();
                    // An exception result goes only to parseException. Response logging and
                    // parseRestResponse are skipped.
                    if (serviceAsyncTaskResult.getException() != null) {
                        if (responseHandler != null) {
                            responseHandler.parseException(serviceAsyncTaskResult.getException());
                        }
                    } else {
                        // Measured inside the dispatched task, so it includes dispatch delay. For
                        // example, a start of 1000 ms and a run at 1250 ms give 250 ms.
                        final long responseTime = System.currentTimeMillis() - startTime;

                        // When no exception was set, a response is expected to be present.
                        final String debugResMsg = "Response " + responseTime
                                 + " ms: Response received:" + startTime
                                + " Code: " + serviceAsyncTaskResult.getResponse().getResponseCode()
                                + " Reason: " + serviceAsyncTaskResult.getResponse()
                                .getReasonPhrase() + " Body: \r\n"
                                + serviceAsyncTaskResult.getResponse().getResponseBody();

                        LogManager.log(Constants.LogLevel.TRACE, TAG, debugResMsg);

                        // Without a handler the response is only logged.
                        if (responseHandler != null) {
                            responseHandler.parseRestResponse(serviceAsyncTaskResult.getResponse());
                        }
                    }
                }
            });
        }
    }
}
