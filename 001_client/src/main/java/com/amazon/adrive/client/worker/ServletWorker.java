package com.amazon.adrive.client.worker;

import java.util.Map;

/**
 * Serves one kind of request of the local service.
 */
public interface ServletWorker {

    /**
     * The answers to a request that can't be served.
     */
    enum ErrorRequest {
        UN_FORMATTED_REQUEST("{ \"error\" : \"Un-formatted request\" }");

        private final String text;

        ErrorRequest(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * @param paras the request parameters
     * @return the reply text
     */
    String process(Map<String, String> paras);
}
