/*
 * Exercises an in-process GaugeServer end to end through the app's own request classes. It covers
 * terminal registration and user info, the gauge, water level and logo masters, and photo upload
 * with observation storage, level and listing. It also checks refusal of unknown gauges,
 * unregistered terminals and missing credentials. startServer points the static URL and
 * credentials of both request base classes at one server that all tests share, and each test
 * registers its own terminal id on it.
 */
package gaugeserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.RUploadBaseRequest;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeRequest;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;
import jp.solnono.rimsdao.model.master.RGaugeListRequest;
import jp.solnono.rimsdao.model.master.RGaugeListResponse;
import jp.solnono.rimsdao.model.master.RWaterLevelRequest;
import jp.solnono.rimsdao.model.master.RWaterLevelResponse;
import jp.solnono.rimsdao.model.report.BSGetLastObservationRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the stand-in gauge server through the app's own request classes. */
public class GaugeServerTest {
	/**
	 * Started once and shared by every test; refusesRequestsWithoutCredentials starts a second,
	 * secured server of its own.
	 */
	private static GaugeServer server;

	@BeforeClass
	public static void startServer() {
		// The address is taken from getBaseUrl rather than assumed; null user and password give a
		// server that the empty credentials set below can reach, which every unsecured test relies
		// on.
		server = GaugeServer.start(0, null, null);
		// Each base class holds its own statics, so both are pointed at the server; setting only
		// one would send the other's requests elsewhere.
		RBaseRequest.sBaseUrl = RUploadBaseRequest.sBaseUrl = server.getBaseUrl();
		RBaseRequest.bsUsernamePassword = RUploadBaseRequest.bsUsernamePassword = "";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void registersTerminalAndAnswersUserInfo() throws Exception {
		Term term = register("term-1");
		assertEquals("cm", term.getUnit());
		assertTrue(term.getUseAR());

		RUserGetInfoRequest info = new RUserGetInfoRequest();
		info.termid = "term-1";
		assertEquals("user", info.post(RUserGetInfoResponse.class).terms[0].getUsername());
		info.termid = "nobody";
		assertEquals(0, info.post(RUserGetInfoResponse.class).terms.length);
	}

	@Test
	public void servesMasterDataAndLogo() throws Exception {
		Gauge[] gauges = new RGaugeListRequest().post(RGaugeListResponse.class).gauges;
		assertEquals("G001", gauges[0].getId());
		assertEquals(5, gauges[0].getBandval().split(",").length);
		assertEquals(5, gauges[0].getLevel_note().length);
		assertEquals(6, new RWaterLevelRequest().post(RWaterLevelResponse.class).waterLevels.length);
		// the app asks for <base>//image/logo.png
		assertArrayEquals(resource("logo.png"), fetch(server.getBaseUrl() + "/image/logo.png"));
	}

	@Test
	public void storesObservationWithPhotoAndListsItNewestFirst() throws Exception {
		register("term-2");
		// The upload sends the logo bytes from a temp file; the filename the server returns
		// becomes the observation's picfname, and the observation's image URL later serves those
		// same bytes.
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		Files.write(photo.toPath(), resource("logo.png"));
		RUploadFileRequest upload = new RUploadFileRequest();
		upload.termid = "term-2";
		upload.uploadTarget = photo.getPath();
		String filename = upload.postFile(RUploadFileResponse.class).filename;

		// G002 bands are 80,120,160,200,240: 165.7 is level 3 (caution), 90 is level 1 (notice)
		DataGauge first = send("G002", "term-2", 165.7, filename);
		assertEquals(3, first.getLevel());
		// Type 1, the English title and the name-and-value content are what the server generates
		// for a received report.
		assertEquals(1, first.getType());
		assertEquals("Report received: Caution", first.getTitle_en());
		assertEquals("Kali Pesanggrahan - Kebon Jeruk: 165.7 cm", first.getContent_na());
		assertArrayEquals(resource("logo.png"), fetch(first.getImage_url()));
		// A thumbnail request whose image parameter is the literal string null answers 404.
		assertEquals(404, status(server.getBaseUrl() + "api/thumb?image=null"));
		DataGauge second = send("G002", "term-2", 90, null);
		assertEquals(1, second.getLevel());
		assertNull(second.getImage_url());

		RLoadDGRequest list = new RLoadDGRequest();
		list.gaugeid = "G002";
		DataGauge[] listed = list.post(RLoadDGResponse.class).dataGauges;
		assertEquals(2, listed.length);
		assertEquals(second.getId(), listed[0].getId());
		assertEquals(first.getId(), listed[1].getId());

		BSGetLastObservationRequest last = new BSGetLastObservationRequest();
		last.gaugeId = "G002";
		// A fromDate one second before the first observation includes both observations; only
		// those created strictly after fromDate are returned, as the next check with the second
		// observation's own time shows.
		last.fromDate = new Date(first.getCreatedate().getTime() - 1000);
		assertEquals(2, last.post(RLoadDGResponse.class).dataGauges.length);
		last.fromDate = second.getCreatedate(); // strictly after: nothing newer
		assertEquals(0, last.post(RLoadDGResponse.class).dataGauges.length);
	}

	@Test
	public void refusesUnknownGaugeAndUnregisteredTerminal() throws Exception {
		register("term-3");
		// Both refusals come back as a null response from post, not as an exception or an empty
		// dataGauge.
		assertNull(sendResponse("G999", "term-3", 100, null));
		assertNull(sendResponse("G001", "stranger", 100, null));
	}

	@Test
	public void refusesRequestsWithoutCredentials() throws Exception {
		// A second server at its own address requires user field and password secret; the shared
		// server stays open for the other tests.
		GaugeServer secured = GaugeServer.start(0, "field", "secret");
		try {
			String url = secured.getBaseUrl();
			// With empty credentials the request yields no parsed response, so post returns null.
			assertNull(new RGaugeListRequest().post(RGaugeListResponse.class, url, null, null));
			// bsUsernamePassword holds the Base64 of user:password, the HTTP Basic form; only
			// RBaseRequest is set because only its post is used here.
			RBaseRequest.bsUsernamePassword = Base64.getEncoder().encodeToString("field:secret".getBytes(UTF_8));
			assertEquals(4, new RGaugeListRequest().post(RGaugeListResponse.class, url, null, null).gauges.length);
			// A plain URL connection carries no credentials, so the image endpoint answers 401.
			assertEquals(401, status(url + "api/image?image=x"));
		} finally {
			// Restored in finally so that a failed assertion cannot leave credentials in the
			// shared statics for other tests.
			RBaseRequest.bsUsernamePassword = "";
			secured.stop();
		}
	}

	private static Term register(String termid) throws Exception {
		RUserRegisterRequest req = new RUserRegisterRequest();
		req.user = new Term();
		req.user.setTermid(termid);
		req.user.setUsername("user");
		return req.post(RUserRegisterResponse.class).term;
	}

	private static DataGauge send(String gaugeid, String termid, double repval, String picfname) throws Exception {
		return sendResponse(gaugeid, termid, repval, picfname).dataGauge;
	}

	private static RUploadDataGaugeResponse sendResponse(String gaugeid, String termid, double repval, String picfname)
			throws Exception {
		RUploadDataGaugeRequest req = new RUploadDataGaugeRequest();
		req.dataGauge = new DataGauge();
		req.dataGauge.setGaugeid(gaugeid);
		req.dataGauge.setTermid(termid);
		req.dataGauge.setRepval(repval);
		req.dataGauge.setPicfname(picfname);
		return req.post(RUploadDataGaugeResponse.class);
	}

	private static byte[] resource(String name) throws Exception {
		// Reads test resources under /gaugeserver/ on the classpath; a missing resource gives a
		// null stream and fails at readAllBytes.
		try (InputStream in = GaugeServerTest.class.getResourceAsStream("/gaugeserver/" + name)) {
			return in.readAllBytes();
		}
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static int status(String url) throws Exception {
		// getResponseCode returns the status even for 4xx codes, where reading the body through
		// openStream would throw instead.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
