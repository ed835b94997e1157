/*
 * Plain record of one beacon's configuration that round-trips through a JSON string. ToStrJson
 * writes every field under its own name. ToModel reads them back into this same object and returns
 * it, or returns null when parsing fails.
 */
package com.renlato.sdk.base;

import org.json.JSONObject;

public class BeaconTemp {

    public int Major_Type = 0;

    public int Minor_Type = 0;

    public int SN_Body_Type = 0;

    public String UUID;

    public int Major;

    public int Minor;

    public String OldToken;

    public String Token;

    public int MeasuredPower;

    public int Interval;

    public int TransmitPower;

    public String SN_Header;

    public String SN_Body;

    public String SN_Footer;

    /**
     * Any JSON error yields an empty string rather than an exception; org.json drops a key whose
     * value is null, so a null string field is left out.
     */
    public String ToStrJson() {
        String ret = "";
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("UUID", this.UUID);
            mJsonObject.put("Major", this.Major);
            mJsonObject.put("Major_Type", this.Major_Type);
            mJsonObject.put("Minor", this.Minor);
            mJsonObject.put("Minor_Type", this.Minor_Type);
            mJsonObject.put("OldToken", this.OldToken);
            mJsonObject.put("Token", this.Token);
            mJsonObject.put("MeasuredPower", this.MeasuredPower);

            mJsonObject.put("Interval", this.Interval);
            mJsonObject.put("TransmitPower", this.TransmitPower);

            mJsonObject.put("SN_Header", this.SN_Header);
            mJsonObject.put("SN_Body", this.SN_Body);
            mJsonObject.put("SN_Body_Type", this.SN_Body_Type);
            mJsonObject.put("SN_Footer", this.SN_Footer);

            ret = mJsonObject.toString();
        } catch (Exception ex) {
        }

        return ret;
    }

    public BeaconTemp ToModel(String str) {
        BeaconTemp ret = this;
        try {
            // Numbers are read with getString and then parsed, so a JSON value such as
            // "Major":10001 becomes the text "10001" and then 10001.
            JSONObject mObjectParse = new JSONObject(str);
            ret.UUID = mObjectParse.getString("UUID");
            ret.Major = Integer.parseInt(mObjectParse.getString("Major"));
            ret.Major_Type = Integer.parseInt(mObjectParse
                    .getString("Major_Type"));
            ret.Minor = Integer.parseInt(mObjectParse.getString("Minor"));
            ret.Minor_Type = Integer.parseInt(mObjectParse
                    .getString("Minor_Type"));

            // tokens are optional; fall back to the default token
            try {
                // If either key is missing, both tokens take the default, so a present OldToken is
                // discarded when Token is absent.
                ret.OldToken = mObjectParse.getString("OldToken");
                ret.Token = mObjectParse.getString("Token");
            } catch (Exception ex) {
                ret.OldToken = "000000";
                ret.Token = "000000";
            }

            ret.MeasuredPower = Integer.parseInt(mObjectParse
                    .getString("MeasuredPower"));
            ret.Interval = Integer.parseInt(mObjectParse.getString("Interval"));
            ret.TransmitPower = Integer.parseInt(mObjectParse
                    .getString("TransmitPower"));

            ret.SN_Header = mObjectParse.getString("SN_Header");
            ret.SN_Body = mObjectParse.getString("SN_Body");
            ret.SN_Body_Type = Integer.parseInt(mObjectParse
                    .getString("SN_Body_Type"));
            ret.SN_Footer = mObjectParse.getString("SN_Footer");
        } catch (Exception ex) {
            // Any other missing key or non-integer text makes the result null, but fields assigned
            // before the failure stay changed on this object.
            ret = null;
        }

        return ret;
    }
}
