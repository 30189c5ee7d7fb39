/*
 * Web action that, in execute, turns the merged request parameters into canvas JSON through
 * CanvasManager and gives the view that JSON sanitised, plus the URL the canvas resources load
 * from. execute must run before getCanvasHtml, since jsonCanvas stays null until then.
 */
package com.brineren.jira.canvas.webwork;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.jira.canvas.CanvasBoardUtil;
import com.brineren.jira.canvas.CanvasManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasIframeAction extends AbstractCanvasAction {
	private static final Logger log = LoggerFactory.getLogger(CanvasIframeAction.class);

	private final CanvasManager canvasManager;
    /**
     * Set only by execute.
     */
    private String jsonCanvas;

	public CanvasIframeAction(ApplicationProperties applicationProperties,CanvasManager canvasManager,PluginLicenseManager licenseManager){
        super(applicationProperties,licenseManager);
		this.canvasManager=canvasManager;
	}

	@Override
	public String execute() throws Exception {
        jsonCanvas=canvasManager.makeCanvas(getParameters().getParameters());
		return super.execute();
	}

	public String getCanvasHtml(){
        return CanvasBoardUtil.sanitiseCanvas(jsonCanvas);
	}

    public String getCanvasUrl(){
        // In development mode resources come from a local server on port 3000, otherwise from the
        // plugin's download resources under the base URL.
        if(System.getProperty("brineren.dev", "false").equalsIgnoreCase("true")) return "http://localhost:3000";
        return getBaseUrl()+"/download/resources/com.brineren.jira.canvas";
    }

    public UrlMode getUrlMode(){
        return UrlMode.ABSOLUTE;
    }
	
}
