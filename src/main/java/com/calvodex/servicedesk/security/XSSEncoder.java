/*
 * Wraps the OWASP ESAPI DefaultEncoder behind a lazily created single instance. It offers one
 * encoder per output context (JavaScript, CSS, HTML, attribute, XML, URL, SQL) plus HTML decoding
 * and a pass-through. It also has two hand-written escapers: backslash-escaping for quoted
 * strings, and mail-body tag neutralising. Every ESAPI method gets a fresh
 * DefaultEncoder.getInstance() call rather than keeping its own reference.
 */
package com.calvodex.servicedesk.security;

import org.owasp.esapi.codecs.OracleCodec;
import org.owasp.esapi.reference.DefaultEncoder;

public class XSSEncoder{

    private static XSSEncoder encoderObj=null;

    /** private constructor */

    private XSSEncoder()
    {
    }

    public static XSSEncoder getInstance()
    {
        // Created on the first call and returned unchanged afterwards.
        if(encoderObj==null)
        {
            encoderObj = new XSSEncoder();
        }
        return encoderObj;
    }

    public String encodeJS(String data)throws Exception
    {
        return DefaultEncoder.getInstance().encodeForJavaScript(data);
    }

    public String encodeCSS(String data)throws Exception
    {
      data=DefaultEncoder.getInstance().encodeForCSS(data);
      if(data != null){
    	  // Turns the CSS escape "\23 " (hex 23 followed by a space) back into a literal '#'. The
    	  // null check skips the replace for a null result.
    	  data=data.replace("\\23 ","#");
      }
      return data;
    }

    public String decodeHTML(String data)throws Exception
    {
        return DefaultEncoder.getInstance().decodeForHTML(data);
    }

    public String encodeSQL(String data)throws Exception
    {
        // SQL escaping always uses the Oracle codec, whatever database is in use.
        return DefaultEncoder.getInstance().encodeForSQL(new OracleCodec(), data);
    }

    public String encodeHTML(String data)throws Exception
    {
        return DefaultEncoder.getInstance().encodeForHTML(data);
    }

    public String encodeXML(String data)throws Exception
    {
        return DefaultEncoder.getInstance().encodeForXML(data);
    }

    public String encodeHTMLAttribute(String data)throws Exception
    {
        return DefaultEncoder.getInstance().encodeForHTMLAttribute(data);
    }

    public String encodeURL(String data)throws Exception
    {
        return DefaultEncoder.getInstance().encodeForURL(data);
    }

    public String noEncode(String data)throws Exception
    {
        return data;
    }
    
    /**
     * Puts a backslash before ", ', / and \. For example, a'b/c becomes a\'b\/c. Null input
     * returns null, and other objects are escaped through their toString().
     */
    public String getEscapedString(Object textArg) {
        if(textArg==null){
        	return null;
        }
        String text = textArg.toString();
        StringBuffer charBuffer = new StringBuffer();
        for(int i =0;i<text.length();i++) {
            char ch = text.charAt(i);
            if(ch=='"' || ch=='\'' || ch=='/' || ch=='\\') {
                charBuffer.append('\\');
                charBuffer.append(ch);
            }else{
                 charBuffer.append(ch);
            }
        }
        return (charBuffer.toString());
    }
    
    /**
     * Opening and closing script tags become entities regardless of case. Any tag with an on...=
     * attribute has its '<' escaped, so <img src=x onerror=f()> becomes &lt;img src=x
     * onerror=f()>. Plain-text mode is entered only when hasTxt is "Yes" and hasHtml is "No".
     */
    public String getEscapedMailContent(String htmlMailContent, String hasTxt, String hasHtml){
        if(htmlMailContent.toLowerCase().indexOf("<script")>=0){
            htmlMailContent=htmlMailContent.replaceAll("(?i)<(script[^>]*)>", "&lt;$1&gt;");
            htmlMailContent=htmlMailContent.replaceAll("(?i)</(script\\s*)>","&lt;/$1&gt;");
        }
        htmlMailContent=htmlMailContent.replaceAll("(?i)<(?=[^<>]*\\son\\w+\\s*=)", "&lt;");
        if(hasTxt.equals("Yes") && hasHtml.equals("No")){
            // Round-trips line breaks through \n so that <br> survives the escaping. For example,
            // a<br>b<c becomes a<br>b&lt;c. Newlines already in the content also become <br>.
            htmlMailContent=htmlMailContent.replaceAll("<br>","\n");
            htmlMailContent=htmlMailContent.replaceAll("<", "&lt;");
            htmlMailContent=htmlMailContent.replaceAll(">", "&gt;");
            htmlMailContent=htmlMailContent.replaceAll("\n", "<br>");
        }
        return htmlMailContent;
    }
}
