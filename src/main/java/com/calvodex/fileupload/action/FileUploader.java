/*
 * Streams a stored attachment back to the client when the request has task=fileDownloader and a
 * non-empty module. The attachment's path and authentication ID are looked up by its attachKey in
 * the SDeskAttachment table. If a password-protected zip exists for that path, it is unpacked with
 * the row's AUTHENTICATIONID before streaming, and the unpacked file is deleted once the response
 * is done. PDFs requested with mode=view are sent inline; everything else is sent as a download.
 * Any other task gets a JSON failure message, an empty module is forwarded to the auth error page,
 * and exceptions are logged and their message written as the body.
 */
package com.calvodex.fileupload.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileUploader extends HttpServlet {

	/**
	 * Relative to the servlet's working directory; init creates it, including missing parents,
	 * once per servlet instance.
	 */
	private static File uploadDirectory = new File("fileAttachments");
	private static String contentType = "text/plain";
	private static int responseCode = 200;
	final Logger log = Logger.getLogger(FileUploader.class.getName());

	public void init() throws ServletException {
		uploadDirectory.mkdirs();
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			// These defaults hold for the error and failure replies; the download path replaces
			// the content type below.
			res.setContentType(contentType);
			res.setStatus(responseCode);
			String operation = req.getParameter("task");
			String module = req.getParameter("module");

			if(("fileDownloader").equals(operation)) {
				if(module != null && !("").equals(module)) {
					Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
					log.log(Level.INFO, "LoggedInUserId:---> " + loggedInUserId + " && AttachmentAccessUserId:---> " +req.getParameter("id"));
					String filePath = getFilePath(req.getParameter("attachKey"));
					File file = new File(filePath);

					// Set true only when the unzip call reports success, so the finally block
					// deletes only a file that was unpacked for this request.
					boolean isSecureFileExist =  false;
					if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)){
						Long authenticationID = getFileAuthenticationID(req.getParameter("attachKey"));
						isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,authenticationID);
					}

					String fileName=file.getName();
					// Takes the text after the last dot, e.g. "Report.PDF" gives "PDF"; with no
					// dot, lastIndexOf is -1 and the whole name is returned.
					String extension = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
					req.getContentType();
					// Inline preview needs both a pdf extension and mode=view; any other mode
					// means download.
					boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;
					int c = 0;
					final int BUF_LEN = 4096;
					byte[] bufr=new byte[BUF_LEN];
					// The size is read before streaming and sent as Content-Length.
					int fileLength=(int)file.length();

					BufferedInputStream bis = null;
					ServletOutputStream outs = null;

					try
					{

						bis=new BufferedInputStream(new FileInputStream(file),BUF_LEN);
						// don't cache not even our own
						res.setDateHeader ("Expires", 0); // Proxies
						res.setHeader ("Pragma", "noCache"); // HTTP 1.0
						if (req.getProtocol().equals("HTTP/1.1"))
							res.setHeader("Cache-Control", "no-cache");


						// URLEncoder turns spaces into '+', and the next line turns them back, so
						// "my file.pdf" goes out as "my file.pdf", while a literal '+' stays
						// encoded as %2B.
						fileName = URLEncoder.encode(fileName, "UTF-8"); 
						fileName = fileName.replace("+", " ");
						res.setHeader("Pragma", "public"); 
						res.setHeader("Cache-Control", "max-age=0");

						if("pdf".equalsIgnoreCase(extension) && isPreview){
							res.setContentType("application/pdf"); 
							res.setHeader("Content-Disposition","filename=\""+fileName+"\";");
						}else{
							res.setContentType("application/x-download");
							res.setHeader("Content-Disposition","attachment;filename=\""+fileName+"\";");
						}
						res.setContentLength (fileLength);

						outs=res.getOutputStream();
						// Copies in 4096-byte chunks until read returns -1 at end of file.
						while ( (c = bis.read(bufr,0,BUF_LEN)) != -1)
						{
							outs.write(bufr,0,c);
						}
						// Runs only after the whole file has been written, so an interrupted copy
						// is not logged here.
						SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), fileName, new Long(fileLength), filePath, 
								ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(req), false);
					}
					catch(Exception exp)
					{
						// The exception is only printed, and the method returns without an error
						// body; the finally block still closes streams and removes the unpacked
						// file.
						exp.printStackTrace();
						return;
					}
					finally{
						if(bis!=null)
						{
							bis.close();
						}
						if(isSecureFileExist){
							AttachmentUtil.getInstance().deleteAttachmentFile(file);
						}
						if(outs!=null)
						{
							outs.flush();
							outs.close();
						}
					} 

				}else {
					RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
					rd.forward(req, res);
				}
			}else{
				PrintWriter writer = res.getWriter();
				writeResponse(writer, "{\"failure\":\""+new SDResourceBundle(req).getString("sdp.api.errormessage.access.denied")+"\"}");
			}

		} catch (Exception e) {
			log.log(Level.SEVERE, "Problem handling upload request", e);
			PrintWriter writer = res.getWriter();
			writeResponse(writer, e.getMessage());
		}
	}

	private void writeResponse(PrintWriter writer, String responseJSON) {
		writer.print(responseJSON);
	}

	private String getFilePath(String attachKey) throws Exception {
		Criteria cri = new Criteria( Column.getColumn( "SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL );
		DataObject dObj =  DataAccessUtil.getInstance().get("SDeskAttachment", cri);
		if ( dObj.containsTable("SDeskAttachment") ) {
			// the leading ".." of the stored path is replaced by the attachment root
			return ((String)dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTPATH")).replaceFirst("\\..",Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath()));
		}
		// Returns null when no row has this attachKey.
		return null;
	}
	
	private Long getFileAuthenticationID(String attachKey) throws Exception {
		DataObject dObj =  DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria( Column.getColumn( "SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL ));
	    if ( dObj.containsTable("SDeskAttachment") ) {
	    	// Reads AUTHENTICATIONID from the first matching row; returns null when there is none.
	    	return dObj.getFirstRow("SDeskAttachment").getLong("AUTHENTICATIONID");
		}
		return null;
	}
}
