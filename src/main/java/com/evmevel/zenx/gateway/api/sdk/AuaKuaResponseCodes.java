/*
 * Shared status codes: Success, Error, NotFound and TimeOut reuse the HttpURLConnection values
 * 200, 500, 404 and 408, while UnknownHost is 600, outside that range.
 */
package com.evmevel.zenx.gateway.api.sdk;

import java.net.HttpURLConnection;

public class AuaKuaResponseCodes
{
    protected static int Success = HttpURLConnection.HTTP_OK;
    protected static int Error = HttpURLConnection.HTTP_INTERNAL_ERROR;
    protected static int NotFound = HttpURLConnection.HTTP_NOT_FOUND;
    protected static int UnknownHost = 600;
    protected static int TimeOut = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
}
