/*
 * Collects a SMIL template and media entries, then produces an MmsBody whose first entry is the
 * filled-in SMIL, followed by the entries in the order they were added.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPMms2;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Mms内容结构Builder
 * -- 【addSmil(String smil)】 参数: smil
 * -- 【addEntry(Entry entry)】 参数: entry
 */
public class MmsBodyBuilder {

    private final List<Entry> entries = new ArrayList<>();
    private String smil;

    protected MmsBodyBuilder() {
    }

    public MmsBodyBuilder addSmil(String smil) {
        this.smil = smil;
        return this;
    }

    public MmsBodyBuilder addEntry(Entry entry) {
        entries.add(entry);
        return this;
    }

    /**
     * addSmil must have run first. The template is filled by MessageFormat, so with one entry
     * a.txt, src="{0}" becomes src="a.txt".
     */
    public MmsBody build() {
        MmsBody mmsBody = new MmsBody();
        mmsBody.addEntry(new Smil(MessageFormat.format(smil, entries.stream().map(Entry::getContentID).toArray()).getBytes(StandardCharsets.UTF_8)));
        for (Entry e : entries) {
            mmsBody.addEntry(e);
        }
        return mmsBody;
    }
}
