/*
 * Checks that one send to two numbers writes exactly one submit record per number. The record
 * holds the number's own provider id and result, even when the provider accepts one number and
 * refuses the other. submits starts a template against the stub and reads the records back, keyed
 * by MDN. Two templates with differently shaped answers are run one after the other in the same
 * test.
 */
package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * A two-number send writes one submit record per number, each with its own provider id
 * and its own result, whatever the other number's answer was.
 */
public class OneSubmitRecordPerNumberTest extends ChannelTestBase {
	private static final String A = "13800000001", B = "13800000002";

	/** Sends A and B through template, answered by answer, and gives each number's MESSAGEID and DESC. */
	private Map<String, String> submits(String template, String answer, Object... keyValues) throws Exception {
		// The config passed to start always begins with sendurl pointing at the stub, followed by
		// the template's own key/value pairs.
		provider.answers.put("/p", answer);
		Object[] param = new Object[keyValues.length + 2];
		param[0] = "sendurl";
		param[1] = provider.url("/p");
		System.arraycopy(keyValues, 0, param, 2, keyValues.length);
		send(start(template, param), A + "," + B, 1);
		Map<String, String> byMdn = new TreeMap<String, String>();
		// This asks for three records with a 3 s limit, so a surplus record for either number is
		// caught; with the expected two it always waits the full 3 s.
		for (String record : Records.take("sms_submit", 3, 3000)) {
			String previous = byMdn.put(Records.field(record, "MDN"),
					Records.field(record, "MESSAGEID") + " " + Records.field(record, "DESC"));
			// A non-null previous value means a second record for the same MDN.
			assertNull(template + " wrote a second record for a number: " + record, previous);
		}
		// The server is stopped so that the next template in the same test can start.
		server.stop();
		return byMdn;
	}

	@Test
	public void eachNumberGetsOneRecordWithItsOwnIdAndResult() throws Exception {
		// smsdongxin: the refused item after an accepted one gets its own result and id 0
		Map<String, String> expected = new TreeMap<String, String>();
		// The provider's sid d-1 appears as d1 in the id, in the form <id>_<mdn>_0.
		expected.put(A, "d1_" + A + "_0 DELIVRD");
		// The refused item has no sid, so its id is 0 and its DESC is the provider's msg.
		expected.put(B, "0_" + B + "_0 refused");
		assertEquals(expected, submits("smsdongxin", "{\"data\":[{\"code\":\"0\",\"mobile\":\"" + A
				+ "\",\"sid\":\"d-1\"},{\"code\":\"3\",\"msg\":\"refused\",\"mobile\":\"" + B + "\"}]}",
				"clientid", "c", "smstype", "0", "password", "p"));

		// lexuntong: each number gets the taskID the provider names for it, one record each
		expected.put(A, "L1_" + A + "_0 DELIVRD");
		// The same map is reused; both keys are overwritten with the lexuntong expectations.
		expected.put(B, "L2_" + B + "_0 DELIVRD");
		assertEquals(expected, submits("lexuntong", "{\"returnstatus\":\"success\",\"code\":\"0\",\"taskID\":[{\"tel_"
				+ A + "\":\"L1\"},{\"tel_" + B + "\":\"L2\"}]}", "username", "u", "password", "p", "token", "t"));
	}
}
