/*
 * Web service contract for reporting front-node load, switching the root log level, and querying
 * and reloading a single terminal's records.
 */
package com.evmeren.webservice;

import javax.jws.WebService;

@WebService
public interface FrontService {
    @javax.jws.WebMethod String getLoginTmnlNum();

    @javax.jws.WebMethod boolean chgIogLevel(String level);

    @javax.jws.WebMethod String getTmnlInfo(String tmnlAddr);

    @javax.jws.WebMethod String reloadTmnl(String tmnlAddr);
}
