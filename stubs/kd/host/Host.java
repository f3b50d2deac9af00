// Stand-in for the Kingdee Cosmic platform: the signed-in session (user, org, account) and its reset.
package kd.host;

public class Host {

    private static long userId;
    private static long orgId;
    private static String accountId;

    public static void reset() {
        Store.clear();
        userId = 0;
        orgId = 0;
        accountId = null;
    }

    public static void login(long user, long org) {
        userId = user;
        orgId = org;
    }

    public static void setAccount(String account) {
        accountId = account;
    }

    public static long getUserId() {
        return userId;
    }

    public static long getOrgId() {
        return orgId;
    }

    public static String getAccountId() {
        return accountId;
    }
}
