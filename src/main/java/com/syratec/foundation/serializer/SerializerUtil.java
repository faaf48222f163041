/*
 * Turns any object into a JSON string with Jackson, building a fresh ObjectMapper on every call; a
 * serialization failure is logged with the input and returned as null.
 */
package com.syratec.foundation.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializerUtil {
    private static final Logger logger = LoggerFactory.getLogger(SerializerUtil.class);


    public static String serialize(Object data) {
        String retVal = null;
        ObjectMapper objectMapper = new ObjectMapper();
        // Objects with no serializable properties become "{}" instead of raising an error.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS,false);
        try {
            retVal = objectMapper.writeValueAsString(data);
        } catch (Exception e) {
            logger.error("Exception in serialing the data for {}",data, e);
        }
        return retVal;
    }
}
