// Stand-in for the Kingdee Cosmic platform: the context of the current request.
package kd.bos.context;

import kd.host.Host;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getAccountId() {
        return Host.getAccountId();
    }

    public long getOrgId() {
        return Host.getOrgId();
    }
}
