/*
 * Base for the canvas web actions: it adds licence handling through the superclass, exposes the
 * application base URL and a development flag, and gathers request parameters into one map. The
 * inner Parameters class reads the action's current HTTP request, so it is built only on the first
 * getParameters call and then cached for the action's lifetime. Values from each referer header go
 * in first and the request's own query string is applied last, so the same key in the query string
 * wins.
 */
package com.brineren.jira.canvas.webwork;

import com.atlassian.jira.util.URLCodec;
import com.atlassian.renderer.util.UrlUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.jira.webwork.JiraAddonLicenseAction;
import com.opensymphony.util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class AbstractCanvasAction extends JiraAddonLicenseAction {
	private static final Logger log = Logger.getLogger(AbstractCanvasAction.class);
    private final ApplicationProperties applicationProperties;

    /**
     * Null until the first getParameters call; later calls return this same instance.
     */
    private Parameters parameters;
	
	protected AbstractCanvasAction(ApplicationProperties applicationProperties,PluginLicenseManager licenseManager){
		super(licenseManager);
        this.applicationProperties=applicationProperties;

	}
	
	@Override
	public String getAddonName() {
		return getText("canvas-jira.name");
	}

    /**
     * Missing property defaults to "false", so only an explicit "true" in any case turns
     * development mode on.
     */
    public boolean isDevelopment(){
        return System.getProperty("brineren.dev", "false").equalsIgnoreCase("true");
    }

    protected Parameters getParameters(){
        if(parameters==null) parameters = new Parameters();
        return parameters;
    }

    public String getBaseUrl(){
        return this.applicationProperties.getBaseUrl();
    }

    public class Parameters{
        Map<String,String> parameters;

        public Parameters(){
            parameters=new HashMap<String,String>();

            final HttpServletRequest request = getHttpRequest();

            // Parameters taken from the referer come first; the request's own query string overrides them
            Enumeration hdr = request.getHeaders("referer");
            // With several referer headers, a later header overwrites the jql, filter or name
            // taken from an earlier one.
            while (hdr.hasMoreElements())
            {
                String referer = hdr.nextElement().toString();
                // A non-blank jql in a referer stops its filter being read, e.g. "?jql=a&filter=5"
                // stores only jql=a.
                String jql = (String) UrlUtil.getQueryParameters(referer).get("jql");
                if (TextUtils.stringSet(jql))
                    parameters.put("jql",jql);
                else
                {
                    String filter = (String) UrlUtil.getQueryParameters(referer).get("filter");
                    if (TextUtils.stringSet(filter))
                        parameters.put("filter",filter);
                }
                // The name is stored URL-decoded; if decoding throws UnsupportedEncodingException,
                // no name is stored from this referer.
                String name = (String) UrlUtil.getQueryParameters(referer).get("name");
                if (TextUtils.stringSet(name))
                    try
                    {
                        parameters.put("name", URLCodec.decode(name));
                    }
                    catch (UnsupportedEncodingException ignore)
                    {

                    }

            }
            if (request.getQueryString() != null)
            {
                // The '?' prefix lets the raw query string be parsed the same way as the referer
                // URLs, and putAll overwrites referer values, e.g. referer jql=a with query jql=b
                // leaves b.
                Map parms = UrlUtil.getQueryParameters("?" + request.getQueryString());
                parameters.putAll(parms);
                // Replaces the name copied by putAll with the one the servlet has already decoded.
                if (TextUtils.stringSet(request.getParameter("name")))
                {
                    parameters.put("name", request.getParameter("name"));
                }
            }
        }

        /**
         * Returns the map this object holds, so changes by a caller are seen by later get calls.
         */
        public Map<String,String> getParameters(){
            return parameters;
        }

        /**
         * Tries the names in order and returns the first non-null value, e.g.
         * get("projectKey","key") with only key set returns key's value. An empty string counts as
         * found; with no match or no names it returns null.
         */
        public String get(String... names){
            String val;
            for(String name : names){
                val=parameters.get(name);
                if(val!=null){
                    return val;
                }
            }
            return null;
        }
    }
}
