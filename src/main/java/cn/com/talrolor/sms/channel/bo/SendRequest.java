/*
 * Mutable bean that fastjson builds from the MQ message and copies by a JSON round trip, so every
 * field that must survive a copy needs both a getter and a setter. The constructor takes the
 * fields the platform fills in. writerSubmit and its variants set msgId, result, result_resc, num
 * and sendTime on each copy.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * One message to send: the platform hands it to a channel as fastjson JSON on the topic
 * sms_send_<channelId>. mdn holds one number or several separated by commas; size is the number of
 * parts. The submit writers copy it once per number and part (num, msgId, result, result_resc).
 */
public class SendRequest implements Serializable {
	/**
	 * Fixed, so serialized forms stay readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String spId;
	/**
	 * Split on "," by writeRecords; when it is null or empty, send returns "1" without building a
	 * request.
	 */
	private String mdn;
	private String content;
	private String taskId;
	private String callMdn;
	private String channelId;
	private String source;
	/**
	 * writeRecords writes parts 0 to size-1 for every number, so mdn "a,b" with size 2 gives 4
	 * records, and size 0 gives none.
	 */
	private int size;
	/**
	 * Zero-based part index that writeRecords sets on each copy.
	 */
	private int num;
	private String sn;
	private String msgFmt;
	private String again_send;
	private String userId;
	private String channelTemplateId;
	private String price;
	private String fcid;
	private String gid;
	private String cmppCall;
	private String apiType;
	/**
	 * Set per copy: writerSubmit with smsId "S1", number "a" and part 1 gives "S1_a_1", and
	 * writerSubmitWithoutMdn gives "S1_1".
	 */
	private String msgId;
	/**
	 * "0" marks a successful submit; for any other value writeRecords copies the failure
	 * description into result_resc.
	 */
	private String result;
	private String result_resc;
	/**
	 * Epoch milliseconds taken when writeRecords builds the copy, not when the provider answered.
	 */
	private long sendTime;
	private String sequenceId;
	private String extend;
	private String vars;
	private String selectType;

	/**
	 * Needed by fastjson's parseObject, which builds the object and then calls the setters.
	 */
	public SendRequest() {
	}

	/**
	 * Leaves msgId, result, result_resc, sendTime, sequenceId, extend, vars and selectType unset,
	 * and sendTime at 0.
	 */
	public SendRequest(String spId, String mdn, String content, String taskId, String callMdn, String channelId, String source, int size, int num, String sn, String msgFmt, String again_send, String userId, String channelTemplateId, String price, String fcid, String gid, String cmppCall, String apiType) {
		this.spId = spId;
		this.mdn = mdn;
		this.content = content;
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.userId = userId;
		this.channelTemplateId = channelTemplateId;
		this.price = price;
		this.fcid = fcid;
		this.gid = gid;
		this.cmppCall = cmppCall;
		this.apiType = apiType;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getCallMdn() {
		return callMdn;
	}

	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMsgFmt() {
		return msgFmt;
	}

	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}

	public String getAgain_send() {
		return again_send;
	}

	public void setAgain_send(String again_send) {
		this.again_send = again_send;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChannelTemplateId() {
		return channelTemplateId;
	}

	public void setChannelTemplateId(String channelTemplateId) {
		this.channelTemplateId = channelTemplateId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getFcid() {
		return fcid;
	}

	public void setFcid(String fcid) {
		this.fcid = fcid;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getCmppCall() {
		return cmppCall;
	}

	public void setCmppCall(String cmppCall) {
		this.cmppCall = cmppCall;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult_resc() {
		return result_resc;
	}

	public void setResult_resc(String result_resc) {
		this.result_resc = result_resc;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getVars() {
		return vars;
	}

	public void setVars(String vars) {
		this.vars = vars;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	@Override
	public String toString() {
		// Uses fastjson's defaults, which leave null fields out of the text.
		return JSON.toJSONString(this);
	}
}
