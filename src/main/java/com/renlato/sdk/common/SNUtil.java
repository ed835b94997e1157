/*
 * Converts serial numbers between the hex text found in scan records and printable text, and from
 * printable text to bytes. GetSN and GetString decode; GetSNBytes and GetBytes encode. Both
 * directions keep a two-character prefix followed by a digit part.
 */
package com.renlato.sdk.common;

public class SNUtil {

    public static String GetSN(String Value){
        try{
            // Needs exactly 24 hex digits: 4 for the two-character prefix, then 10 pairs, each
            // giving one number.
            if(!Value.isEmpty()&&Value.length()==24){
                String comp=Value.substring(0,4);
                String comp_temp=StringConvertUtil.byteToAsciiString(StringConvertUtil.hexStringToBytes(comp));
                String value=Value.substring(4,24);
                return comp_temp+GetString(value);
            }
            else
                return "";
        }
        catch (Exception ex){
            return "";
        }
    }

    public static byte[] GetSNBytes(String Value){
        try {
            // Expects 12 characters: a 2-character prefix encoded with the platform default
            // charset, then 10 digits.
            if(!Value.isEmpty()&&Value.length()==12){
                String comp=Value.substring(0,2);
                byte[] tmp_byte=comp.getBytes();
                String valueSN=Value.substring(2,12);
                return StringConvertUtil.byteMerger(tmp_byte,GetBytes(valueSN));
            }
            else
                return null;
        }
        catch (Exception ex){
            return null;
        }
    }

    public static String GetString(String Value){
        try{
            String result="";
            for(int i=0;i<Value.length()/2;i++){
                String temp=Value.substring(i*2,i*2+2);
                // Each pair is read as decimal, not hex: "07" appends "7", "12" appends "12", and
                // a pair containing a letter throws, so the whole result is empty.
                result+=Integer.parseInt(temp);
            }
            return result;
        }
        catch (Exception ex){
            return "";
        }
    }

    public static byte[] GetBytes(String Value){
        try{
            String result="";
            for(int i=0;i<Value.length();i++){
                // Prefixing each character with 0 turns the digit 7 into hex "07", one byte of
                // value 7, which GetString reads back as "7".
                result+="0"+Value.substring(i,i+1);
            }
            return StringConvertUtil.hexStringToBytes(result);
        }
        catch (Exception ex){
            return null;
        }
    }
}
