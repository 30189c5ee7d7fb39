/*
 * Drives the plug-in through HTTP pages and direct calls to its managers and link factories. start
 * seeds two users, three projects and one saved filter, then lays any key=value settings over
 * them. get requires status 200 and returns the body. iframe pulls out the query that a page
 * passes to canvasIframe.jspa. Until license is called the services hold no licence, so each test
 * that needs the canvas calls license first.
 */
package com.brineren.jira.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.jira.canvas.web.CurrentCanvasLinkFactory;
import com.brineren.jira.canvas.web.ProjectCanvasesLinkFactory;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import jira.standin.JiraServices;
import jira.standin.StandInJira;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;

/**
 * Each test goes through the plug-in as the stand-in Jira loads it from its descriptor and serves it.
 */
public class CanvasTest {

	private StandInJira jira;

	private void start(String... settings) throws Exception {
		Properties data = new Properties();
		data.setProperty("users", "admin, alice");
		data.setProperty("projects", "CAN, WEB, OPS");
		data.setProperty("project.CAN.name", "Canvas Planning");
		data.setProperty("project.CAN.avatar", "10011");
		data.setProperty("filter.10000", "project = CAN");
		// Each setting is split at its first '=', so a value may itself hold '='; these override
		// the defaults, e.g. projects=P1, ..., P7 replaces CAN, WEB, OPS.
		for (String setting : settings) {
			data.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
		}
		jira = new StandInJira(data);
		jira.start(0);
	}

	@After
	public void stop() throws Exception {
		jira.stop();
	}

	private String get(String path, String... referer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(jira.getServices().getBaseUrl() + path).openConnection();
		// Each referer value is sent as a Referer header; with none given, no Referer is sent.
		for (String value : referer) {
			connection.addRequestProperty("Referer", value);
		}
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token; an empty body has
			// no token and gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	private void license(final DateTime expiry, final String error) {
		jira.getServices().setLicense(new PluginLicense() {
			public Option<String> getError() {
				// A null argument becomes Option.none(), so license(null, null) is a licence with
				// neither an error nor an expiry date.
				return error == null ? Option.<String>none() : Option.some(error);
			}

			public Option<DateTime> getExpiryDate() {
				return expiry == null ? Option.<DateTime>none() : Option.some(expiry);
			}
		});
	}

	private ApplicationUser user(String name) throws Exception {
		return jira.getComponent(UserManager.class).getUserByName(name);
	}

	private static Map<String, Object> board(String key, String name) {
		// ImmutableMap keeps insertion order, key before name, which is the order the JSON
		// assertions expect.
		return name == null ? ImmutableMap.<String, Object>of("key", key) : ImmutableMap.<String, Object>of("key", key, "name", name);
	}

	private void setBoards(String userName, Map<String, Object>... boards) throws Exception {
		// The middle argument, null here, is a board to merge into the list by key, as
		// boardStorageKeepsBoardsByKeyAndRemovesThem shows.
		jira.getComponent(CanvasBoardManager.class).setUserBoards(user(userName), null, Arrays.asList(boards));
	}

	private static String iframe(String page) {
		int start = page.indexOf("canvasIframe.jspa?");
		// 18 is the length of "canvasIframe.jspa?", so the result runs from just after the '?' to
		// the next double quote, e.g. canvasIframe.jspa?projectKey=CAN" gives projectKey=CAN.
		return start < 0 ? null : page.substring(start + 18, page.indexOf('"', start));
	}

	@Test
	public void canvasPageIsGatedByTheLicenceAndForwardsItsParameters() throws Exception {
		start();
		// No licence has been set yet, so the page refuses and carries no iframe.
		String unlicensed = get("/secure/canvas.jspa?board_key=b1");
		assertTrue(unlicensed.contains("Canvas is not licensed"));
		assertNull(iframe(unlicensed));

		license(null, null);
		// The iframe query starts with topNav=true, then keeps the request's parameters in their
		// order.
		assertEquals("topNav=true&board_key=b1&projectKey=CAN", iframe(get("/secure/canvas.jspa?board_key=b1&projectKey=CAN")));
	}

	@Test
	public void canvasIframeEmbedsTheProjectUserBoardsPreferencesAndConfig() throws Exception {
		start();
		license(null, null);
		setBoards("alice", board("b1", "Roadmap"), board("b2", "Risks"));
		jira.getComponent(CanvasManager.class).savePreferences(user("alice"), ImmutableMap.<String, Object>of("zoom", 2));
		jira.getComponent(CanvasManager.class).saveConfig(ImmutableMap.of("theme", "dark"));

		// The page must show userKey alice, and b2 loaded from alice's stored boards.
		String page = get("/secure/canvasIframe.jspa?projectKey=CAN&board_key=b2&topNav=true&os_username=alice");
		assertTrue(page.contains("\"projectKey\":\"CAN\",\"projectName\":\"Canvas Planning\""));
		assertTrue(page.contains("\"userKey\":\"alice\",\"version\":\"1.0.0\""));
		assertTrue(page.contains("\"jira\":{\"topNav\":true,\"loadedBoard\":{\"key\":\"b2\",\"name\":\"Risks\"},"
				+ "\"boards\":[{\"key\":\"b1\",\"name\":\"Roadmap\"},{\"key\":\"b2\",\"name\":\"Risks\"}],"
				+ "\"preferences\":{\"zoom\":2},\"config\":{\"theme\":\"dark\"}}"));
		assertTrue(page.contains("/download/resources/com.brineren.jira.canvas/canvas.js"));
		// The script URL the page names must also be served, and the script must mention
		// canvasData.
		assertTrue(get("/download/resources/com.brineren.jira.canvas/canvas.js").contains("canvasData"));
	}

	@Test
	public void currentCanvasLinkIsTitledWithThePreferredBoard() throws Exception {
		start();
		jira.getComponent(CanvasManager.class).savePreferences(user("alice"),
				ImmutableMap.<String, Object>of("board", board("b1", "Roadmap")));
		// With alice's preferred board saved, the link takes that board's name as label and title;
		// the anonymous request below falls back to Canvas.
		assertTrue(get("/?os_username=alice").contains("<a id=\"canvas-current-canvas\" href=\"" + jira.getServices().getBaseUrl()
				+ "/secure/canvas.jspa\" title=\"Roadmap\">Roadmap</a>"));
		assertTrue(get("/").contains("title=\"Canvas\">Canvas</a>"));
		JiraServices host = jira.getServices();
		// Called directly with a null user and an empty parameter map, the factory still labels
		// its first link Canvas.
		assertEquals("Canvas", new CurrentCanvasLinkFactory(jira.getComponent(CanvasManager.class), host, host, host)
				.getLinks((User) null, new HashMap<String, Object>()).get(0).getLabel());
	}

	@Test
	public void boardLinksOpenEachStoredBoard() throws Exception {
		start();
		setBoards("alice", board("b1", "Roadmap"), board("b 2", "Risks"));
		String menu = get("/?os_username=alice");
		String canvas = jira.getServices().getBaseUrl() + "/secure/canvas.jspa";
		assertTrue(menu.contains("<a id=\"canvas-board1\" href=\"" + canvas + "?board_key=b1\" title=\"Roadmap\">Roadmap</a>"));
		// Links are numbered from 1 in stored order, and the key's space becomes + (b 2 gives
		// b+2), as in Board.toQueryString, which passes false for spaceAsPercent.
		assertTrue(menu.contains("<a id=\"canvas-board2\" href=\"" + canvas + "?board_key=b+2\" title=\"Risks\">Risks</a>"));
		// Anonymous requests get no board links.
		assertFalse(get("/").contains("canvas-board1"));
	}

	@Test
	public void recentProjectsLinkToTheirCanvasTabsLeavingOutTheCurrentOne() throws Exception {
		start();
		get("/browse/CAN?os_username=alice");
		get("/browse/WEB?os_username=alice");
		String menu = get("/?os_username=alice");
		String base = jira.getServices().getBaseUrl();
		// CAN has id 10000 as the first listed project, plus its avatar 10011; WEB (id 10001) was
		// browsed last, so it is current and is left out.
		assertTrue(menu.contains("<a id=\"canvas_10000\" href=\"" + base + "/browse/CAN/?selectedTab=com.brineren.jira.canvas:canvas-project-page\""
				+ " title=\"Browse the project Canvas Planning\"><img src=\"" + base + "/secure/projectavatar?pid=10000&avatarId=10011&size=small\">"
				+ "Canvas Planning (CAN)</a>"));
		assertFalse(menu.contains("canvas_10001"));
		assertFalse(get("/").contains("canvas_10000"));
		JiraServices host = jira.getServices();
		// Called directly with no user, the project factory gives an empty list.
		assertTrue(new ProjectCanvasesLinkFactory(host, host, host, host, host, host).getLinks((User) null, new HashMap<String, Object>()).isEmpty());
	}

	@Test
	public void projectCanvasTabShowsTheProjectCanvas() throws Exception {
		start();
		// Only the canvas-project-panel tab embeds the canvas, and it passes only projectKey.
		String page = get("/browse/CAN/?selectedTab=com.brineren.jira.canvas:canvas-project-panel");
		assertTrue(page.contains("<h1>Canvas Planning</h1>"));
		assertEquals("projectKey=CAN", iframe(page));
		assertNull(iframe(get("/browse/CAN")));
	}

	@Test
	public void boardStorageKeepsBoardsByKeyAndRemovesThem() throws Exception {
		start();
		CanvasBoardManager boards = jira.getComponent(CanvasBoardManager.class);
		// A mutable copy, because the test later removes an entry and passes the list back.
		List<Map<String, Object>> stored = new ArrayList<Map<String, Object>>(Arrays.asList(board("b1", "Roadmap"), board("b2", "Risks")));
		// b2 in the list is replaced by the board of the same key and keeps its place, giving
		// Roadmap then Risks v2.
		boards.setUserBoards(user("alice"), board("b2", "Risks v2"), stored);
		assertEquals(Arrays.asList(board("b1", "Roadmap"), board("b2", "Risks v2")), boards.getUserBoards(user("alice")));
		// A user with nothing stored gets an empty list, not null.
		assertTrue(boards.getUserBoards(user("admin")).isEmpty());

		boards.setBoard("b3", board("b3", "Shared"));
		assertEquals(board("b3", "Shared"), boards.getBoard("b3"));

		stored.remove(0);
		// alice ends with the list as passed, b2 still named Risks rather than Risks v2, and the
		// removed board then reads back as an empty map.
		boards.removeBoard(user("alice"), stored, "b1");
		assertTrue(boards.getBoard("b1").isEmpty());
		assertEquals(Arrays.asList(board("b2", "Risks")), boards.getUserBoards(user("alice")));
	}

	@Test
	public void preferencesArePerUser() throws Exception {
		start();
		CanvasManager canvas = jira.getComponent(CanvasManager.class);
		canvas.savePreferences(user("alice"), ImmutableMap.<String, Object>of("zoom", 2));
		assertEquals(ImmutableMap.of("zoom", 2), canvas.getPreferences(user("alice")));
		// A user who never saved preferences gets null, unlike boards, which give an empty list.
		assertNull(canvas.getPreferences(user("admin")));
	}

	@Test
	public void parametersPreferTheQueryStringJqlAndTheFirstProjectKey() throws Exception {
		start();
		license(null, null);
		String page = get("/secure/canvas.jspa?key=K1&project.key=K2&rows=&name=New%20Name",
				"http://localhost/issues/?jql=project+%3D+A&filter=10000&name=Old%20Name");
		// Query values win over the Referer's: key becomes projectKey ahead of project.key, the
		// empty rows is dropped, and name is re-encoded with +. jql, absent from the query, is
		// taken from the Referer and re-encoded with %20.
		assertEquals("topNav=true&jql=project%20%3D%20A&projectKey=K1&name=New+Name", iframe(page));
		// R%26D%2B1%25 comes through unchanged, so reserved characters survive decoding and
		// re-encoding.
		assertEquals("topNav=true&name=R%26D%2B1%25", iframe(get("/secure/canvas.jspa?name=R%26D%2B1%25")));
	}

	@Test
	public void encodedJqlComesFromJqlOrASavedFilter() throws Exception {
		start();
		license(null, null);
		assertEquals("topNav=true&jql=project%20%3D%20A", iframe(get("/secure/canvas.jspa?jql=project%20%3D%20A")));
		// A saved filter's id is swapped for its JQL, project = CAN; a non-numeric id or an
		// unsaved one (99) adds no jql at all.
		assertEquals("topNav=true&jql=project%20%3D%20CAN", iframe(get("/secure/canvas.jspa?filter=10000")));
		assertEquals("topNav=true", iframe(get("/secure/canvas.jspa?filter=abc")));
		assertEquals("topNav=true", iframe(get("/secure/canvas.jspa?filter=99")));
	}

	@Test
	public void boardLabelsAreCutAndEncodedByBuild() throws Exception {
		start();
		setBoards("alice", board("b1", "A board name that runs on for far too long"), board("b2", null),
				board("b3", "Research & Development Roadmap 2027"));
		String menu = get("/?os_username=alice");
		// The 42-character name shows as its first 37 characters plus "...", 40 in all, while the
		// title keeps the full name.
		assertTrue(menu.contains("title=\"A board name that runs on for far too long\">A board name that runs on for far too...</a>"));
		// A board with no name gets no link.
		assertFalse(menu.contains("canvas-board2"));
		assertTrue(menu.contains(">Research &amp; Development Roadmap 2027</a>"));
		stop();

		start("build.number=72000");
		setBoards("alice", board("b3", "Research & Development Roadmap 2027"));
		// The 35-character name fits on the default build, but on build 72000 it shows 33
		// characters plus "..."; counted with &amp; as five characters, that is again 37 plus
		// "...".
		assertTrue(get("/?os_username=alice").contains(">Research &amp; Development Roadmap 20...</a>"));
	}

	@Test
	public void recentProjectsAreFiveAtMostWithTheTabChosenByBuildAndFeature() throws Exception {
		start("projects=P1, P2, P3, P4, P5, P6, P7");
		for (int i = 1; i <= 7; i++) {
			get("/browse/P" + i);
		}
		String menu = get("/");
		// Of seven browsed projects, P7 is current and left out, P6 to P2 fill the five places,
		// and P1, the oldest, drops off.
		assertFalse(menu.contains("(P7)"));
		assertTrue(menu.contains("(P6)") && menu.contains("(P2)"));
		assertFalse(menu.contains("(P1)"));
		// On the default build with no feature flag set, links go to the canvas-project-page tab.
		assertTrue(menu.contains("canvas-project-page"));
		stop();

		start("features=com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
		get("/browse/CAN");
		get("/browse/WEB");
		// With project-centric navigation disabled by flag, links use the canvas-project-panel tab
		// instead.
		assertTrue(get("/").contains("selectedTab=com.brineren.jira.canvas:canvas-project-panel"));
		stop();

		start("build.number=64000");
		get("/browse/CAN");
		get("/browse/WEB");
		// An older build, 64000, also gives the canvas-project-panel tab.
		assertTrue(get("/").contains("selectedTab=com.brineren.jira.canvas:canvas-project-panel"));
	}

	@Test
	public void boardsStoredWholeAreStillRead() throws Exception {
		start();
		// Writes all boards as one JSON text under BOARDS_KEY and expects getUserBoards to parse
		// them back.
		jira.getComponent(UserPropertyManager.class).getPropertySet(user("alice"))
				.setText(CanvasBoardManagerImpl.BOARDS_KEY, "[{\"key\":\"b1\",\"name\":\"Roadmap\"}]");
		assertEquals(Arrays.asList(board("b1", "Roadmap")), jira.getComponent(CanvasBoardManager.class).getUserBoards(user("alice")));
	}

	@Test
	public void licenceWarnsWithinSevenDaysOfExpiryAndRefusesALicenceWithAnError() throws Exception {
		start();
		// The extra hour keeps more than three whole days left while the request runs, so the
		// message says 3.
		license(DateTime.now().plusDays(3).plusHours(1), null);
		assertTrue(get("/secure/canvas.jspa").contains("Your Canvas licence expires in 3 days."));
		// Eight days is outside the seven-day window, so no warning appears and the canvas still
		// loads.
		license(DateTime.now().plusDays(8), null);
		String page = get("/secure/canvas.jspa");
		assertFalse(page.contains("expires"));
		assertTrue(page.contains("canvasIframe.jspa"));
		license(null, "EXPIRED");
		// A licence with an error refuses the iframe page as well.
		assertTrue(get("/secure/canvasIframe.jspa").contains("Canvas is not licensed"));
	}

}
