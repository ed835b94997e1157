/*
 * Fetches a version list over HTTP on a background thread and reports the outcome through the
 * caller's Handler. getXml sends a GET with a five-second connect timeout and hands a 200 response
 * body to pullXml. If at least one Version was parsed, it posts PARSESUCCWSS with the list in obj.
 * Any other status, an empty list or an exception posts PARSEFAIL instead. The messages arrive on
 * the Handler's looper thread, not on the worker thread.
 */
package com.renlato.sdk.common;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class VersionUtil {

    /**
     * Message what codes, by which the caller's Handler tells the two outcomes apart.
     */
    public static final int PARSEFAIL=8192;
    public static final int PARSESUCCWSS=8193;
    private String url="http://updates.example/beacon/android/publish.xml";
    private Handler handler;

    public VersionUtil(Handler handler) {
        this.handler = handler;
    }

    public void getXml() {

        // Each call starts its own thread and makes its own request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL xmlUrl = new URL(VersionUtil.this.url);
                    HttpURLConnection conn = (HttpURLConnection)xmlUrl.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    // Only status 200 is parsed; every other status posts PARSEFAIL.
                    if(conn.getResponseCode() == 200){
                        InputStream inputStream = conn.getInputStream();
                        List<NetVersion> versions = pullXml(inputStream);
                        inputStream.close();
                        if(versions.size() > 0) {
                            Message msg = new Message();
                            msg.obj = versions;
                            msg.what = PARSESUCCWSS;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(PARSEFAIL);
                        }
                    } else {
                        handler.sendEmptyMessage(PARSEFAIL);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.obj = null;
                    msg.what = PARSEFAIL;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    //解析XML文件
    protected List<NetVersion> pullXml(InputStream inputStream) {
        List<NetVersion> versions = new ArrayList<>();
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            NetVersion version = null;
            pullParser.setInput(inputStream, "utf-8");
            int eventCode = pullParser.getEventType();
            // Walks events until END_DOCUMENT. A Version start tag opens an entry with its first
            // attribute as ID, a PublishDate start tag fills that entry through nextText, and the
            // Version end tag appends the entry to the list.
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events; the comparisons put the constant first, so a
                // null name simply fails to match.
                String tagName =  pullParser.getName();
                switch(eventCode){
                    case XmlPullParser.START_TAG:
                        if("Version".equals(tagName)) {
                            version = new NetVersion();
                            version.ID = pullParser.getAttributeValue(0);
                        } else if("PublishDate".equals(tagName)) {
                            // nextText leaves the parser on the PublishDate end tag, which the
                            // following next() steps past. A PublishDate before any Version throws
                            // here and empties the list.
                            version.PublishDate = pullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if("Version".equals(tagName)) {
                            versions.add(version);
                        }
                        break;
                    default: break;
                }
                eventCode = pullParser.next();
            }
        }catch (Exception e) {
            e.printStackTrace();
            // a part read before the error is no answer
            versions.clear();
        }
        return versions;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing VersionUtil; pullXml creates
     * them from its instance context.
     */
    public class NetVersion {
        public String ID;
        public String PublishDate;
    }
}
