// Stand-in for the Kingdee Cosmic platform: the links from a bill to the bills it was made from.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.host.Store;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (String[] link : Store.links()) {
            if (link[0].equals(entityNumber) && Arrays.asList(billIds).contains(Long.valueOf(link[1]))) {
                sources.computeIfAbsent(link[2], k -> new HashSet<>()).add(Long.valueOf(link[3]));
            }
        }
        return sources;
    }
}
