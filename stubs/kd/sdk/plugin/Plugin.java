// Stand-in for the Kingdee Cosmic platform: the marker interface of plug-ins.
package kd.sdk.plugin;

public interface Plugin {
}
