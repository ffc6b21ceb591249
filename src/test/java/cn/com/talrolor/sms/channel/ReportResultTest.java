/*
 * Checks that a report record's RESULT follows the status that sets its DESC. A pushed receiver
 * (yunfeng) takes XML on SmsRPTService, and a polling receiver (maiyuan) fetches XML from the
 * stub. Both are checked through assertResults, which expects the delivered report first and the
 * failed one second.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * A report record's RESULT follows the status that sets its DESC, "0" for a
 * delivered report and "1" for any other, in a pushed (yunfeng) and a polled (maiyuan) receiver.
 */
public class ReportResultTest extends ChannelTestBase {

	@Test
	public void resultFollowsTheReportStatus() throws Exception {
		String channelId = start("yunfeng");
		// receive_status is a constant "x" in every record; only receive_real_status differs
		// (DELIVRD against YF:21), so DESC and RESULT must come from it.
		assertEquals(200, push("/" + channelId + "/SmsRPTService", "<xml><body><records>"
				+ record("13800000001", "Y1", "DELIVRD") + record("13800000002", "Y2", "YF:21")
				+ "</records></body></xml>", "text/xml"));
		assertResults(Records.take("sms_report", 2), "Y1", "YF:21");
		// The pushed channel's server is stopped and cleared before the polled channel is started.
		server.stop();
		server = null;

		// Status 10 with error 0 must read as DELIVRD, while status 20 must carry its error code
		// MK:0001 as DESC.
		provider.answers.put("/report", "<returnsms>" + statusbox("13700000001", "M1", "10", "0")
				+ statusbox("13700000002", "M2", "20", "MK:0001") + "</returnsms>");
		start("maiyuan", "reporturl", provider.url("/report"), "replyurl", provider.url("/reply"), "userid", "u",
				"password", "p", "loop_rpt_time", 60000);
		assertResults(Records.take("sms_report", 2), "M1", "MK:0001");
	}

	/** A delivered report with MESSAGEID delivered, then an undelivered one with DESC failDesc. */
	private static void assertResults(List<String> reports, String delivered, String failDesc) {
		assertEquals(2, reports.size());
		// MESSAGEID is the batch or task id of the delivered report (Y1, M1).
		assertEquals(delivered, Records.field(reports.get(0), "MESSAGEID"));
		assertEquals("DELIVRD", Records.field(reports.get(0), "DESC"));
		assertEquals("0", Records.field(reports.get(0), "RESULT"));
		assertEquals(failDesc, Records.field(reports.get(1), "DESC"));
		assertEquals("1", Records.field(reports.get(1), "RESULT"));
	}

	private static String record(String mdn, String batch, String status) {
		return "<record><dest_id>" + mdn + "</dest_id><batch_num>" + batch + "</batch_num><receive_status>x"
				+ "</receive_status><receive_real_status>" + status + "</receive_real_status><stat_time>"
				+ "2026-12-15 10:00:00</stat_time></record>";
	}

	private static String statusbox(String mdn, String taskId, String status, String errorCode) {
		return "<statusbox><mobile>" + mdn + "</mobile><taskid>" + taskId + "</taskid><status>" + status
				+ "</status><errorcode>" + errorCode + "</errorcode><receivetime>2026-12-15 10:00:00</receivetime>"
				+ "<extno>12</extno></statusbox>";
	}
}
