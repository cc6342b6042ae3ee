/*
 * Tests TLS handshakes against a remote host and manages per-module custom truststores that hold
 * the certificates of such hosts. A handshake runs over a plain, proxied or STARTTLS socket
 * against either the JRE default truststore or a module's own keystore, and its outcome is
 * reported as a status JSON with an error code. Adding or updating a module captures the leaf
 * certificate from a handshake, writes it to a keystore file under a helpdesk-specific directory,
 * saves the file name and password in the CustomTrustStore table, registers a protocol and records
 * a history row. Module details are read through a cache built from the current helpdesk's rows,
 * and lookups resolve the helpdesk from the thread-local context.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.json.JSONObject;

public class PKIXPathUtil {

	/**
	 * Lazily created by getInstance on its first call and reused afterwards; the protected
	 * constructor leaves room for subclasses such as ones overriding isESMOperation.
	 */
	private static PKIXPathUtil pkixPathUtil = null;
    private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());

	protected PKIXPathUtil() {}

    /**
     * Computed once at class load from the server root directory, ending with a separator, so a
     * helpdesk folder name or file name can be appended directly.
     */
    public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + File.separator + "conf"+ File.separator +"ssl"+ File.separator;

    /**
     * Codes put into the "code" field of a failed handshake status; performHandshake picks one
     * from the kind of exception raised.
     */
    public enum ErrorCode {
       
        UNKNOWN_ERROR(4000),PKIX_FAILED(4001),UNTRUSTED_SAN(4002), PROXY_UNREACHABLE(4003);
        private int errorCode;

        private ErrorCode(int code) {
        	this.errorCode = code;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
    /**
     * Its single value supplies the endpoint identification algorithm, which makes the handshake
     * check the host name against the server certificate.
     */
    public enum ProtocolName {
       
        HTTPS("HTTPS");
        
        private String protocol;

        private ProtocolName(String protocol) {
        	this.protocol = protocol;
        }

        public String getProtocolName() {
            return protocol;
        }
    }

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static PKIXPathUtil getInstance() {
		if (pkixPathUtil == null) {
			pkixPathUtil = new PKIXPathUtil();
		}
		return pkixPathUtil;
	}
	/**
	 * Uses the given proxy settings as they are, or connects directly when proxyJson is null;
	 * checks against the JRE default truststore and without STARTTLS.
	 */
	public JSONObject getHandshakeStatus(String host,int port,JSONObject proxyJson){
		return getHandshakeStatus(host, port, proxyJson, null, false);
	}

	public JSONObject getHandshakeStatus(String host,int port,JSONObject proxyJson,boolean supportStartTLS){
		return getHandshakeStatus(host, port, proxyJson, null, supportStartTLS);
	}
	
	/**
	 * When checkForProxyByDefault is true the configured proxy is fetched; an empty or missing
	 * configuration still yields a null proxyJson and a direct connection.
	 */
	public JSONObject getHandshakeStatus(String host,int port,boolean checkForProxyByDefault,boolean supportStartTLS){
		JSONObject proxyJson = null;
		if(checkForProxyByDefault){
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return getHandshakeStatus(host, port, proxyJson,supportStartTLS);
	}
	
	/**
	 * Default entry point: looks up the configured proxy and does a plain TLS handshake.
	 */
	public JSONObject getHandshakeStatus(String host,int port) {
		return getHandshakeStatus(host, port, true, false);
	}

	/**
	 * A null module, or one without a configured custom truststore, selects the JRE default store;
	 * any failure while loading the keystore becomes UNKNOWN_ERROR instead of an exception.
	 */
	private JSONObject getHandshakeStatus(String host,int port,JSONObject proxyJson,String module,boolean supportStartTLS){
		logger.log(Level.INFO, "Getting Handshake Status for {0}:{1}...", new Object[]{maskHost(host),port});
		logger.log(Level.FINE, "Getting Handshake Status for {0}:{1}...", new Object[]{host,port});
		JSONObject validationStatus = null;
		try{
			KeyStore keyStore = getKeystoreForHandshake(module, true);
			validationStatus = performHandshake(keyStore, host, port, proxyJson,supportStartTLS);
		}catch(Exception ex){
			validationStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);
		}
		return validationStatus;
	}

	/**
	 * Checks against the module's custom truststore when one is configured, otherwise against the
	 * default store.
	 */
	public JSONObject getHandshakeStatusWithCustomTrustStore(String host,int port,JSONObject proxyJson,String module){
		return getHandshakeStatus(host, port, proxyJson,module,false);
	}
	
	public JSONObject getHandshakeStatusWithCustomTrustStore(String host,int port,String module,boolean checkForProxyByDefault,boolean supportStartTLS) {
		JSONObject proxyJson = null;
		if(checkForProxyByDefault){
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		return getHandshakeStatus(host, port,proxyJson,module,supportStartTLS);
	}

	/**
	 * Picks and loads the keystore a handshake trusts. With isReturnDefault false the custom
	 * branch is taken even for a module without a configured store, where the empty details make
	 * getString throw a JSONException. A missing custom file makes getCustomTruststorePath delete
	 * the module's row and throw FileNotFoundException, which is caught here to retry with a null
	 * module; that retry always takes the default branch, so the recursion stops after one step.
	 */
	private KeyStore getKeystoreForHandshake(String module,boolean isReturnDefault) throws Exception {
		String keyStoreFilePath;
		String keystorePassword;
		if ((module == null || !isCustomTrustStoreConfigured(module)) && isReturnDefault) {
			keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator
					+ "lib" + File.separator + "security" + File.separator;
			File file = new File(keyStoreFilePath + "jssecacerts");
			// jssecacerts is preferred over cacerts when it exists, the same order the JRE itself
			// uses for its default truststore.
			if (file.exists()) {
				keyStoreFilePath = keyStoreFilePath + "jssecacerts";
			} else {
				keyStoreFilePath = keyStoreFilePath + "cacerts";
			}
			keystorePassword = "changeit";
		} else {
			// Details come from the cache keyed by module name; the "filename" and "password" keys
			// hold the stored file name and keystore password.
			JSONObject moduleDetails = fetchValuesForModuleName(module);
			try {
				keyStoreFilePath = getCustomTruststorePath(moduleDetails.getString("filename"), module);
			} catch (FileNotFoundException fileNotFoundException) {
				logger.log(Level.SEVERE,"Custom Trust Store file not found, falling back to default trust store",fileNotFoundException);
				fileNotFoundException.printStackTrace();
				return  getKeystoreForHandshake(null,true);
			}
			keystorePassword = moduleDetails.getString("password");
		}

		// Loads with the platform default keystore type, so the custom files written by
		// handleKeystoreFile must be of that same type.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try(FileInputStream fin = new FileInputStream(keyStoreFilePath)){
			keyStore.load(fin, keystorePassword.toCharArray());
		}
		return keyStore;
	}
	/**
	 * Only a "failed" status carries type and code, so callers may pass null type and error code
	 * for success. Example: a PKIX failure yields
	 * {"status":"failed","type":"warning","code":4001}, while success yields just
	 * {"status":"success"}.
	 */
	private JSONObject constructHandshakeStatus(String status,String type,ErrorCode errorCode) {
		logger.log(Level.INFO, "Constructing Handshake Status JSONObject...");
		JSONObject handshakeStatus = new JSONObject();
		handshakeStatus.put("status", status);	
		if("failed".equals(status)) {
			handshakeStatus.put("type", type);
			handshakeStatus.put("code", errorCode.getErrorCode());
		}
		return handshakeStatus;
	}

	/**
	 * Maps the outcome of the socket-level handshake to a status JSON. A PKIX path failure,
	 * meaning the certificate chain does not lead to a trusted root, is reported as a warning, a
	 * host name mismatch as an error, and a SocketException as PROXY_UNREACHABLE.
	 */
	private JSONObject performHandshake(KeyStore keyStore,String host,int port,JSONObject proxyJson,boolean supportStartTLS) {
		JSONObject handshakeStatus = new JSONObject();
		try{
			performHandshake(keyStore, host, port, proxyJson, false,supportStartTLS);
			handshakeStatus = constructHandshakeStatus("success",null,null);
		}catch(SSLHandshakeException ex) {
			if(ex.getMessage().contains("PKIX path building failed"))
				handshakeStatus = constructHandshakeStatus("failed", "warning", ErrorCode.PKIX_FAILED);
			else if(ex.getMessage().contains("No subject alternative DNS name"))
				handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNTRUSTED_SAN);
		}catch(SocketException ex) {
				handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.PROXY_UNREACHABLE);
		}catch(Exception ex) {
			handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);
		}
			return handshakeStatus;
	}

	/**
	 * Builds a TLS context whose only trust manager is an SDPTrustManager wrapping the default
	 * trust manager of the given keystore, opens the socket, and runs the handshake. With
	 * returnTrustManager true a failed handshake still returns the trust manager when it recorded
	 * the server's chain, which lets handleKeystoreFile capture a certificate that is not yet
	 * trusted; otherwise the exception is rethrown.
	 */
	private SDPTrustManager performHandshake(KeyStore keyStore,String host,int port,JSONObject proxyJson,Boolean returnTrustManager,boolean supportStartTLS) throws Exception {

		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// The first manager from the factory is taken as the X509 trust manager of the given
		// keystore.
		X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
		SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
		context.init(null, new TrustManager[] { tm }, null);
		SSLSocketFactory factory = context.getSocketFactory();
		SSLSocket socket;
		// A proxy is used only when both host and port are present and non-null; credentials are
		// further optional.
		if(proxyJson != null && proxyJson.has("proxyHost") && proxyJson.has("proxyPort") && !proxyJson.isNull("proxyHost") && !proxyJson.isNull("proxyPort")){
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyJson.getString("proxyHost"), proxyJson.getInt("proxyPort")));
			if(proxyJson.has("proxyUsername") && proxyJson.has("proxyPassword") && !proxyJson.isNull("proxyUsername") && !proxyJson.isNull("proxyPassword")){
				Authenticator authenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Returns credentials only for proxy challenges, so a server asking for
						// authentication gets none.
						if(getRequestorType() != RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(
								proxyJson.getString("proxyUsername"), proxyJson.getString("proxyPassword").toCharArray());
					}
				};
				// Authenticator.setDefault is JVM-wide. The credentials apply to every later proxy
				// authentication in the process, not just this socket, and to no server's.
				Authenticator.setDefault(authenticator);
			}
			logger.log(Level.INFO, "Opening connection to {0}:{1} via proxy...", new Object[]{maskHost(host),port});
			logger.log(Level.FINE, "Opening connection to {0}:{1} via proxy...", new Object[]{host,port});
			if(supportStartTLS) {
				socket = getSocketForStartTLS(host, port, factory, proxy);
			}
			else {
				// The HTTP-type proxy socket tunnels to host:port; TLS is then layered over it
				// with autoClose true, so closing the SSL socket also closes the tunnel.
				Socket proxySocket = new Socket(proxy);
				proxySocket.connect(new InetSocketAddress(host, port));
				socket = (SSLSocket) factory.createSocket(proxySocket, host, port, true);
			}
		}
        else{
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[]{maskHost(host),port});
			logger.log(Level.FINE, "Opening connection to {0}:{1}...", new Object[]{host,port});
			if(supportStartTLS) {
				socket = getSocketForStartTLS(host, port, factory, null);
			}
			else {
				socket = (SSLSocket)factory.createSocket(host, port);
			}
		}
		// Endpoint identification is set before the handshake so the certificate is checked
		// against the host name; a mismatch surfaces as the "No subject alternative DNS name"
		// failure mapped to UNTRUSTED_SAN.
		SSLParameters sslParams = new SSLParameters();
		sslParams.setEndpointIdentificationAlgorithm(ProtocolName.HTTPS.getProtocolName());
		socket.setSSLParameters(sslParams);
		// Ten-second read timeout so an unresponsive peer ends the handshake with an exception.
		socket.setSoTimeout(10000);
		try {
			logger.log(Level.INFO, "Starting SSL handshake...");
			socket.startHandshake();
			logger.log(Level.INFO, "No errors, certificate is already trusted");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in Handshake {0}", ex);
            if(returnTrustManager && tm.getCertificateChain()!= null){
                return tm;
            }
            throw ex;
        } finally {
            // The socket is closed on every path, including when the trust manager is returned
            // from the catch block.
            socket.close();
		}
		return tm;
	}
	
	/**
	 * Runs a mail-server style exchange in plain text before TLS: reads the greeting, sends EHLO
	 * with the target host, and if the reply lists STARTTLS sends that command and reads its
	 * reply. The returned SSLSocket is layered over the same connection with autoClose true, and
	 * the handshake itself is started later by performHandshake.
	 */
	private SSLSocket getSocketForStartTLS(String host,int port,SSLSocketFactory factory,Proxy proxy)throws Exception {
		logger.log(Level.INFO, "Inside getSocketForStartTLS, for checking STARTTLS");
		Socket socket;
		if(proxy != null){
			socket = new Socket(proxy);
			socket.connect(new InetSocketAddress(host, port));
		}
		else{
			socket = new Socket(host, port);
		}
		// The same 10-second read timeout as the handshake, so a server that never sends its
		// greeting fails instead of blocking.
		socket.setSoTimeout(10000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		String response = readResponse(reader);
		logger.log(Level.FINER, "Server Greeting: "+ response);
		sendResponse(writer, "EHLO "+host+"\r\n");
		response = readResponse(reader);
		logger.log(Level.FINER, "Server EHLO response: "+ response);
		if(response.contains("STARTTLS")) {
			logger.log(Level.INFO, "Server supports STARTTLS");
			sendResponse(writer, "STARTTLS\r\n");
			response = readResponse(reader);
			logger.log(Level.FINER, "Server STARTTLS response: "+ response);
			logger.log(Level.INFO, "Returning SSLSocket for STARTTLS");
			return (SSLSocket)factory.createSocket(socket, host, port, true);
		}
		else{
			logger.log(Level.INFO, "Server does not support STARTTLS,hence falling back to normal SSL");
			return (SSLSocket)factory.createSocket(socket, host, port, true);
		}
	}
	
	/**
	 * Collects lines until end of stream or until no more input is already buffered, ending each
	 * line with CRLF. A multi-line EHLO reply that arrives in one burst is therefore read as one
	 * string, which is then searched for STARTTLS.
	 */
	private String readResponse(BufferedReader reader) throws IOException {
		StringBuilder fullResponse = new StringBuilder();
		String response;
		while ((response = reader.readLine()) != null) {
			fullResponse.append(response).append("\r\n");
			if(!reader.ready()) {
				break;
			}
		}
		return fullResponse.toString();
	}

	/**
	 * Flushes at once because the server replies only after receiving the whole command.
	 */
	private void sendResponse(BufferedWriter writer, String msg) throws IOException {
		writer.write(msg);
		writer.flush();
	}

	/**
	 * Prepares the keystore, captures the server's leaf certificate through a handshake, stores it
	 * under certificateAlias and writes the file back. With isDeleteWhenExist true an existing
	 * non-empty file is replaced by an empty keystore; with false it is loaded and extended; a
	 * missing or empty file is always created fresh. keystoreCreated and certificateUpdated drive
	 * the cleanup below.
	 */
	private void handleKeystoreFile(String host,int port,String keyStoreFilePath,char[] keyStorePassPhrase,String certificateAlias,JSONObject proxyJson,boolean isDeleteWhenExist, boolean supportStartTLS) throws Exception {
		OutputStream out = null;
		FileInputStream fin=null;
		Boolean keystoreCreated = false;
		Boolean certificateUpdated = false;
		try{
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.exists() && file.length() != 0 && isDeleteWhenExist){
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated = true;
				keyStore.load(null,keyStorePassPhrase);
			}
			else if(file.exists() && file.length() != 0 && !isDeleteWhenExist) {
				fin = new FileInputStream(keyStoreFilePath);
				keyStore.load(fin, keyStorePassPhrase);
				fin.close();
			}
			else{
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated = true;
				keyStore.load(null,keyStorePassPhrase);
			}
			SDPTrustManager tm = performHandshake(keyStore, host, port, proxyJson,true,supportStartTLS);
			X509Certificate[] chain = tm.getCertificateChain();
			// Only the first, leaf certificate of the chain is trusted, not the intermediates or
			// root.
			X509Certificate cert = chain[0];
			keyStore.setCertificateEntry(certificateAlias, cert);
			// Writing happens only after the certificate entry is set, so an earlier failure
			// leaves a loaded existing file untouched on disk.
			out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);
			keyStore.aliases();
			certificateUpdated = true;
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while creating keystore file {0}", ex.getMessage());
			File file = new File(keyStoreFilePath);
            // Only a file this call created is deleted, and only while no certificate was written;
            // an existing keystore being updated is never removed here.
            if(file.exists() && keystoreCreated && !certificateUpdated){
                FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
                logger.log(Level.INFO, "Reverted the keystore file {0} created upon exception", file.getName());
                logger.log(Level.FINE, "Reverted the keystore file on path : " + keyStoreFilePath);
            }
			throw ex;
		}
		finally{
			if(out != null) out.close();
			if(fin!=null) fin.close();
		}
	}

	/**
	 * Uses -1 so the two-argument version resolves the helpdesk from the current thread.
	 */
	private String getInstanceSpecificDirectory(String fileName) throws Exception {
		return getInstanceSpecificDirectory(fileName, -1L);
	}

	/**
	 * Resolves the keystore path for a file name. In asset builds all files share the ssl
	 * directory; otherwise a helpdesk id of zero or below means the current helpdesk, and a null
	 * id, or a null current helpdesk in ESM operation, selects the "esm_directory" folder.
	 * Example: helpdesk 5 and "mail.keystore" give <root>/conf/ssl/5/mail.keystore.
	 */
	private String getInstanceSpecificDirectory(String fileName, Long helpDeskId) throws Exception {
		String helpDesk;
		String current_trust_store_path;
		if(MDHSettings.getInstance().isAssetBuild()){
			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + File.separator;
		}else{
			if (helpDeskId != null && helpDeskId <= 0) {
				Long currentHelpDeskID = getHelpdeskId();
				helpDesk = currentHelpDeskID == null ? "esm_directory" : currentHelpDeskID.toString();
			}else{
				helpDesk = helpDeskId == null ? "esm_directory" : helpDeskId.toString();
			}
			current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + helpDesk + File.separator;
		}
		// The directory is created on first use so the later file creation or copy has a parent.
		if(!FileAccessAPI.getInstance().isDirectory(current_trust_store_path)){
			FileAccessAPI.getInstance().createDirectory(current_trust_store_path);
		}
		String canonicalPath = new File(current_trust_store_path).getCanonicalPath()+ File.separator;
		File keystoreFile = new File(canonicalPath + fileName);
		// The canonical path must equal the directory plus the plain file name. Example:
		// "../x.keystore" resolves to <root>/conf/ssl/x.keystore, which differs from
		// <root>/conf/ssl/5/x.keystore, so a RuntimeException is thrown.
		if(!keystoreFile.getCanonicalPath().equals(canonicalPath + keystoreFile.getName())){
			logger.log(Level.SEVERE,"Attempt For Path Traversal, undesired custom truststore canonical path :: "+keystoreFile.getCanonicalPath() + "\n Obtained file Name :: "+ fileName);
			throw new RuntimeException("Attempt For Path Traversal, undesired custom truststore path :: "+keystoreFile.getCanonicalPath() + "\n Obtained file Name :: "+ fileName);
		}
		return keystoreFile.getCanonicalPath();
	}

	/**
	 * Full add-or-update flow with resolved proxy settings. A new store gets a random UUID
	 * password and a rebuilt keystore; an update reuses the stored password and adds to the
	 * existing file. The host name is the certificate alias, so updating the same host overwrites
	 * its entry. The file is written before the table row, protocol registration and history, so a
	 * failed handshake leaves the table unchanged.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module,String host,int port,boolean isAddNewCST,JSONObject proxyJson,JSONObject paramMap, boolean supportStartTLS) throws Exception{
		String fileName = module+".keystore";
		String keystorePass;
		if(isAddNewCST){
			keystorePass = UUID.randomUUID().toString();
		}
		else{
			keystorePass= fetchValuesForModuleName(module).getString("password");
		}
		handleKeystoreFile(host, port, getInstanceSpecificDirectory(fileName), keystorePass.toCharArray(), host,proxyJson,isAddNewCST, supportStartTLS);
		Row customTrustStoreRow = addorUpdateCustomTrustStoreRow(module, fileName, keystorePass);
		// Registration reads the file back through getCustomTruststorePath, so it must follow the
		// write done by handleKeystoreFile.
		registerAsProtocol(module,port,fileName,keystorePass);
		String description = "Module="+module+",Host="+host+":"+port;
		String operation = isAddNewCST ? "add_custom_truststore" : "update_custom_truststore";
		// The saved row supplies TRUSTSTOREID and MODULEID for the history entry.
		addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), description, operation, customTrustStoreRow.getLong("MODULEID"),paramMap);
	}

	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST,JSONObject proxyJson,JSONObject paramMap)throws Exception {
		addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, false);
	}

	/**
	 * Resolves to the overload taking a JSONObject and a boolean, which decides on proxy use from
	 * paramMap.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module,String host,int port,boolean isAddNewCST,JSONObject paramMap) throws Exception {
		addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap, false);
	}

	/**
	 * A "connect_with_proxy" value in paramMap overrides the default of connecting through the
	 * configured proxy; a missing or null value keeps the default.
	 */
	public void addorUpdateCustomTrustStoreForModule(String module,String host,int port,boolean isAddNewCST,JSONObject paramMap, boolean supportStartTLS) throws Exception {
		boolean checkWithProxyByDefault = true;
		if(paramMap!= null && paramMap.has("connect_with_proxy") && !paramMap.isNull("connect_with_proxy")){
			checkWithProxyByDefault = paramMap.getBoolean("connect_with_proxy");
		}
		JSONObject proxyJson = null;
		if(checkWithProxyByDefault){
			proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
		}
		addorUpdateCustomTrustStoreForModule(module, host,port, isAddNewCST,proxyJson, paramMap, supportStartTLS);
	}

	@Deprecated
	private boolean isProtocolRegistered(String protocolName) throws Exception{
		try{
			org.apache.commons.httpclient.protocol.Protocol.getProtocol(protocolName);
			return true;
		}catch(IllegalStateException ex){
			return false;
		}
	}

	@Deprecated
	private void registerAsProtocol(String protocolName,int port,String custom_truststore_name,String custom_truststore_password) throws Exception{
		org.apache.commons.httpclient.protocol.Protocol custom_https = new org.apache.commons.httpclient.protocol.Protocol(protocolName,new CommonSSLProtocolSocketFactory(getCustomTruststorePath(custom_truststore_name, protocolName),custom_truststore_password), port);
		org.apache.commons.httpclient.protocol.Protocol.registerProtocol(protocolName, custom_https);
	}

	/**
	 * Stores the row against the helpdesk of the current thread, which is null in ESM operation.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module,String fileName,String password) throws Exception{
		Long currentHelpDeskID = getHelpdeskId();
		return addorUpdateCustomTrustStoreRow(module, fileName, password, currentHelpDeskID);
	}

	/**
	 * Get-or-create: returns the MODULEID of the existing ModuleDefinition row for the module, or
	 * inserts one and returns the id assigned on insert.
	 */
	private Long addModuleDefinition(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
		if (dob.isEmpty()) {
			logger.log(Level.INFO, "Adding Entry to ModuleDefinition table...");
			Row row = new Row("ModuleDefinition");
			row.set("MODULE", module);
			DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
			addDO.addRow(row);
			return ResourcesUtil.getInstance().add(addDO).getFirstRow("ModuleDefinition").getLong("MODULEID");
		} else {
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");
		}
	}

	private void removeModuleDefinition(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(cr);
	}

	/**
	 * Returns null when the module has no definition row.
	 */
	private Long getModuleId(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
		if (dob.isEmpty()) {
			return null;
		} else {
			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");
		}
	}

	/**
	 * Upserts the module's CustomTrustStore row in the current helpdesk. An existing row keeps its
	 * own MODULEID; a new row uses the id from addModuleDefinition. The row is read back from the
	 * data object after the update so the caller sees its TRUSTSTOREID.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module,String fileName,String password,Long helpdeskId) throws Exception{
		boolean isModuleRowPresent = true;
		Long moduleID = addModuleDefinition(module);
		Criteria fetchRowCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
		DataObject custom_truststore_Dobj = getCustomTrustStoreDO(fetchRowCriteria, getHelpdeskId());
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");
		if(customTrustStoreRow == null){
			customTrustStoreRow = new Row("CustomTrustStore");
			isModuleRowPresent = false;
		}
		else{
			moduleID = customTrustStoreRow.getLong("MODULEID");
		}
		customTrustStoreRow.set("MODULEID", moduleID);
		customTrustStoreRow.set("FILENAME", fileName);
		customTrustStoreRow.set("PASSWORD", password);
		customTrustStoreRow.set("HELPDESKID", helpdeskId);
		if(!isModuleRowPresent){
			custom_truststore_Dobj.addRow(customTrustStoreRow);
		}
		else{
			custom_truststore_Dobj.updateRow(customTrustStoreRow);
		}
		ResourcesUtil.getInstance().update(custom_truststore_Dobj);
		return custom_truststore_Dobj.getRow("CustomTrustStore");
	}

	/**
	 * Removes the module's store for the helpdesk of the current thread.
	 */
	public void removeCustomTrustStore(String module,JSONObject paramMap) throws Exception{
		removeCustomTrustStore(module, getHelpdeskId(), paramMap);
	}

	/**
	 * Deletes the keystore file when present, then the table row, then writes a
	 * "remove_custom_truststore" history entry; getCustomTruststorePath uses this when a file has
	 * gone missing.
	 */
	public void removeCustomTrustStore(String module,Long helpdeskId,JSONObject paramMap) throws Exception{
		Criteria removalCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
		DataObject custom_truststore_Dobj = getCustomTrustStoreDO(removalCriteria, helpdeskId);
		// The method returns here when nothing matched for this module in the given helpdesk.
		if(custom_truststore_Dobj.isEmpty() && custom_truststore_Dobj.containsTable("CustomTrustStore")) {
			logger.log(Level.INFO,"No Custom Trust Store found for module in current helpdesk "+module);
			return;
		}
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");
		if(customTrustStoreRow != null) {
			String keyStoreFilePath = getInstanceSpecificDirectory(customTrustStoreRow.getString("FILENAME"), helpdeskId);
			File file = new File(keyStoreFilePath);
			if (file.exists()) {
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
			}
			custom_truststore_Dobj.deleteRow(customTrustStoreRow);
			ResourcesUtil.getInstance().update(custom_truststore_Dobj);
			addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), "Module=" + module, "remove_custom_truststore", customTrustStoreRow.getLong("MODULEID"),paramMap);
		}
	}

	/**
	 * The same keystore serves as key material and as trust anchors. Any exception while loading
	 * or initialising is logged and null is returned, so callers must handle a null factory.
	 */
	public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath,char[] keyStorePassPhrase) throws Exception{
		SSLSocketFactory sdpSSLSocketFactory = null;
		FileInputStream fin=null;
		try
		{
			KeyStore keyStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			fin = new FileInputStream(keyStoreFilePath);
			keyStore.load(fin,keyStorePassPhrase);
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore,keyStorePassPhrase);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tm = tmf.getTrustManagers();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init( kmf.getKeyManagers(),tm, null );
			
			sdpSSLSocketFactory = sslContext.getSocketFactory();
		}	
		catch(Exception ex) {
			logger.log(Level.WARNING,"Exception in initating SSL socket factory");
			ex.printStackTrace();
		}
		finally
		{
			if(fin!=null)
			{
				fin.close();
			}
			
		}
		
		return sdpSSLSocketFactory;
		
	}
	
	/**
	 * The cached map of module name to row JSON is rebuilt from the database when missing or
	 * empty, and is registered with the CustomTrustStore and ModuleDefinition tables it was built
	 * from.
	 */
	private JSONObject getAllCustomTruststoreFromCache() throws Exception{
		String cacheName = "CUSTOMTRUSTSTORE";
		JSONObject customTrustStoreJson = (JSONObject) CacheUtil.getFromCache(cacheName);
		if(customTrustStoreJson == null || customTrustStoreJson.isEmpty()){
			DataObject customTrustStoreDO = getCustomTrustStoreDO(null, getHelpdeskId());
			customTrustStoreJson = convertCustomTrustStoreDOToJSON(customTrustStoreDO);
			CacheUtil.addToCache(cacheName, customTrustStoreJson, Arrays.asList("CustomTrustStore","ModuleDefinition"));
		}
		return customTrustStoreJson;
	}

	/**
	 * Joins CustomTrustStore with ModuleDefinition, optionally narrowed by fetchCriteria, through
	 * the all-portal persistence without notifications.
	 */
	private DataObject getCustomTrustStoreDO(Criteria fetchCriteria, Long helpdeskId) throws Exception {
		Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"),helpdeskId, QueryConstants.EQUAL);
		// Every lookup is limited to one helpdesk: the current one, or the one a removal names. In
		// ESM operations the HELPDESKID compared is null.
		fetchCriteria = fetchCriteria != null ? fetchCriteria.and(helpDeskCriteria) : helpDeskCriteria;
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(Arrays.asList("CustomTrustStore", "ModuleDefinition"), fetchCriteria);
	}

	/**
	 * Keys the result by module name, each value being the module's CustomTrustStore row as JSON;
	 * callers read its "filename" and "password" entries.
	 */
	private JSONObject convertCustomTrustStoreDOToJSON(DataObject customTrustoreDObj) throws Exception{
		JSONObject customTrustStoreJson = new JSONObject();
		Iterator rowIterator = customTrustoreDObj.getRows("ModuleDefinition");
		while(rowIterator.hasNext()){
			Row moduleDefRow = (Row) rowIterator.next();
			Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore","MODULEID"),moduleDefRow.get("MODULEID"),QueryConstants.EQUAL);
			Row customTrustStoreRow = customTrustoreDObj.getRow("CustomTrustStore",moduleCriteria);
			customTrustStoreJson.put(moduleDefRow.getString("MODULE"),customTrustStoreRow.getAsJSON());
		}
		return customTrustStoreJson;
	}

	/**
	 * Returns an empty JSONObject for a module without a store, which isCustomTrustStoreConfigured
	 * and the factory methods test for.
	 */
	public JSONObject fetchValuesForModuleName(String module) throws Exception{
		JSONObject allCustomTrustStoreJson = getAllCustomTruststoreFromCache();
		if(allCustomTrustStoreJson.has(module)){
			return allCustomTrustStoreJson.getJSONObject(module);
		}
		return new JSONObject();
	}

	/**
	 * Returns null for a module without a custom store; otherwise a factory over its keystore,
	 * itself null if loading failed.
	 */
	public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception{
		JSONObject moduleDetails = fetchValuesForModuleName(moduleName);
		if(!moduleDetails.isEmpty()){
			String customTrustorePath = getCustomTruststorePath(moduleDetails.getString("filename"), moduleName);
			String keystorePassword = moduleDetails.getString("password");
			return getSSLSocketFactory(customTrustorePath, keystorePassword.toCharArray());
		}
		return null;
	}

	/**
	 * Wraps the module's factory for HttpClient connection managers and passes a null through when
	 * there is none.
	 */
	public LayeredConnectionSocketFactory getLayeredSocketFactoryForModule(String moduleName) throws Exception{
		SSLSocketFactory socketFactory = getSocketFactoryForModule(moduleName);
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		if(socketFactory != null){
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(socketFactory, (HostnameVerifier)null);
		}
		return sslConnectionSocketFactory;
	}


	public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception{
		return !fetchValuesForModuleName(moduleName).isEmpty();
	}

	@Deprecated
	public String checkAndGetConvertedUrlForModule(String moduleName, String url) throws Exception{
		return checkAndGetConvertedUrlForModule(moduleName, 443, url);
	}

	@Deprecated
	public String checkAndGetConvertedUrlForModule(String moduleName,int port, String url) throws Exception{
		JSONObject moduleDetails = fetchValuesForModuleName(moduleName);
		if(!moduleDetails.isEmpty()){
			if(!isProtocolRegistered(moduleName)){
				registerAsProtocol(moduleName,port,moduleDetails.getString("filename"),moduleDetails.getString("password"));
			}
			if(!url.startsWith(moduleName)){
				url = moduleName + ":" + url.split(":",2)[1];
			}
		}
		return url;
	}

	/**
	 * Writes one history row for a truststore operation. From paramMap a non-zero "user_id"
	 * replaces the owner and a non-empty "description" is appended after a comma, e.g.
	 * "Module=mail" becomes "Module=mail,TRUSTSTORE_FILE_NOT_FOUND". An owner still null or 0
	 * falls back to the system user.
	 */
	private JSONObject addHistoryForCustomTrustStoreOperation(Long truststore_id,Long operationownerid,String description,String operation,Long moduleId,JSONObject paramMap) throws Exception{
		String ipaddress = null;
		String useragent = null;
		if(paramMap!=null){
			ipaddress = paramMap.optString("ip_address");
			useragent = paramMap.optString("user_agent");	
			Long paramOperationOwnerId = paramMap.optLong("user_id");
			operationownerid = paramOperationOwnerId != 0L ? paramOperationOwnerId : operationownerid;
			String paramDescription = paramMap.optString("description");
			description = paramDescription.isEmpty() ? description : description + "," +paramDescription;
		}
		operationownerid = operationownerid!=null && operationownerid != 0L ? operationownerid : ServiceDeskUtil.getInstance().getSystemUser();
		DataObject historyDobj = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("CustomTrustStoreHistory");
		historyRow.set("TRUSTSTOREID", truststore_id);
		historyRow.set("OPERATIONOWNERID", operationownerid);
		historyRow.set("DESCRIPTION", description);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		historyRow.set("MODULEID", moduleId);
		historyRow.set("IPADDRESS",ipaddress);
		historyRow.set("USERAGENT",useragent);
		historyRow.set("HELPDESKID",getHelpdeskId());
		historyDobj.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDobj);
		return historyDobj.getFirstRow("CustomTrustStoreHistory").getAsJSON();
	}

	public X509TrustManager getTrustStoreForModule(String moduleName) throws Exception{
		X509TrustManager defaultTrustManager = null;
		// Passing false forces the custom branch; a missing custom file still falls back to the
		// default store through the recursive call.
		KeyStore keyStore = getKeystoreForHandshake(moduleName, false);
		if(keyStore != null){
			SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		}
		return defaultTrustManager;
	}
	/**
	 * Masks the first 40 percent of the characters, rounded down, for INFO logs while FINE logs
	 * keep the full host. Example: "example.com" has 11 characters, 0.4 times 11 gives 4, so it
	 * logs "****ple.com".
	 */
	private String maskHost(String host) {
		if(host == null) return null;
		StringBuilder maskedHost = new StringBuilder(host);
		for (int i = 0; i < (int) (0.4 * host.length()); i++) {
			maskedHost.setCharAt(i, '*');
		}
		return maskedHost.toString();
	}
	/**
	 * A null or empty proxy map yields null, which the handshake code reads as a direct
	 * connection.
	 */
	private JSONObject convertToProxyJson(HashMap<String, String> proxyMap) {
		JSONObject convertedProxyJson =null;
		if(proxyMap != null && !proxyMap.isEmpty()){
			convertedProxyJson = new JSONObject(proxyMap);
		}
		return convertedProxyJson;
	}

	/**
	 * Duplicates a module's row from one helpdesk to another and copies its keystore file
	 * alongside. Every column except the primary key is copied as is, so the new row keeps the
	 * same file name and password that open the copied file; HELPDESKID is set to the target.
	 * Nothing happens when the source helpdesk has no row for the module.
	 */
	public void copyTrustStore(String module, Long fromHelpDesk, Long toHelpDesk) throws Exception
	{
		logger.log(Level.INFO, "Copying truststore of module {0} from helpdesk {1} to helpdesk {2}",new Object[]{module,fromHelpDesk,toHelpDesk});

		Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), fromHelpDesk, QueryConstants.EQUAL);
		Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), getModuleId(module), QueryConstants.EQUAL);


		DataObject customTrustStoreDO = MDHSettings.getInstance().getAllHelpdeskData("CustomTrustStore", helpDeskCriteria.and(moduleCriteria));
		DataObject newCustomTrustStoreDO = new WritableDataObject();
		if(!customTrustStoreDO.isEmpty())
		{
			Row row = customTrustStoreDO.getFirstRow("CustomTrustStore");
			Row newRow = new Row("CustomTrustStore");
			row.getAsJSON().toMap().forEach((key, value) -> {
				if("HELPDESKID".equalsIgnoreCase(key)){
					newRow.set("HELPDESKID", toHelpDesk);
				}else if("TRUSTSTOREID".equalsIgnoreCase(key)){ //primary key is skipped so that a new record is created
					
				}else{
					// The JSON keys are upper-cased back to the column names the Row expects.
					newRow.set(key.toUpperCase(), value);
				}
			});
			// The file is copied before the row is inserted, so a failed copy leaves no row
			// pointing at a missing file.
			copyTrustStoreFile(row.getString("FILENAME"), fromHelpDesk, toHelpDesk);
			newCustomTrustStoreDO.addRow(newRow);
			MDHSettings.getInstance().addAllHelpdeskData(newCustomTrustStoreDO);
			logger.log(Level.INFO, "Completed Copying the truststore of module "+module);
		}
	}

	/**
	 * Both paths go through the helpdesk-specific resolution, including its directory creation and
	 * path check. A missing source file is skipped without error, and an existing target file is
	 * overwritten.
	 */
	private void copyTrustStoreFile(String fileName, Long fromHelpDeskId, Long toHelpDesk) throws Exception
	{
		String fromPath = getInstanceSpecificDirectory(fileName, fromHelpDeskId);
		String toPath = getInstanceSpecificDirectory(fileName, toHelpDesk);

		logger.log(Level.FINE, "Copying Truststore of file from {0} to {1}",new Object[]{fromPath,toPath});

		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		if(fromFile.exists())
		{
			logger.log(Level.FINE, "Truststore file exists. Copying the file.");
			Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		logger.log(Level.FINE, "Completed copying truststore file.");

	}
	/**
	 * Returns the resolved path when the file exists. A missing file triggers removal of the
	 * module's row under the system user with a TRUSTSTORE_FILE_NOT_FOUND description, then a
	 * FileNotFoundException, which getKeystoreForHandshake turns into a fallback to the default
	 * store.
	 */
	private String getCustomTruststorePath(String fileName, String module) throws Exception
	{
		String filePath = getInstanceSpecificDirectory(fileName);
		File file = new File(filePath);
		if (!file.exists())
		{
			logger.log(Level.SEVERE, "Truststore file {0} does not exist. Removing the module entry from customtruststore table.", fileName);
			JSONObject paramMap = new JSONObject();
			paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
			paramMap.put("description", "TRUSTSTORE_FILE_NOT_FOUND");
			logger.log(Level.INFO, "Removing the module entry from customtruststore table for module {0}", module);
			removeCustomTrustStore(module, paramMap);
			throw new FileNotFoundException("Truststore file "+fileName+" does not exist");
		}
		return filePath;
	}

	protected boolean isESMOperation() {
		return MDHThreadLocal.isESMDirectory();
	}

	/**
	 * Null in ESM operation, which getCustomTrustStoreDO then compares against HELPDESKID.
	 */
	private Long getHelpdeskId() {
		return isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
	}
	/**
	 * Only the exact string "true" turns on the proxy lookup; any other value, including null or
	 * "TRUE", connects directly.
	 */
	public JSONObject getHandshakeStatus(String isProxyenabled,String host,int port){
		if(isProxyenabled!= null && isProxyenabled.equals("true")){
			return getHandshakeStatus(host,port);
		}
		return getHandshakeStatus(host, port, null);
	}

	/**
	 * Same string rule as above: "true" resolves the configured proxy, anything else passes an
	 * explicit null proxyJson.
	 */
	public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled,String module,String host,int port,boolean isAddNewCST,JSONObject paramMap) throws Exception{
		if(isProxyEnabled != null && isProxyEnabled.equals("true")){
			addorUpdateCustomTrustStoreForModule(module,host,port,isAddNewCST,paramMap);
			return;
		}
		addorUpdateCustomTrustStoreForModule(module,host,port,isAddNewCST,null,paramMap);
	}
}
