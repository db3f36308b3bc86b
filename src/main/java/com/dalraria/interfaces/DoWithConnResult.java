/*
 * Callback taking a connection result code with the IDs, URLs, filter version data, backup gateway
 * list and flags that come with it.
 */
package com.dalraria.interfaces;

import org.json.JSONArray;

public interface DoWithConnResult {
    void doWithConnResult(int code, Integer customerId, String activeCom, Integer cpeId, Integer orchidId,
                          String htmlContent, String filterConfigUrl, String heartbeatUrl, Integer heatRate,
                          String filterVersion, Integer filterRevision, String virtualSn, JSONArray backupGatewayList,
                          boolean hasInnerCPE);
}
