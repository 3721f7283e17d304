/*
 * Shared constants: request timing values, the result codes and JSON keys that server responses
 * are parsed with, state and mode values, and fixed addresses.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

public class CommonValue {

    /**
     * Passed to AsyncHttpClient.setTimeout in HttpClient as milliseconds: 180000 ms is three
     * minutes.
     */
    public static final int RUNNING_BACK_TIME = 180000;
    /**
     * 20 * 60000 = 1,200,000 ms.
     */
    public static final int TOKEN_TIME_OUT = 20 * 60000;//20分钟

    /**
     * Values of the result key; BaseFragment branches on codes 0 to 3.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAILURE = 1;
    public static final int RESULT_CODE_MEID_WRONG = 2;
    public static final int RESULT_CODE_TOKEN_TIMEOUT = 3;
    public static final int RESULT_CODE_TOKEN_WRONG = 4;

    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

    public static final int MODE_ALL = 0;
    public static final int MODE_QUERY_KD = 1;
    public static final int MODE_DELIVERY_GET_ALL = 2;

    public static final String Ip = "http://osm.lockerco.example:9092//api/";
    public static final String KD_IP = "http://www.kuaidi100.com/query";
    /**
     * JSON key whose integer value BaseFragment switches on.
     */
    public static final String RESULT_CODE ="result";
    public static final String DATA = "data";
    public static final String STATE_MESSAGE="message";
    public static final String TOKEN = "token";
    public static final String PHONE="phone";
    public static final String MEID = "meid";
    public static final String KD_LOGO = "logo";
    public static final String KD_POSTID = "postid";
    public static final String KD_TYPE = "type";
    public static final String KD_SHORT_NAME = "expCompany_shortName";

    public static final String ZXING_MODE = "mode";
    public static final String BOX_QRCODE = "http://app.lockerco.example/download/user/";

}
