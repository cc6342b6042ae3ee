/*
 * Builds, caches and hands out per-portal Microsoft Graph SDK clients for the incoming and
 * outgoing mail configurations, converts Graph messages into JSON, and limits concurrent Graph
 * work with per-portal semaphores. A settings map is read from the database and cached. That map
 * drives OkHttp client construction (authentication, retry, redirect, optional custom trust store
 * and proxy, logging). The resulting HTTP client and service client are stored in static maps
 * keyed by helpdesk id, or by ESM_PORTAL_ID for outgoing ESM operations. Getters build a client
 * lazily when the map has no entry, and reinitialize or clear calls drop entries so the next get
 * rebuilds them. Callers wrap Graph work in acquireLock and releaseLock, which choose the job or
 * the user semaphore depending on whether the request comes from the web.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.httpcore.AuthenticationHandler;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.httpcore.RedirectHandler;
import com.microsoft.graph.httpcore.RetryHandler;
import com.microsoft.graph.httpcore.middlewareoption.RetryOptions;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphUtil {

    /**
     * Shared instance returned by getInstance; the constructor is private, so the instance methods
     * are reached only through it.
     */
    private static GraphUtil graphUtil = new GraphUtil();

    private static Logger logger = Logger.getLogger(GraphUtil.class.getName()); //NO I18N

    private static final GraphAPILogger GRAPH_API_LOGGER = new GraphAPILogger();

    /**
     * Service clients for the incoming configuration, keyed only by helpdesk id, unlike the
     * outgoing maps.
     */
    private static HashMap<Long, GraphServiceClient<Request>> incomingGraphServiceClientMap = new HashMap<>();

    /**
     * Outgoing service clients, keyed by helpdesk id or by ESM_PORTAL_ID when
     * MailUtilities.isESMOperation() is true.
     */
    private static HashMap<Long, GraphServiceClient<Request>> outgoingGraphServiceClientMap = new HashMap<>();

    /**
     * HTTP clients paired with the entries in incomingGraphServiceClientMap; both maps are written
     * together in assignGraphServiceClient.
     */
    private static HashMap<Long, OkHttpClient> incomingOkHttpClientMap = new HashMap<>();

    private static HashMap<Long, OkHttpClient> outgoingOkHttpClientMap = new HashMap<>();

    /**
     * Shared key used instead of the helpdesk id for outgoing clients and semaphores during ESM
     * operations, so all ESM work uses one client and one semaphore pair.
     */
    public static final long ESM_PORTAL_ID = -1L;

    /**
     * One job semaphore per portal key, created once in createSemaphore and never removed, so its
     * permit count is fixed at creation.
     */
    private static HashMap<Long, Semaphore> portalJobSemaphores = new HashMap<>();

    private static HashMap<Long, Semaphore> portalUserSemaphores = new HashMap<>();

    private GraphUtil() {

    }

    public static GraphUtil getInstance() {
        return graphUtil;
    }

    /**
     * Returns a fixed-size list of Graph v1.0 service roots for the different national clouds;
     * Arrays.asList allows set but not add or remove.
     */
    public static List<String> getValidHostNames() {
        return Arrays.asList(
                "https://graph.microsoft.com/v1.0", 
                "https://graph.microsoft.us/v1.0",
                "https://dod-graph.microsoft.us/v1.0",
                "https://graph.microsoft.de/v1.0", 
                "https://microsoftgraph.chinacloudapi.cn/v1.0",
                "https://canary.graph.microsoft.com/v1.0"
        );
    }

    /**
     * Loads the settings map, builds an HTTP client and a service client from it, points the
     * service root at GRAPHENDPOINT and stores both in the maps for the current portal key,
     * replacing any existing entry.
     */
    public static GraphServiceClient<Request> initializeGraphServiceClient(boolean isIncoming) throws Exception {
        long startTime = System.currentTimeMillis();
        HashMap<String, Object> graphMap = getGraphMap(isIncoming);
        // The map is cloned so the email id can be removed for the INFO log only; the original map
        // keeps GRAPHEMAILID for the auth provider and the HTTP client.
        HashMap<String, Object> cloneMap = (HashMap<String, Object>) graphMap.clone();
        String emailId = (String) cloneMap.remove("GRAPHEMAILID"); //No I18N
        logger.log(Level.INFO, "initializeGraphClient with params {0} for isIncoming {1}", new Object[] { cloneMap, isIncoming }); //No I18N
        logger.log(Level.FINE, "email id :: {0}", emailId); //No I18N
        OkHttpClient graphHttpClient = initializeGraphHttpClient(graphMap);
        GraphServiceClient<Request> graphServiceClient = GraphServiceClient.builder().httpClient(graphHttpClient)
                .logger(GRAPH_API_LOGGER)
                .buildClient();
        graphServiceClient.setServiceRoot(graphMap.get("GRAPHENDPOINT").toString()); //No I18N
        logger.log(Level.INFO, "Client initialized in {0} ms", (System.currentTimeMillis() - startTime));
        assignGraphServiceClient(graphHttpClient, graphServiceClient, isIncoming);
        return graphServiceClient;
    }

    /**
     * Builds the OkHttp client with the SDK middleware plus optional trust store, proxy and
     * logging; the ISINCOMING flag in the map selects which mail configuration's trust store
     * module is used.
     */
    private static OkHttpClient initializeGraphHttpClient(HashMap<String, Object> graphMap) {
        GraphAuthProvider authProvider = new GraphAuthProvider(graphMap);
        Boolean isIncoming = Boolean.parseBoolean(graphMap.get("ISINCOMING").toString());
        String mailConfig = isIncoming ? "INCOMING" : "OUTGOING";
        final OkHttpClient.Builder clientBuilder = HttpClients.custom();
        try {
            // If the custom trust store lookup fails, the error is only logged and the builder
            // keeps its default SSL settings, so client creation still continues.
            String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(mailConfig, "graph", MailAuthType.OAUTH);
            if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)) {
                clientBuilder.sslSocketFactory(MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule), MailPKIXPathUtil.getInstance().getTrustStoreForModule(customTrustStoreModule));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in MailPKIXPathUtil > "+e.getMessage()); //No I18N
        }
        // addInterceptor mutates clientBuilder itself, registering in order the authentication
        // handler, the retry handler (up to 5 retries, delay value 3) and the redirect handler.
        clientBuilder.addInterceptor(new AuthenticationHandler(authProvider))
                .addInterceptor(new RetryHandler(new RetryOptions(RetryOptions.DEFAULT_SHOULD_RETRY, 5, 3L)))
                .addInterceptor(new RedirectHandler())
                .build()
                .newBuilder();
        // Proxy Configuration
        if (graphMap.get("GRAPHPROXYID") != null) {
            // Needs proxyHost and a numeric proxyPort in the fetched map; a non-numeric port makes
            // parseInt throw out of this method.
            HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
            String username = proxyMap.get("proxyUsername");
            String password = proxyMap.get("proxyPassword");
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
            clientBuilder.setProxy$okhttp(proxy);
            // Adding Authenticator for Proxy Server
            if (!username.isEmpty() && !password.isEmpty()) {
                // Called by OkHttp when the proxy answers with an authentication challenge; it
                // retries the same request with a Basic Proxy-Authorization header built from the
                // captured credentials.
                Authenticator proxyAuthenticator = (route, response) -> {
                    String credential = Credentials.basic(username, password);
                    return response.request().newBuilder().header("Proxy-Authorization", credential).build(); //No I18N
                };
                clientBuilder.setProxyAuthenticator$okhttp(proxyAuthenticator);
            }
        }
        // Setup logging interceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(GRAPH_API_LOGGER);
        // ISDEBUGENABLED must hold a Boolean, because the cast unboxes it. When true, full request
        // and response bodies are logged; otherwise only request lines are logged.
        loggingInterceptor.setLevel((boolean) graphMap.get("ISDEBUGENABLED") ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC); //No I18N
        // The bearer token added by the authentication handler is masked in the HTTP log.
        loggingInterceptor.redactHeader("Authorization"); //No I18N
        // The logging and GraphInterceptor interceptors are added after the SDK handlers, so they
        // run after authentication, retry and redirect in the chain.
        return clientBuilder.addInterceptor(loggingInterceptor).addInterceptor(new GraphInterceptor()).build();
    }

    /**
     * Synchronized so that the HTTP client and service client for one key are written as a pair.
     * Passing nulls is how reinitializeGraphClient drops entries so later getters rebuild them.
     */
    private static synchronized GraphServiceClient<Request> assignGraphServiceClient(OkHttpClient httpClient, GraphServiceClient<Request> client, boolean isIncoming) {
        if (isIncoming) {
            incomingOkHttpClientMap.put(MDHThreadLocal.getHelpdesk(), httpClient);
            incomingGraphServiceClientMap.put(MDHThreadLocal.getHelpdesk(), client);
        } else {
            // Computes the same key as getOutgoingServiceClient, so a stored client is found again
            // under the same ESM or helpdesk context.
            long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
            outgoingOkHttpClientMap.put(portalId, httpClient);
            outgoingGraphServiceClientMap.put(portalId, client);
        }
        return client;
    }

    /**
     * For incoming, the outgoing entry is also nulled, so the outgoing client is rebuilt lazily on
     * its next get; only the requested side is rebuilt immediately.
     */
    public void reinitializeGraphClient(boolean isIncoming) throws Exception {
        if (isIncoming) {
            assignGraphServiceClient(null, null, false);
        }
        assignGraphServiceClient(null, null, isIncoming);
        initializeGraphServiceClient(isIncoming);
    }

    public GraphServiceClient<Request> getGraphServiceClient(boolean isIncoming) throws Exception {
        if (isIncoming) {
            return getIncomingServiceClient();
        }
        return getOutgoingServiceClient();
    }

    public OkHttpClient getOkHttpClient(boolean isIncoming) throws Exception {
        if (isIncoming) {
            return getIncomingOkHttpClient();
        }
        return getOutgoingOkHttpClient();
    }

    private GraphServiceClient<Request> getIncomingServiceClient() throws Exception {
        // The lookup is not synchronized; on a miss initializeGraphServiceClient builds a new
        // client and stores it for this helpdesk.
        GraphServiceClient<Request> incGraphServiceClient = incomingGraphServiceClientMap.get(MDHThreadLocal.getHelpdesk());
        if (incGraphServiceClient == null) {
            return initializeGraphServiceClient(true);
        }
        return incGraphServiceClient;
    }

    private OkHttpClient getIncomingOkHttpClient() throws Exception {
        OkHttpClient okHttpClient = incomingOkHttpClientMap.get(MDHThreadLocal.getHelpdesk());
        if (okHttpClient == null) {
            // initializeGraphServiceClient returns the service client, so the HTTP client is read
            // back from the map it just populated.
            initializeGraphServiceClient(true);
            okHttpClient = incomingOkHttpClientMap.get(MDHThreadLocal.getHelpdesk());
        }
        return okHttpClient;
    }

    private GraphServiceClient<Request> getOutgoingServiceClient() throws Exception {
        long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
        GraphServiceClient<Request> outGraphServiceClient = outgoingGraphServiceClientMap.get(portalId);
        if (outGraphServiceClient == null) {
            return initializeGraphServiceClient(false);
        }
        return outGraphServiceClient;
    }

    private OkHttpClient getOutgoingOkHttpClient() throws Exception {
        long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
        OkHttpClient okHttpClient = outgoingOkHttpClientMap.get(portalId);
        if (okHttpClient == null) {
            initializeGraphServiceClient(false);
            okHttpClient = outgoingOkHttpClientMap.get(portalId);
        }
        return okHttpClient;
    }

    public static HashMap<String, Object> getGraphMap(boolean isIncoming) throws Exception {
        if (isIncoming) {
            return getIncomingGraphMap();
        }
        return getOutgoingGraphMap();
    }

    /**
     * Uses CacheUtil with the key INCOMING_GRAPH_MAP, tied to the three tables listed below; on a
     * miss, the incoming server row is loaded, converted and cached.
     */
    private static HashMap<String, Object> getIncomingGraphMap() throws Exception {
        // getting reference from internal cache
        HashMap<String, Object> incomingGraphMap = (HashMap<String, Object>) CacheUtil.getFromCache("INCOMING_GRAPH_MAP"); //No I18N
        if (incomingGraphMap == null) { // checking internal cache
            logger.log(Level.INFO, "Going to create incoming graph map cache"); //No I18N
            DataObject incomingGraphDO = MailUtilities.getIncomingGraphMailServer(false);
            incomingGraphMap = getGraphMap(incomingGraphDO);
            CacheUtil.addToCache("INCOMING_GRAPH_MAP", incomingGraphMap, Arrays.asList("GraphMailServer", "CommonMailProperties", "NetworkProxyDetails")); //No I18N
            return incomingGraphMap;
        }
        return incomingGraphMap;
    }

    /**
     * Same pattern as the incoming map, but uses the cache held by MailUtilities under
     * OUTGOING_GRAPH_MAP.
     */
    private static HashMap<String, Object> getOutgoingGraphMap() throws Exception {
        List<String> tableNames = Arrays.asList("GraphMailServer", "CommonMailProperties", "NetworkProxyDetails"); //No I18N
        // getting reference from external cache
        HashMap<String, Object> outgoingGraphMap = (HashMap<String, Object>) MailUtilities.getInstance().getFromCache("OUTGOING_GRAPH_MAP", tableNames);
        if (outgoingGraphMap == null) {
            logger.log(Level.INFO, "Going to create outgoing graph map cache"); //No I18N
            DataObject outgoingGraphDO = MailUtilities.getOutgoingGraphMailServer();
            outgoingGraphMap = getGraphMap(outgoingGraphDO);
            MailUtilities.getInstance().addToCache("OUTGOING_GRAPH_MAP", outgoingGraphMap, tableNames); //No I18N
        }
        return outgoingGraphMap;
    }

    /**
     * Flattens the GraphMailServer row into the keys read by the client builders. An absent or
     * empty DataObject throws instead of returning a partial map.
     */
    private static HashMap<String, Object> getGraphMap(DataObject dataObject) throws Exception {
        if (dataObject == null || dataObject.isEmpty()) {
            throw new Exception("No graph server details found");
        }
        Row graphRow = dataObject.getRow("GraphMailServer"); //No I18N
        boolean isIncoming = graphRow.getBoolean("ISINCOMING"); //No I18N
        HashMap<String, Object> graphMap = new HashMap<>();
        graphMap.put("GRAPHENDPOINT", graphRow.getString("GRAPHENDPOINT")); //No I18N
        // PROXYID may be null, and initializeGraphHttpClient configures a proxy only when this
        // entry is non-null.
        graphMap.put("GRAPHPROXYID", graphRow.getLong("PROXYID")); //No I18N
        graphMap.put("GRAPHOAUTHCREDID", graphRow.getLong("OAUTHCREDENTIALID")); //No I18N
        graphMap.put("ISINCOMING", isIncoming); //No I18N
        graphMap.put("GRAPHEMAILID", graphRow.getString("EMAILID")); //No I18N
        graphMap.put("ISDEBUGENABLED", MailUtilities.getInstance().getCommonMailProperty("maildebug")); //No I18N
        if (graphRow.getLong("PROXYID") != null) {
            Long accId = null;
            if (ServiceDeskUtil.isMSPLicense() && dataObject.containsTable("GraphMailServerAccountMapping")) {
                accId = (Long) dataObject.getFirstValue("GraphMailServerAccountMapping", "ACCOUNTID");
            }
            // GRAPHPROXY is added only when a proxy id is set, so readers must handle its absence.
            graphMap.put("GRAPHPROXY", MailUtilities.getProxy(isIncoming, "graph", MailAuthType.OAUTH)); //No I18N
        }
        return graphMap;
    }

    // Query filters
    /**
     * This method is used to fetch only the id of message
     * @return selected field in string format
     */
    public static String getBasicSelect() {
        return "id"; //No I18N
    }
    /**
     * Comma-separated field list for a Graph select query; it includes the fields read by getJson,
     * such as internetMessageHeaders and replyTo.
     */
    public static String getAllSelect(){
        return "id, bccRecipients, ccRecipients, toRecipients, " //No I18N
                + "body, bodyPreview, createdDateTime, from, " //No I18N
                + "hasAttachments, internetMessageId, internetMessageHeaders, " //No I18N
                + "isReadReceiptRequested, isRead, " //No I18N
                + "receivedDateTime, replyTo, sender, sentDateTime, subject, webLink"; //No I18N
    }

    /**
     * Minimal field set of id, subject, sender and sent time.
     */
    public static String getSampleMailSelect(){
        return "id, subject, from, sentDateTime"; //No I18N
    }

    public static List<Recipient> getRecipientList(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        List<Recipient> toList = new LinkedList<>();
        StringTokenizer tokens = new StringTokenizer(address, ","); //No I18N
        while (tokens.hasMoreTokens()) {
            Recipient recipient = new Recipient();
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.address = tokens.nextToken();
            recipient.emailAddress = emailAddress;
            toList.add(recipient);
        }
        return toList.size() > 0 ? toList : null;
    }

    /**
     * Always returns an object with a single "message" key, which holds either the converted
     * fields or JSONObject.NULL when the message is null or any step throws.
     */
    public static JSONObject getJson(Message message) {
        JSONObject messageJson = new JSONObject();
        try {
            if (message == null) {
                messageJson.put("message", JSONObject.NULL); //No I18N
                return messageJson;
            }
            JSONObject json = new JSONObject();
            json.put("id", message.id); //No I18N
            json.put("message_id", message.internetMessageId); //No I18N
            json.put("subject", message.subject); //No I18N
            // from and sender are wrapped in singleton lists; if either is null, getRecipientJSON
            // fails on the null element, catches the error and returns an empty array.
            json.put("from", getRecipientJSON(Collections.singletonList(message.from))); //No I18N
            // getRecipientJSON returns null for absent lists, and org.json put with a null value
            // removes the key, so "to", "cc", "bcc" and "replyTo" are omitted rather than empty.
            json.put("to", getRecipientJSON(message.toRecipients)); //No I18N
            json.put("cc", getRecipientJSON(message.ccRecipients)); //No I18N
            json.put("bcc", getRecipientJSON(message.bccRecipients)); //No I18N
            if (message.body != null) {
                json.put("body", message.body.content); //No I18N
            }
            json.put("bodyPreview", message.bodyPreview); //No I18N
            json.put("hasAttachments", message.hasAttachments); //No I18N
            json.put("internetMessageHeaders", getInternetHeadersJSON(message.internetMessageHeaders)); //No I18N
            json.put("isReadReceiptRequested", message.isReadReceiptRequested); //No I18N
            json.put("isRead", message.isRead); //No I18N
            json.put("receivedDateTime", message.receivedDateTime); //No I18N
            json.put("replyTo", getRecipientJSON(message.replyTo)); //No I18N
            json.put("sender", getRecipientJSON(Collections.singletonList(message.sender))); //No I18N
            // sentDateTime must be set; a null value throws here, and the catch below replaces the
            // whole message with null.
            json.put("sentDateTime", message.sentDateTime.toString()); //No I18N
            json.put("webLink", message.webLink); //No I18N
            // attachment
            json.put("attachments", getAttachmentJSON(message.attachments)); //No I18N
            if (message.singleValueExtendedProperties != null) {
                // Additional info
                json.put("mail_size", message.singleValueExtendedProperties.getCurrentPage().get(0).value); //No I18N
            }
            messageJson.put("message", json); //No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
            messageJson.put("message", JSONObject.NULL); //No I18N
        }
        return messageJson;
    }

    /**
     * Converts only the current page of attachments; later pages are not fetched. A
     * ClientException while reading yields an array ending in a placeholder object with a failure
     * text.
     */
    private static JSONArray getAttachmentJSON(AttachmentCollectionPage attachmentCollectionPage) {
        JSONArray attachments = new JSONArray();
        try {
            if (attachmentCollectionPage != null) {
                for (Attachment attachment : attachmentCollectionPage.getCurrentPage()) {
                    JSONObject attachmentJson = new JSONObject();
                    attachmentJson.put("id", attachment.id); //No I18N
                    attachmentJson.put("name", attachment.name); //No I18N
                    attachmentJson.put("content-type", attachment.contentType); //No I18N
                    if (attachment instanceof FileAttachment) {
                        // attachment file specific content
                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        attachmentJson.put("content-id", fileAttachment.contentId); //No I18N
                        //load content
                        if (fileAttachment.contentBytes != null) {
                            try {
                                // contentBytes are Base64-encoded into a string; if encoding
                                // throws, the attachment is still added without "content".
                                attachmentJson.put("content", new String(Base64.getEncoder().encode(fileAttachment.contentBytes))); //No I18N
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        attachmentJson.put("is_inline", fileAttachment.isInline); //No I18N
                        attachmentJson.put("size", fileAttachment.size); //No I18N
                    } else if (attachment instanceof ItemAttachment) {
                        // Item attachment specific content
                        ItemAttachment itemAttachment = (ItemAttachment) attachment;
                        // Item attachments carry no bytes here; only the name and size are copied.
                        attachmentJson.put("item_attachment_name", itemAttachment.name); //No I18N
                        attachmentJson.put("size", itemAttachment.size); //No I18N
                    }
                    attachments.put(attachmentJson);
                }
            }
        } catch (ClientException ce) {
            ce.printStackTrace();
            attachments.put(new JSONObject().put("attachments", "Failed to load attachments from Message")); //No I18N
        }
        return attachments;
    }

    /**
     * Returns null, not an empty array, for a null or empty list; recipients without an email
     * address are skipped.
     */
    private static JSONArray getRecipientJSON(List<Recipient> recipients) {
        JSONArray recipientArray = new JSONArray();
        if (recipients == null || recipients.size() == 0) {
            return null;
        }
        try {
            for (Recipient recipient : recipients) {
                if (recipient.emailAddress == null) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email_address", recipient.emailAddress.address); //No I18N
                jsonObject.put("name", recipient.emailAddress.name); //No I18N
                recipientArray.put(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return recipientArray;
    }

    /**
     * Same contract as getRecipientJSON: null for a missing or empty header list, otherwise one
     * name and value object per header.
     */
    private static JSONArray getInternetHeadersJSON(List<InternetMessageHeader> headers) {
        JSONArray headerArray = new JSONArray();
        if (headers == null || headers.size() == 0) {
            return null;
        }
        try {
            for (InternetMessageHeader header : headers) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", header.name); //No I18N
                jsonObject.put("value", header.value); //No I18N
                headerArray.put(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return headerArray;
    }

    /**
     * Replaces all four client maps with empty ones instead of clearing them, so every portal's
     * clients are rebuilt lazily on their next get; the semaphore maps are left untouched.
     */
    public void clearGraphObjects(String cause) {
        logger.log(Level.INFO, "Going to clear graph objects map. Reason : {0}", cause); //No I18N
        incomingOkHttpClientMap = new HashMap<>();
        incomingGraphServiceClientMap = new HashMap<>();
        outgoingOkHttpClientMap = new HashMap<>();
        outgoingGraphServiceClientMap = new HashMap<>();
    }

    // Semaphore Util :: for job
    public static Semaphore getJobSemaphore() {
        long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
        Semaphore sp = portalJobSemaphores.get(portalId);
        if(sp == null) {
            // The permit count is queried before entering the lock, but it is used only if no
            // semaphore exists for the key by then.
            sp = createSemaphore(true, getSemaphorePermitCount(true));
        }
        logger.log(Level.FINE, "__DEBUG__: jobsemaphore::{0}", sp);
        return sp;
    }
    // Semaphore Util :: for user
    public static Semaphore getUserSemaphore() {
        long portalId = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
        Semaphore sp = portalUserSemaphores.get(portalId);
        if(sp == null){
            sp = createSemaphore(false, getSemaphorePermitCount(false));
        }
        logger.log(Level.FINE, "__DEBUG__: usersemaphore::{0}", sp);
        return sp;
    }

    // Internal API to avoid duplicate semaphore creation
    private static synchronized Semaphore createSemaphore(boolean forJob, int numberOfPermits) {
        long helpdeskid = MailUtilities.isESMOperation() ? ESM_PORTAL_ID : MDHThreadLocal.getHelpdesk();
        Semaphore sp;
        if(forJob) {
            sp = portalJobSemaphores.get(helpdeskid);
            if(sp == null){
                logger.log(Level.INFO, "Going to create job semaphore for {0}", helpdeskid);
                sp = new GraphSemaphore(numberOfPermits, true);
                portalJobSemaphores.put(helpdeskid, sp);
            }
        } else {
            sp = portalUserSemaphores.get(helpdeskid);
            if(sp == null){
                logger.log(Level.INFO, "Going to create user semaphore for {0}", helpdeskid);
                sp = new GraphSemaphore(numberOfPermits, true);
                portalUserSemaphores.put(helpdeskid, sp);
            }
        }
        return sp;
    }

    /**
     * Non-web callers, such as jobs, and web users draw from separate permit pools for the same
     * portal. Each call waits at most 20 seconds and returns false on timeout, leaving the permit
     * count unchanged.
     */
    public static boolean acquireLock() throws InterruptedException {
        logger.log(Level.INFO, "Going to acquire lock");
        boolean lock;
        if(!MDHThreadLocal.isRequestFromWeb()) { // for job
            lock = getJobSemaphore().tryAcquire(20, TimeUnit.SECONDS);
        } else {
            lock = getUserSemaphore().tryAcquire(20, TimeUnit.SECONDS);
        }
        logger.log(Level.INFO, "lock acquired ? {0}", lock);
        return lock;
    }

    /**
     * Must run in the same web or job context as the matching acquireLock so the same semaphore is
     * chosen. Semaphore.release adds a permit even if none was taken, so call it only after
     * acquireLock returned true.
     */
    public static void releaseLock() {
        logger.log(Level.INFO, "Going to release lock");
        boolean forJob = !MDHThreadLocal.isRequestFromWeb();
        Semaphore sp;
        if (forJob) {
            sp = getJobSemaphore();
        } else {
            sp = getUserSemaphore();
        }
        sp.release();
        logger.log(Level.INFO, "lock released");
        logger.log(Level.FINE, "semaphore after release::{0}", sp);
    }

    /**
     * Reads the permit count from the MAILCONFIG row with category GRAPHSEMAPHORE and parameter
     * JOBPERMIT or USERPERMIT. No row, or any lookup or parse error, falls back to 2; for example,
     * PARAMVALUE "5" gives 5 permits.
     */
    private static int getSemaphorePermitCount(boolean forJob) {
        final int semaphoreCount = 2;
        try {
            Criteria semaphorePermitCriteria = new Criteria(Column.getColumn("MAILCONFIG", "CATEGORY"),"GRAPHSEMAPHORE", QueryConstants.EQUAL); //No I18N
            semaphorePermitCriteria = semaphorePermitCriteria.and(new Criteria(Column.getColumn("MAILCONFIG", "PARAMETER"), forJob ? "JOBPERMIT" : "USERPERMIT", QueryConstants.EQUAL));
            DataObject dataObject = MailUtilities.getInstance().getMailConfigCache().getDataObject("MAILCONFIG", semaphorePermitCriteria); // No I18N
            if (dataObject.isEmpty()) {
                return semaphoreCount;
            }
            int permitCount = Integer.parseInt(dataObject.getFirstRow("MAILCONFIG").getString("PARAMVALUE"));
            logger.log(Level.INFO, "PermitCount::{0}", permitCount);
            return permitCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return semaphoreCount;
    }

}
