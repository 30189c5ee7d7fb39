// Stand-in for Jira: loads the plug-in from its atlassian-plugin.xml, as Jira does, and serves it over HTTP on localhost.
package jira.standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.ContextProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInJira {

	private final Element descriptor;
	private final String pluginKey;
	private final JiraServices services;
	private final Map<String, Object> modules = new HashMap<String, Object>();
	private final VelocityEngine velocity = new VelocityEngine();
	private Server server;

	public static void main(String[] args) throws Exception {
		Properties data = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : StandInJira.class.getResourceAsStream("/jira.properties")) {
			data.load(in);
		}
		StandInJira jira = new StandInJira(data);
		jira.start(Integer.getInteger("jira.port", 2990));
		System.out.println("Jira stand-in serving the plug-in at " + jira.services.getBaseUrl() + "/");
		jira.server.join();
	}

	/**
	 * Loads the plug-in: its descriptor, i18n texts, components, link factories and context providers.
	 */
	public StandInJira(Properties data) throws Exception {
		descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
		pluginKey = descriptor.getAttribute("key");
		Properties texts = new Properties();
		for (Element resource : elements(descriptor, "resource")) {
			if (resource.getAttribute("type").equals("i18n")) {
				try (InputStream in = resource(resource.getAttribute("location").replace('.', '/') + ".properties")) {
					texts.load(in);
				}
			}
		}
		String version = elements(descriptor, "version").get(0).getTextContent();
		services = new JiraServices(data, pluginKey, version, texts);
		ComponentAccessor.initialise(services, services);
		for (Element module : elements(descriptor, "component")) {
			module(module);
		}
		for (Element module : elements(descriptor, "simple-link-factory")) {
			((SimpleLinkFactory) module(module)).init(new SimpleLinkFactoryModuleDescriptor());
		}
		// Each context provider is initialised with an empty parameter map, whereas Jira passes it
		// the param elements declared under its context-provider element, so a provider that reads
		// its init parameters sees none here.
		for (Element module : elements(descriptor, "web-panel")) {
			((ContextProvider) module(module)).init(new HashMap<String, String>());
		}
		velocity.setProperty("resource.loader", "class");
		velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
		velocity.init();
	}

	public void start(int port) throws Exception {
		server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				baseRequest.setHandled(true);
				serve(target, request, response);
			}
		});
		server.start();
		services.setBaseUrl("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
	}

	public void stop() throws Exception {
		server.stop();
	}

	public JiraServices getServices() {
		return services;
	}

	/**
	 * A public component of the plug-in, or a host service, by its type.
	 */
	public <T> T getComponent(Class<T> type) throws Exception {
		if (type.isInstance(services)) {
			return type.cast(services);
		}
		if (type == I18nHelper.class) {
			return type.cast(services.getI18nHelper());
		}
		for (Element component : elements(descriptor, "component")) {
			if (elements(component, "interface").get(0).getTextContent().equals(type.getName())) {
				return type.cast(module(component));
			}
		}
		throw new IllegalArgumentException("No component of type " + type.getName());
	}

	private Object module(Element module) throws Exception {
		String key = module.getAttribute("key");
		Object instance = modules.get(key);
		if (instance == null) {
			List<Element> provider = elements(module, "context-provider");
			instance = create((provider.isEmpty() ? module : provider.get(0)).getAttribute("class"));
			modules.put(key, instance);
		}
		return instance;
	}

	/**
	 * Creates the class through its public constructor, handing each parameter by its type.
	 */
	private Object create(String className) throws Exception {
		Constructor<?> constructor = Class.forName(className).getConstructors()[0];
		Class<?>[] types = constructor.getParameterTypes();
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			arguments[i] = getComponent(types[i]);
		}
		return constructor.newInstance(arguments);
	}

	private void serve(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The user named by os_username is signed in on every request, and no os_password is read
		// here, whereas Jira accepts os_username only together with a matching os_password.
		services.signIn(request.getParameter("os_username"));
		JiraWebActionSupport.setHttpRequest(request);
		response.setContentType("text/html;charset=UTF-8");
		String download = "/download/resources/" + pluginKey + "/";
		try {
			String page = null;
			if (target.equals("/")) {
				page = topNavigation();
			} else if (target.startsWith("/secure/") && target.endsWith(".jspa")) {
				page = action(target.substring(8, target.length() - 5));
			} else if (target.startsWith("/browse/")) {
				page = browse(target.substring(8).replace("/", ""), request.getParameter("selectedTab"), request);
			} else if (target.startsWith(download)) {
				for (Element resource : elements(descriptor, "resource")) {
					if (resource.getAttribute("type").equals("download") && target.equals(download + resource.getAttribute("name"))) {
						response.setContentType(target.endsWith(".js") ? "text/javascript" : "application/octet-stream");
						IO.copy(resource(resource.getAttribute("location")), response.getOutputStream());
						return;
					}
				}
			}
			if (page == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				response.getWriter().write(page);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * The top navigation bar: each menu with its sections, and each section with its link factories' links.
	 */
	private String topNavigation() throws Exception {
		boolean escape = Integer.parseInt(services.getBuildNumber()) > 72000;
		StringBuilder page = new StringBuilder("<html><head><title>Jira</title></head><body><ul id=\"top-navigation\">");
		for (Element item : elements(descriptor, "web-item")) {
			if (!item.getAttribute("section").equals("system.top.navigation.bar")) {
				continue;
			}
			String label = services.getI18nHelper().getText(elements(item, "label").get(0).getAttribute("key"));
			page.append("<li id=\"").append(item.getAttribute("key")).append("\"><a href=\"").append(services.getBaseUrl())
					.append(elements(item, "link").get(0).getTextContent()).append("\">").append(label).append("</a>");
			for (Element section : elements(descriptor, "web-section")) {
				if (!section.getAttribute("location").equals(item.getAttribute("key"))) {
					continue;
				}
				page.append("<ul class=\"section\" id=\"").append(section.getAttribute("key")).append("\">");
				String sectionPath = item.getAttribute("key") + "/" + section.getAttribute("key");
				for (Element factory : elements(descriptor, "simple-link-factory")) {
					if (!factory.getAttribute("section").equals(sectionPath)) {
						continue;
					}
					for (SimpleLink link : ((SimpleLinkFactory) module(factory)).getLinks(services.getUser(), new HashMap<String, Object>())) {
						page.append("<li><a id=\"").append(link.getId()).append("\" href=\"").append(link.getUrl())
								.append("\" title=\"").append(escape ? StringEscapeUtils.escapeHtml(link.getTitle()) : link.getTitle()).append("\">");
						if (link.getIconUrl() != null) {
							page.append("<img src=\"").append(link.getIconUrl()).append("\">");
						}
						page.append(escape ? StringEscapeUtils.escapeHtml(link.getLabel()) : link.getLabel()).append("</a></li>");
					}
				}
				page.append("</ul>");
			}
			page.append("</li>");
		}
		return page.append("</ul></body></html>").toString();
	}

	/**
	 * Runs the action with this alias, created anew, and renders the view for its result.
	 */
	private String action(String alias) throws Exception {
		for (Element action : elements(descriptor, "action")) {
			if (action.getAttribute("alias").equals(alias)) {
				JiraWebActionSupport instance = (JiraWebActionSupport) create(action.getAttribute("name"));
				String result = instance.execute();
				for (Element view : elements(action, "view")) {
					if (view.getAttribute("name").equals(result)) {
						Map<String, Object> context = new HashMap<String, Object>();
						context.put("action", instance);
						context.put("i18n", services.getI18nHelper());
						return render(view.getTextContent(), context);
					}
				}
				throw new IllegalStateException("No view for the result " + result + " of " + alias);
			}
		}
		return null;
	}

	/**
	 * A project's page: records it in the user's history and shows the selected tab of this plug-in.
	 */
	private String browse(String projectKey, String selectedTab, HttpServletRequest request) throws Exception {
		Project project = services.getProjectByCurrentKey(projectKey);
		if (project == null) {
			return null;
		}
		services.browse(project);
		String name = StringEscapeUtils.escapeHtml(project.getName());
		StringBuilder page = new StringBuilder("<html><head><title>").append(name).append("</title></head><body><h1>").append(name).append("</h1>");
		for (Element panel : elements(descriptor, "web-panel")) {
			if ((pluginKey + ":" + panel.getAttribute("key")).equals(selectedTab)) {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("request", request);
				context.put("project", project);
				Map<String, Object> panelContext = ((ContextProvider) module(panel)).getContextMap(context);
				page.append(render(elements(panel, "resource").get(0).getAttribute("location"), new HashMap<String, Object>(panelContext)));
			}
		}
		return page.append("</body></html>").toString();
	}

	private String render(String template, Map<String, Object> context) {
		StringWriter page = new StringWriter();
		velocity.mergeTemplate(template, "UTF-8", new VelocityContext(context), page);
		return page.toString();
	}

	private InputStream resource(String location) {
		return getClass().getClassLoader().getResourceAsStream(location);
	}

	private static List<Element> elements(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

}
