package com.amazon.adrive.client.worker;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers every request that no other worker serves with the error text.
 */
public class DefaultWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(DefaultWorker.class);

    @Override
    public String process(Map<String, String> paras) {
        logger.warn("Un-supported request: {}", paras);
        return ErrorRequest.UN_FORMATTED_REQUEST.toString();
    }
}
