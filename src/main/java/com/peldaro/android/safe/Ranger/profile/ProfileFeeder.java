/*
 * Fetches a child's profile from a web API and turns the XML reply into a Profile. getProfile
 * posts a "profile" task with the child id through XMLFeeder, naming the private listener as the
 * handler for the reply. That listener reads the caller's listener from item.tag, parses the
 * Document with parseProfile, and then either gives the filled Profile to the caller's onSuccess
 * or reports a parsing error through onFailed. FEEDER holds the one instance, created when the
 * class loads.
 */
package com.peldaro.android.safe.Ranger.profile;

import android.content.Context;

import com.peldaro.android.util.Utils;
import com.peldaro.android.web.feeder.base.HttpFeederListener;
import com.peldaro.android.web.feeder.base.HttpQueueItem;
import com.peldaro.android.web.feeder.base.XMLFeeder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileFeeder
{
    private static final String WEB_API_URL = "https://webapi.example/mobile/webapi.php";
    public static ProfileFeeder FEEDER = new ProfileFeeder();

    private ProfileFeeder() {
        FEEDER = this;
    }

    /**
     * Returns true only if the request was handed to XMLFeeder without throwing; it says nothing
     * about the reply. Any exception, such as a malformed URL, is printed and false is returned.
     */
    public boolean getProfile(Context context, HttpFeederListener listener, long childID)
    {
        boolean result = false;
        try{
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("task", "profile"));
            data.add(new BasicNameValuePair("childid", String.valueOf(childID)));
            XMLFeeder.FEEDER.getResponseForPostMethod(new URL(WEB_API_URL), data, mUpdateProfileListener, listener, false, true);
            result =  true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every exception is swallowed, so a missing or non-numeric value reads as 0.0; for example,
     * text "abc" gives 0.
     */
    private double parseDouble(NodeList attr_nodes, int idx)
    {
        double result = 0;
        try{
            result = Double.parseDouble(Utils.getNodeValue(attr_nodes, idx));
        } catch (Exception e) {};
        
        return result;
    }

    /**
     * Fills the given Profile from the children of the first profile element, matching each child
     * by tag name. Unknown tags are skipped, and a field whose tag is absent keeps its earlier
     * value. If no profile element exists, item(0) is null and the next call throws, so false is
     * returned. Fields already set before an exception stay set.
     */
    public boolean parseProfile(Document doc, Profile profile)
    {
        boolean result = false;
        try{
            Assert.assertTrue(doc != null);
            NodeList rs_nodes = doc.getElementsByTagName("profile");
            Node profile_node = rs_nodes.item(0);
            NodeList attr_nodes = profile_node.getChildNodes();

            Node attr;
            for(int i = 0; i < attr_nodes.getLength(); i++) {
                attr = attr_nodes.item(i);
                if (attr.getNodeName().equals("parent_email"))
                    profile.parent_email = Utils.getNodeValue(attr_nodes, i);
                else if (attr.getNodeName().equals("child_name"))
                    profile.child_name = Utils.getNodeValue(attr_nodes, i);
                else if (attr.getNodeName().equals("sw_lat"))
                    profile.limit_sw_lat = parseDouble(attr_nodes, i);
                else if (attr.getNodeName().equals("sw_lng"))
                    profile.limit_sw_lng = parseDouble(attr_nodes, i);
                else if (attr.getNodeName().equals("ne_lat"))
                    profile.limit_ne_lat = parseDouble(attr_nodes, i);
                else if (attr.getNodeName().equals("ne_lng"))
                    profile.limit_ne_lng = parseDouble(attr_nodes, i);
            }

            result =  true;
        } catch(Exception e) {
        }
        return result;
    }

    private HttpFeederListener mUpdateProfileListener = new HttpFeederListener() {
        @Override
        public void onSuccess(HttpQueueItem item) {
            // The same item travels on to the caller, and item.result is swapped from the Document
            // to the Profile before that.
            Document doc = (Document)item.result;
            HttpFeederListener cb = (HttpFeederListener)item.tag;
            Profile profile = new Profile();

            boolean status = parseProfile(doc, profile);
            if (status) {
                item.result = profile;
                if (cb != null)
                    cb.onSuccess(item);
            } else {
                // A parse failure goes through this listener's own onFailed, so the caller gets
                // onFailed with item.e set.
                item.e = new Exception("Parsing error");
                onFailed(item);
            }
        }

        @Override
        public void onFailed(HttpQueueItem item) {
            HttpFeederListener cb = (HttpFeederListener)item.tag;
            // With no caller listener in the tag, the outcome is dropped without notice.
            if (cb != null)
                cb.onFailed(item);
        }
    };
}
