/*
 * Keeps the shared, in-memory state behind real-time notifications and chat. One lazily created
 * instance holds logged-in users keyed by user id, page channels keyed by module plus "##" plus
 * record id, pending chat messages, subscribed module names and each user's opened tech chats.
 * Page operations do nothing, or return null or -1, unless the module was first registered through
 * subscribePageModule. When a page's last listener leaves, its channel is dropped and a bridge
 * class loaded by name may end that record's collaborators chat. Chat messages are filtered for
 * each recipient and pushed onward through NotificationActionInvoker.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton: all state lives in instance fields, so every caller that goes through getInstance
 * shares the same users, channels and messages.
 */
public class NotificationUtil {

    private static NotificationUtil instance = null;
    /**
     * Keyed by user id as a string; the getLoggedIn* methods iterate an array copy of the keys
     * taken by getUsers, not the live key set.
     */
    private Map<String, User> activeUsers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Copy-on-write, so the for-each loops below iterate a snapshot and may call remove inside the
     * loop without a ConcurrentModificationException.
     */
    private List<Message> chatMemoryMessages;
    /**
     * Keys have the form module + "##" + id; removeUserChannelInfo splits a key on "##" and reads
     * the module from part 0 and the id from part 1.
     */
    private Map<String, Channel> activeChannels = Collections.synchronizedMap(new HashMap<>());
    private List<String> activeModules;
    private List<String> activePageModules;
    /**
     * Maps a user id to an ArrayList of chat ids; the value type is a raw List, so the readers
     * below cast it back to ArrayList.
     */
    private Map<String, List> userOpendTechChats;
    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    private NotificationUtil() {
        super();
        this.chatMemoryMessages = new CopyOnWriteArrayList<>();
        this.activeModules = new CopyOnWriteArrayList<>();
        this.activePageModules = new CopyOnWriteArrayList<>();
        this.userOpendTechChats = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Synchronized so that concurrent first calls still construct only one instance.
     */
    public static synchronized NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /**
     * A name is added only when it is not already present, so repeated subscriptions leave one
     * entry.
     */
    public void subscribeModule(String moduleName) {
        if (!activeModules.contains(moduleName)) {
            activeModules.add(moduleName);
            logger.log(Level.INFO, "Subscription successful. Module : {0}", moduleName);
        }
    }

    /**
     * Refuses "request" when ServiceDeskUtil reports an SCP license and the RequestCollaboration
     * module is disabled. If that check throws, the exception is logged and the module is still
     * added.
     */
    public void subscribePageModule(String moduleName) {
        if (!activePageModules.contains(moduleName)) {
            try {
                if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration") && "request".equals(moduleName)) {
                    return;
                }
            }catch (Exception e){
                logger.log(Level.SEVERE,"Exception while trying to check license for Request Collaboration",e);
            }
            activePageModules.add(moduleName);
            logger.log(Level.INFO, "Subscription successful. Page module : {0}", moduleName);
        }
    }

    public boolean isModuleEnabled(String moduleName) {
        return activeModules.contains(moduleName);
    }

    public boolean isPageModuleEnabled(String moduleName) {
        return activePageModules.contains(moduleName);
    }

    /**
     * Returns the stored user, creating it with this session when absent. For a known user with a
     * new session, the session is added and the id and current session id are reset; a known
     * session leaves the user unchanged and the mobile device id is ignored.
     */
    public User getCurrentUser(String userId, String sessionId, String mobile_deviceId) {
        User u = activeUsers.get(userId);

        if (u == null) {
            u = new User(userId, sessionId);
            u.addUserSession(sessionId, mobile_deviceId);
            activeUsers.put(userId, u);
        } else {
            boolean isSessionExists = u.isUserSessionExists(sessionId);
            if (!isSessionExists) {
                u.addUserSession(sessionId, mobile_deviceId);
                u.setId(userId);
                u.setSessionId(sessionId);
            }
        }
        return u;
    }

    public User getUser(String userId) {
        return activeUsers.get(userId);
    }

    public Object[] getUsers() {
        return activeUsers.keySet().toArray();
    }

    public void removeUserFromMemory(String userId){
        if(activeUsers.containsKey(userId)){
            this.activeUsers.remove(userId);
        }
    }

    /**
     * Only the session is removed; the User stays in activeUsers even with no sessions left, so
     * isUserLoggedIn keeps returning true until removeUserFromMemory is called.
     */
    public void removeUserSessionId(String userId, String sessionId) {
        if (activeUsers.containsKey(userId)) {
            User u = activeUsers.get(userId);
            if (u != null) {
                u.removeSessionId(sessionId);

            }
        }
    }

    /**
     * Each key is parsed as a Long, so a non-numeric user id throws out of the method. Result
     * holds the id strings whose user type is exactly "Technician".
     */
    public ArrayList getLoggedInTechinicans() throws Exception {
        ArrayList techList = new ArrayList();
        Object[] users = getUsers();

        for (Object u : users) {
            String userId = (String) u;

            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
                techList.add(userId);
            }
        }
        return techList;
    }

    public ArrayList getLoggedInUsers() throws Exception {
        ArrayList userList = new ArrayList();
        Object[] users = getUsers();

        for (Object u : users) {
            String userId = (String) u;
            userList.add(userId);

        }
        return userList;
    }

    /**
     * Keeps the ids that MDHUsers reports as portal requesters; like the technician list, ids must
     * parse as Long.
     */
    public ArrayList getLoggedInRequesters() throws Exception {
        ArrayList requesterList = new ArrayList();
        Object[] users = getUsers();

        for (Object u : users) {

            String userId = (String) u;
            if (MDHUsers.getInstance().isPortalRequester(new Long(userId))) {
                requesterList.add(userId);
            }
        }
        return requesterList;
    }

    /**
     * True whenever a User object is stored for the id, whatever its session count.
     */
    public boolean isUserLoggedIn(String userId) throws Exception {
        User user = activeUsers.get(userId);
        if (user == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads Queue_Technician rows with QUEUEID equal to groupId from the cached DataObject and
     * keeps TECHNICIANID values that are logged-in technicians. A technician listed twice for the
     * queue is added twice.
     */
    public ArrayList getLogginedInGroupTechs(Long groupId) throws Exception {
        ArrayList groupTechList = new ArrayList();

        DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();

        Criteria crit = new Criteria(new Column("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL);

        ArrayList techList = getLoggedInTechinicans();

        Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);

        while (grpIter.hasNext()) {

            Row groupRow = (Row) grpIter.next();
            Long techId = (Long) groupRow.get("TECHNICIANID");

            // techList holds id strings, so the Long id is compared through toString.
            if (techList.contains(techId.toString())) {
                groupTechList.add(techId.toString());
            }
        }

        return groupTechList;
    }

    /**
     * Intersects the keys of the site's technician table with the logged-in technicians; keys are
     * cast to Long and compared as strings, as in the group version.
     */
    public ArrayList getLogginedInSiteTechs(Long siteId) throws Exception {
        ArrayList siteTechList = new ArrayList();

        ArrayList techList = getLoggedInTechinicans();

        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);

        Set<Long> keys = techTable.keySet();

        for (Iterator<Long> itr = keys.iterator(); itr.hasNext();) {

            Long techId = itr.next();

            if (techList.contains(techId.toString())) {
                siteTechList.add(techId.toString());
            }
        }

        return siteTechList;
    }

    public void addChatMemoryMessage(Message message) {
        chatMemoryMessages.add(message);
    }

    /**
     * Removes only the first message matching both id and type: the break right after remove stops
     * the for-each, which goes over a snapshot of the list.
     */
    public void removeChatMemoryMessage(String chat_id, String type) {

        for (Message m : chatMemoryMessages) {

            String memory_chat_id = m.getId();
            String chat_type = m.getType();
            if (chat_id.equals(memory_chat_id) && (type.equals(chat_type))) {
                chatMemoryMessages.remove(m);
                break;
            }
        }
    }

    /**
     * Removes every stored message equal to any element of the given list, according to
     * Message.equals.
     */
    public void removeChatMemoryMessages(List removed) {
        chatMemoryMessages.removeAll(removed);
    }

    /**
     * Returns "new_chat_request" messages sent by userId. Unlike getUserChatMemoryMessages, expiry
     * is not checked. Any exception, such as a message with a null sender, ends the scan silently
     * and returns the matches found so far.
     */
    public List getRequesterChatMemoryMessages(String userId) {

        List<Message> user_chat_list = new ArrayList<>();
        try {
            long currentTime = new Long(System.currentTimeMillis());
            for (Message m : chatMemoryMessages) {
                String type = m.getType();
                if ("new_chat_request".equals(type)) {
                    String from = m.getFrom();
                    if (from.equals(userId)) {
                        user_chat_list.add(m);
                    }
                }
            }
        } catch (Exception e) {
        }
        return user_chat_list;
    }

    /**
     * Collects messages meant for userId: a "new_chat_request" whose tech list contains the id, or
     * a "new_transfer_chat" addressed to it. An exception stops the scan and returns what was
     * found up to that point.
     */
    public List getUserChatMemoryMessages(String userId) {

        List<Message> user_chat_list = new ArrayList<>();
        try {
            long currentTime = new Long(System.currentTimeMillis());
            for (Message m : chatMemoryMessages) {

                // Expiry 0 means the message never expires; otherwise it is skipped once expiry <=
                // now, e.g. expiry 1000 with now 1500 is skipped.
                if (m.getExpiry() != 0L) {
                    if (m.getExpiry() <= currentTime) {
                        continue;
                    }
                }

                String type = m.getType();
                if ("new_chat_request".equals(type)) {
                    ArrayList techList = m.getTechList();

                    if (techList.contains(userId)) {
                        user_chat_list.add(m);
                    }
                } else if ("new_transfer_chat".equals(type)) {
                    String toUserId = m.getToUserId();
                    if (toUserId != null && userId.equals(toUserId)) {
                        user_chat_list.add(m);
                    }
                }
            }
        } catch (Exception e) {
        }
        return user_chat_list;
    }

    /**
     * Copies the references into a new ArrayList, so changes the caller makes to the returned list
     * do not touch the stored list.
     */
    public ArrayList getChatMemoryMessages() {

        ArrayList mesgList = new ArrayList();

        for (Message m : chatMemoryMessages) {
            mesgList.add(m);
        }

        return mesgList;
    }

    /**
     * Returns the first message matching both id and type, or null; a stored message with a null
     * id throws here.
     */
    public Message getChatMemoryMessage(String chatId, String type) {
        Message msg = null;
        for (Message m : chatMemoryMessages) {
            String id = m.getId();
            String mesg_type = m.getType();
            if (id.equals(chatId) && mesg_type.equals(type)) {
                msg = m;
                break;
            }
        }
        return msg;
    }

    public Object[] getChannels() {
        return activeChannels.keySet().toArray();
    }

    public Channel getChannel(String channelID) {
        return activeChannels.get(channelID);
    }

    /**
     * The module check above means createPage cannot return null here, so page is never null when
     * the listener is added.
     */
    public void addPageUser(String userId, String sessionId, String id, String module) {
        if (!isPageModuleEnabled(module)) {
            logger.log(Level.INFO, "Unregistered page module : " + module);
            return;
        }

        // Same key format as createPage and removeUserChannelInfo; all three must build it
        // identically.
        Channel page = activeChannels.get(module + "##" + id);
        if (page == null) {
            page = createPage(module, id);
        }
        page.addListener(userId, sessionId);
    }

    /**
     * Returns the listener count after removal, or -1 if the module is unsubscribed or no channel
     * exists. Besides the given session, it also drops this user's other page sessions that are no
     * longer among the User's live sessions, and count keeps the result of the last removal.
     */
    public int removePageUser(String userid, String sessionId, String module, String id) {
        if (!isPageModuleEnabled(module)) {
            logger.log(Level.INFO, "Unregistered page module : " + module);
            return -1;
        }

        Channel page = activeChannels.get(module + "##" + id);

        if (page != null) {
            int count = page.removeListener(userid, sessionId);

            try {
                // A user who is no longer in activeUsers skips this pruning, so only the
                // explicitly given session is removed for them.
                ArrayList page_tech_page_session_list = page.getUsersList(userid);
                if (page_tech_page_session_list != null) {

                    User user = getUser(userid);
                    if (user != null) {

                        List user_loggedin_session_list = user.getUserSessions();

                        int user_session_size = page_tech_page_session_list.size();
                        for (int i = 0; i < user_session_size; i++) {
                            String page_sessionId = (String) page_tech_page_session_list.get(i);
                            if (!user_loggedin_session_list.contains(page_sessionId)) {
                                count = page.removeListener(userid, page_sessionId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The channel leaves activeChannels only when no users remain; otherwise it stays for
            // the other listeners.
            int active_count = page.getChannelUsersCount();
            if (active_count == 0) {
                activeChannels.remove(module + "##" + id);
                try {
                    // The bridge is loaded by class name on each call. The id must parse as Long;
                    // failures are caught and printed and do not undo the channel removal.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    if (sdpBridge.isCollaboratorsChatEnabled()) {
                        sdpBridge.endCollaboratorsChat(new Long(id));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return count;
        }

        return -1;
    }

    /**
     * Returns the existing channel when the key is present, so repeated calls for the same module
     * and id share one Channel.
     */
    public Channel createPage(String module, String id) {
        if (!isPageModuleEnabled(module)) {
            logger.log(Level.INFO, "Unregistered page module : " + module);
            return null;
        }

        Channel page = activeChannels.get(module + "##" + id);
        if (page == null) {
            page = new Channel(module, id);
            activeChannels.put(module + "##" + id, page);
        }
        return page;
    }

    /**
     * Returns id and name objects for the other users on the page (userId itself is left out) who
     * are still stored and have at least one page session among their live sessions. Returns null
     * for an unsubscribed module and an empty array when no channel exists.
     */
    public JSONArray getWOPageUsersArray(String module, String moduleId, String userId) throws Exception {
        if (!isPageModuleEnabled(module)) {
            logger.log(Level.INFO, "Unregistered page module : " + module);
            return null;
        }

        JSONArray usersArray = new JSONArray();
        Channel page = activeChannels.get(module + "##" + moduleId);
        if (page == null) {
            return usersArray;
        }

        JSONArray page_users_array = new JSONArray();
        Object[] channelListeners = page.getUsers();
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        for (Object page_user : channelListeners) {
            String page_techId = (String) page_user;
            // Users no longer in activeUsers are left out entirely; their page listener entries
            // are not removed here.
            if (isUserLoggedIn(page_techId)) {
                ArrayList page_tech_page_session_list = page.getUsersList(page_techId);
                User user = getUser(page_techId);
                List user_loggedin_session_list = user.getUserSessions();

                boolean is_user_session_exist = false;
                int user_session_size = page_tech_page_session_list.size();
                // One matching session is enough to list the user; the loop stops at the first
                // match.
                for (int i = 0; i < user_session_size; i++) {
                    String sessionId = (String) page_tech_page_session_list.get(i);
                    if (user_loggedin_session_list.contains(sessionId)) {
                        is_user_session_exist = true;
                        break;
                    }
                }

                if (is_user_session_exist) {
                    if (!page_techId.equals(userId)) {
                        page_users_array = page_users_array.put(new JSONObject()
                                    .put("id", page_techId)
                                    .put("name", util.getUserName(Long.valueOf(Long.parseLong(page_techId)))));
                    }
                }
            }
        }
        return page_users_array;
    }

    /**
     * Returns the channel's own map from Channel.getPageUsersMap, or null when the module is
     * unsubscribed or the channel is absent.
     */
    public HashMap getPageUsersMap(String module, String id) {
        if (!isPageModuleEnabled(module)) {
            logger.log(Level.INFO, "Unregistered page module : " + module);
            return null;
        }
        Channel page = activeChannels.get(module + "##" + id);
        if (page == null) {
            return null;
        }
        return page.getPageUsersMap();
    }

    /**
     * Acts only on module "chat". A "new_chat_message" first updates the notification count
     * through the bridge, with sender, recipient and chat id parsed as Long. Both
     * "new_chat_message" and "new_chat_request" are then pushed with no devices ignored.
     * Exceptions are caught and printed here.
     */
    public void updateUserChatCount(String toUserId, Message message) throws Exception {
        try {
            String module = message.getModule();

            if ("chat".equals(module)) {
                String type = message.getType();

                if ("new_chat_message".equals(type)) {
                    String fromUserId = message.getFrom();
                    String toUserType = ServiceDeskUtil.getInstance().getUserType(new Long(toUserId));
                    String fromUserType = ServiceDeskUtil.getInstance().getUserType(new Long(fromUserId));

                    String chatId = message.getId();
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateChatNotifCount(new Long(fromUserId), new Long(toUserId), new Long(chatId));
                }

                if ("new_chat_message".equals(type) || "new_chat_request".equals(type)) {
                    pushChatNotificationToUser(toUserId, message, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the same two chat types, but passes the user's web-socket-opened mobile devices as
     * the ignore list. A null user raises an exception that is caught and printed, and then
     * nothing is pushed.
     */
    public void pushChatNotificationToUserMobileDevices(String toUserId, Message message, User user) throws Exception {
        try {
            String type = message.getType();
            String module = message.getModule();
            if ("chat".equals(module)) {
                if ("new_chat_message".equals(type) || "new_chat_request".equals(type)) {
                    JSONArray ignoreMobileDevicesList = user.getUserWebSocketOpenedMobileDevices();
                    pushChatNotificationToUser(toUserId, message, ignoreMobileDevicesList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only chat types requester_chat, technician_chat and tech_req_chat are pushed. The payload
     * carries module, moduleid (the chat id), a description naming the sender, userdetails.userid
     * as a Long, and the Message itself. ignore_mobile_devices is set only when the list is
     * non-empty.
     */
    private void pushChatNotificationToUser(String toUserId, Message message, JSONArray ignoreMobileDevicesList) throws Exception {
        try {
            String fromUserId = message.getFrom();
            String chatId = message.getId();
            String chat_type = message.getChatType(); // requester_chat or technician_chat or tech_req_chat

            if ("requester_chat".equals(chat_type) || "technician_chat".equals(chat_type) || "tech_req_chat".equals(chat_type)) {
                JSONObject chatObj = new JSONObject();
                chatObj.put("module", "chat");
                chatObj.put("moduleid", chatId);
                chatObj.put("description", "New chat message from " + ServiceDeskUtil.getInstance().getUserName(new Long(fromUserId)));

                JSONObject userDetails = new JSONObject();
                userDetails.put("userid", new Long(toUserId));
                chatObj.put("userdetails", userDetails);

                chatObj.put("chat_message", message);

                if (ignoreMobileDevicesList != null && ignoreMobileDevicesList.length() > 0) {
                    chatObj.put("ignore_mobile_devices", ignoreMobileDevicesList);
                }
                NotificationActionInvoker.getInstance().pushChatNotification(chatObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the user on the page and then lists the others present. It returns the empty array
     * when an exception occurs, and returns null when the module is unsubscribed, because
     * getWOPageUsersArray returns null then.
     */
    public JSONArray registerNewPageUser(String moduleId, String module, String userId, String sessionId) throws Exception {
        JSONArray woPageUserArray = new JSONArray();
        try {
            addPageUser(userId, sessionId, moduleId, module);

            woPageUserArray = getWOPageUsersArray(module, moduleId, userId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return woPageUserArray;
    }

    /**
     * Works on snapshot arrays from getChannels and getUsers, so removePageUser can delete
     * channels from the map during the loop. Each channel is handled as the module of its key
     * prefix. When the count reaches 0, the user is sent a removePageUser message.
     */
    public void removeUserChannelInfo(String sessionId, String userId) throws Exception {
        Object[] allChannels = getChannels();

        for (Object c : allChannels) {
            String channelId = (String) c;

            // Assumes every key contains "##"; a key without it makes index 1 throw
            // ArrayIndexOutOfBoundsException. Only the first two parts are read.
            String woID = channelId.split("##")[1];
            String module = channelId.split("##")[0];

            Channel channel = getChannel(channelId);

            Object[] channelListeners = channel.getUsers();

            for (Object user : channelListeners) {
                String channelUserId = (String) user;

                if (userId.equals(channelUserId)) {
                    // Called once for each listener entry equal to userId. Each call may prune the
                    // user's stale sessions and may remove the channel from the map.
                    int count = removePageUser(userId, sessionId, module, woID);

                    if (count == 0) {
                        Message removeUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(userId))), 5000L, userId, module, "removePageUser", woID);
                        NotificationServlet.sendUserPageMessage(userId, removeUserMessage, module, woID);
                    }
                }
            }
        }
    }

    /**
     * Adds chatId to the user's list only once; an existing list is changed in place and put back
     * under the same key.
     */
    public void addUserOpenedTechChat(String userId, String chatId) {
        try {
            ArrayList existingChatList;
            if (userOpendTechChats.containsKey(userId)) {
                existingChatList = (ArrayList) userOpendTechChats.get(userId);
                if (!existingChatList.contains(chatId)) {
                    existingChatList.add(chatId);
                    userOpendTechChats.put(userId, existingChatList);
                }
            } else {
                ArrayList chatList = new ArrayList();
                chatList.add(chatId);
                userOpendTechChats.put(userId, chatList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list stored in the map when one exists, so changes to the returned list show up
     * in later calls. Otherwise it returns a new empty list that is not stored.
     */
    public ArrayList getUserOpenedTechChatList(String userId) {
        ArrayList chatList = new ArrayList();
        try {
            if (userOpendTechChats.containsKey(userId)) {
                chatList = (ArrayList) userOpendTechChats.get(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatList;
    }

    public void removeUserOpenedTechChats(String userId) {
        try {
            if (userOpendTechChats.containsKey(userId)) {
                this.userOpendTechChats.remove(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ArrayList.remove with a String argument removes the first equal element; the contains check
     * makes a missing chat id a no-op.
     */
    public void removeUserOpenedTechChat(String userId, String chatId) {
        try {
            ArrayList existingChatList;
            if (userOpendTechChats.containsKey(userId)) {
                existingChatList = (ArrayList) userOpendTechChats.get(userId);
                if (existingChatList.contains(chatId)) {
                    existingChatList.remove(chatId);
                    userOpendTechChats.put(userId, existingChatList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the logged-in ids that hold the "SDAdmin" role. Any exception, such as a non-numeric
     * id, stops the scan and returns the admins found so far.
     */
    public ArrayList getLoggedInSDAdmins() {
        ArrayList adminList = new ArrayList();
        try {
            Object[] users = getUsers();

            for (Object u : users) {
                String userId = (String) u;

                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(userId))) {
                    adminList.add(userId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return adminList;
    }
}
