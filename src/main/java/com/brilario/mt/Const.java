/*
 * Shared constants: date formats, location accuracy and time limits, storage directory, log tag,
 * content type, attachment resolution codes and a property key. Implementing classes such as MT
 * use them unqualified.
 */
package com.brilario.mt;

import java.text.SimpleDateFormat;

public interface Const {
    /**
     * These SimpleDateFormat instances are shared, and SimpleDateFormat is not thread-safe, so
     * concurrent use needs outside locking.
     */
    public SimpleDateFormat MT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat MT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public String PACKAGE_NAME = "com.brilario.mt";
    public float LOCATION_ACCURACY = 30.0f;
    
    public long MAX_ACQUIRE_LOCATION_TIME = 900000L;
    public long MAX_LOCATION_REQUEST_TIMEOUT = 120000L;
    
    public String SDCARD_HOME_DIRECTORY = "assistex";

    public String LOG_TAG = "ASSISTEX";
    
    public String CT_JPEG_IMAGE = "image/jpeg";
    
    public int ATTACHMENT_RESOLUTION_SMALL = 0;
    public int ATTACHMENT_RESOLUTION_FULL = 1;

    public String RETAIL_SORT_ORDER_PROP = "RETAIL_SORT_ORDER";
    
}
