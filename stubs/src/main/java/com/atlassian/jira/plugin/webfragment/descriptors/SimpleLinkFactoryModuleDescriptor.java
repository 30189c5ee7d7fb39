// Stand-in for Jira's API: only the members that the plug-in calls.
package com.atlassian.jira.plugin.webfragment.descriptors;

public class SimpleLinkFactoryModuleDescriptor {

}
