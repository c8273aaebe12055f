/*
 * Single HTTP entry point of the local service. GET and POST both set an HTML content type and go
 * to processRequest. That method rejects requests whose token parameter is not in the inherited
 * container, copies the parameters into a map and hands them to the worker WorkerFactory picks for
 * the path. Query, postman and default workers run inline and their result becomes the body; any
 * other worker runs on a new thread and the caller gets the fixed acceptance message at once.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.worker.DefaultWorker;
import com.amazon.adrive.client.worker.FileTransferWorker;
import com.amazon.adrive.client.worker.PostmanWorker;
import com.amazon.adrive.client.worker.QueryWorker;
import com.amazon.adrive.client.worker.ServletWorker;
import com.amazon.adrive.client.worker.WorkerFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This HTTP servlet dispatches the http requests to workers.
 *
 */
@SuppressWarnings("serial")
public class ServiceDispatcher extends AWingHttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(ServiceDispatcher.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType(AmznCDConstants.TEXT_HTML_CHARSET_UTF_8);
        logger.debug("doGet: {}", req);
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType(AmznCDConstants.TEXT_HTML_CHARSET_UTF_8);
        logger.debug("doPost: {}", req);
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Body sent when the worker runs in the background; inline workers overwrite it with their
        // own result.
        String rets = "Request Accepted and Being Processed";
        String path = request.getRequestURI();
        logger.debug("request path {}", path);
        // Only a request carrying a known token reaches a worker: the OS user name (the native
        // windows and launcher) or, once signed in, the root object id (the browser page).
        if (!tokenContainer.isValidToken(request.getParameter(AmznCDConstants.STR_TOKEN))) {
            logger.warn("Request without a valid token refused: {}", path);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Only one value per name is kept, because getParameter returns the first value; for
        // a=1&a=2 the map holds a=1.
        Map<String, String> paras = new HashMap<String, String>();
        Enumeration<String> pNames = request.getParameterNames();
        while (pNames.hasMoreElements()) {
            String pName = pNames.nextElement();
            paras.put(pName, request.getParameter(pName));
        }

        logger.debug("Http Request Parameters: {}", paras);

        final ServletWorker worker = WorkerFactory.createWorker(path);
        if ((worker instanceof QueryWorker) || (worker instanceof PostmanWorker)
                || (worker instanceof DefaultWorker)) {
            // Some query requests should return in 'real time' manner.
            rets = worker.process(paras);
        } else {
            // The return value of process is ignored here, and the request completes before the
            // work does.
            new Thread() {
                @Override
                public void run() {
                    worker.process(paras);
                }
            }.start();
        }
        logger.debug("HttpResponse: {}", rets);

        if (worker instanceof FileTransferWorker) {
            // JSONP response: invoke the caller-supplied callback.
            String callback = paras.get("callback");
            // Keeps the callback only if it consists solely of word characters, dollar signs and
            // dots. cb.onDone gives cb.onDone(); but a name containing a parenthesis or space
            // falls back to an empty name and the body ();.
            if (callback == null || !callback.matches("[\\w$.]+")) {
                callback = "";
            }
            rets = callback + "();";
        }
        try {
            response.getOutputStream().println(rets);
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (IOException e) {
            logger.error("Http socket closed prematurely", e);
        }
    }

}
