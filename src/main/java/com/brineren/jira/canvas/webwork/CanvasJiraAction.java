/*
 * Web action that builds the query fragment the canvas view is given. getEncodedJql prefers a jql
 * parameter and otherwise loads the saved filter named by its id to take its query.
 * getParametersHtml joins that and the other known parameters, skipping blank ones, as
 * "&name=value" pairs.
 */
package com.brineren.jira.canvas.webwork;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasJiraAction extends AbstractCanvasAction {
	private static final Logger log = LoggerFactory.getLogger(CanvasJiraAction.class);
	private final SearchRequestService searchRequestService;

	public CanvasJiraAction(ApplicationProperties applicationProperties,SearchRequestService searchRequestService,PluginLicenseManager licenseManager) {
        super(applicationProperties,licenseManager);
		this.searchRequestService=searchRequestService;
	}
	
	public String getEncodedJql(){
		if(getParameters().get("jql")!=null){
			try {
				// Decoding before encoding keeps an already encoded value from being encoded
				// twice, e.g. "a%20b" is decoded to "a b" and then encoded once; any exception
				// gives null.
				return URLCodec.encode(URLCodec.decode(getParameters().get("jql"),"utf-8"),"utf-8",true);
			} catch (Exception e){
				return null;
			}
		} else if(getParameters().get("filter")!=null){
			try {
				// The filter must be a base-10 long; a non-numeric id or any lookup failure is
				// caught and gives null.
				long filterId = Long.parseLong(getParameters().get("filter"),10);
				SearchRequest search = searchRequestService.getFilter(getJiraServiceContext(), filterId);
				if(search==null) return null;
               // A filter that can't be found for the current user context gives null; otherwise
               // its JQL string is encoded.
               return URLCodec.encode(search.getQuery().getQueryString(),"utf-8",true);
			} catch (Exception e){
				return null;
			}
		} else {
            return null;
        }
	}

	public String getParametersHtml(){
		StringBuffer urlParms = new StringBuffer();
        Parameters parameters=getParameters();

		appendEncodedParameter(urlParms, "board_key", parameters.get( "board_key"),true);
		// Passed with encode false because getEncodedJql has already encoded it.
		appendEncodedParameter(urlParms, "jql",  getEncodedJql(),false);
		// The project key is the first set of projectKey, key and project.key.
		appendEncodedParameter(urlParms, "projectKey",  parameters.get( "projectKey","key","project.key"),true);
		appendEncodedParameter(urlParms, "welcome", parameters.get( "welcome"),true);
		appendEncodedParameter(urlParms, "reset", parameters.get( "reset"),true);
		appendEncodedParameter(urlParms, "name", parameters.get( "name"),true);
		appendEncodedParameter(urlParms, "m", parameters.get( "m"),true);
		appendEncodedParameter(urlParms, "n", parameters.get( "n"),true);
		appendEncodedParameter(urlParms, "rows", parameters.get( "rows"),true);
		appendEncodedParameter(urlParms, "cols", parameters.get( "cols"),true);
		appendEncodedParameter(urlParms, "planner", parameters.get( "planner"),true);
		appendEncodedParameter(urlParms, "ranking", parameters.get( "ranking"),true);
		return urlParms.toString();
	}
	
	private void appendEncodedParameter(StringBuffer string,String name,String value,boolean encode){
		// Null or whitespace-only values add nothing; if encoding throws, the raw value is
		// appended.
		if(value==null || value.trim().length()==0) return;
        if(encode) {
            try{
                value=URLCodec.encode(value, "utf-8",false);
            } catch (UnsupportedEncodingException e){}
        }
		// Each pair starts with "&", so a non-empty result begins with it, e.g. board_key=B1 and
		// rows=3 give "&board_key=B1&rows=3".
		string.append("&").append(name).append('=').append(value);
	}

    @Override
	public String execute() throws Exception {
		return super.execute();
	}
	
}
