// Stand-in for the Kingdee Cosmic platform: the signed-in user.
package kd.bos.servicehelper.user;

import kd.host.Host;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Host.getUserId();
    }
}
