/*
 * Holds SMIL fragments for a slide show, and packs a SMIL document and its media parts into one
 * encoded multipart body through MmsBodyBuilder and MmsEncoder.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

/**
 * 按SMIL模板和各媒体Entry生成彩信内容
 */
public class CreateMMSFile {

    /**
     * The root layout is 300 by 200, with full-size Image, Video and Text regions and a zero-size
     * Audio region. A complete document is SMIL_START, then one or more par blocks, then SMIL_END.
     */
    public static final String SMIL_START = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n" +
            "<head>\n" +
            "<layout>\n" +
            "<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" +
            "<region id=\"Image\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
            "<region id=\"Video\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
            "<region id=\"Audio\"  height=\"0%\" width=\"0%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
            "<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
            "</layout>\n" +
            "</head>\n" +
            "<body>\n";
    public static final String SMIL_END = "</body>\n" +
            "</smil>";
    /**
     * Each par lasts 40000 ms and holds one medium, whose source goes where {param} stands.
     */
    public static final String SMIL_TXT = "<par dur = \"40000ms\">\n" +
            "<text region = \"Text\" src = \"{param}\"/>\n" +
            "</par>\n";
    public static final String SMIL_IMG = "<par dur = \"40000ms\">\n" +
            "<img region = \"Image\" src = \"{param}\"/>\n" +
            "</par>\n";
    public static final String SMIL_VIDEO = "<par dur = \"40000ms\">\n" +
            "<video region = \"Video\" src = \"{param}\"/>\n" +
            "</par>\n";
    public static final String SMIL_AUDIO = "<par dur = \"40000ms\">\n" +
            "<audio region = \"Audio\" src = \"{param}\"/>\n" +
            "</par>\n";


    /**
     * The SINGLE_ pieces let several media sit inside one par, so they play together on the same
     * slide.
     */
    public static final String SINGLE_SMIL_PAR_START = "<par dur = \"40000ms\">\n";
    public static final String SINGLE_SMIL_PAR_END = "</par>\n";
    public static final String SINGLE_SMIL_TXT = "<text region = \"Text\" src = \"{param}\"/>\n";
    public static final String SINGLE_SMIL_IMG = "<img region = \"Image\" src = \"{param}\"/>\n";
    public static final String SINGLE_SMIL_VIDEO = "<video region = \"Video\" src = \"{param}\"/>\n";
    public static final String SINGLE_SMIL_AUDIO = "<audio region = \"Audio\" src = \"{param}\"/>\n";

    
    /**
     * The smil string is filled with the entries' content IDs as {0}, {1} and so on, in argument
     * order. It is encoded as the first part, ahead of the entries.
     */
    public static byte[] build(String smil, Entry... entries) {

        MmsBodyBuilder mmsBodyBuilder = MmsBody.builder();
        mmsBodyBuilder.addSmil(smil);

        for (Entry entry : entries) {
            mmsBodyBuilder = mmsBodyBuilder.addEntry(entry);
        }
        return MmsEncoder.encode(mmsBodyBuilder.build());
    }
}
