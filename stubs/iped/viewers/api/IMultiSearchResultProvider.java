/*
 * Stand-in for the case viewer host's API, which no registry serves: the search result provider
 * that the host hands to init. The plug-in calls none of its members.
 */
package iped.viewers.api;

public interface IMultiSearchResultProvider {
}
