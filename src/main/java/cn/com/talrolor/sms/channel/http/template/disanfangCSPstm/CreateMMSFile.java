/*
 * Holds SMIL markup pieces for a single full-size text region, and builds an MMS body by adding a
 * SMIL string and text entries to an MmsBody builder, then encoding the result with MmsEncoder.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPstm;

import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.Entry;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.MmsBody;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2.MmsBodyBuilder;
import cn.com.talrolor.sms.channel.http.template.disanfangCSPMms.MmsEncoder;

public class CreateMMSFile {

    /**
     * Opening of a SMIL document: a 300 by 200 root layout with one region named Text that fills
     * it; SMIL_END closes the document.
     */
    public static final String SMIL_START = "<smil xmlns=\"http://www.w3.org/2000/SMIL20/CR/Language\">\n<head>\n" +
            "<layout>\n" +
            "<root-layout width=\"300\" height=\"200\" background-color=\"transparent\"/>\n" +
            "<region id=\"Text\"  height=\"100%\" width=\"100%\" top=\"0\" left=\"0\" fit=\"meet\"/>\n" +
            "</layout>\n" +
            "</head>\n<body>\n";

    public static final String SMIL_END = "</body>\n</smil>";

    /**
     * One 40000 ms slide showing a text source. SMIL_TXT is the same as SINGLE_SMIL_PAR_START,
     * SINGLE_SMIL_TXT and SINGLE_SMIL_PAR_END joined in that order, and build itself never
     * replaces {param}.
     */
    public static final String SMIL_TXT = "<par dur = \"40000ms\">\n<text region = \"Text\" src = \"{param}\"/>\n</par>\n";

    public static final String SINGLE_SMIL_PAR_START = "<par dur = \"40000ms\">\n";
    public static final String SINGLE_SMIL_PAR_END = "</par>\n";
    public static final String SINGLE_SMIL_TXT = "<text region = \"Text\" src = \"{param}\"/>\n";

    public static byte[] build(String smil, Entry... textEntries) {
        MmsBodyBuilder mmsBodyBuilder = MmsBody.builder();
        // The SMIL is added before any entry, and entries follow in argument order; with no
        // entries, only the SMIL is added.
        mmsBodyBuilder.addSmil(smil);
        for (Entry entry : textEntries) {
            mmsBodyBuilder = mmsBodyBuilder.addEntry(entry);
        }
        return MmsEncoder.encode(mmsBodyBuilder.build());
    }
}
