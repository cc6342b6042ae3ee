/*
 * Listens for persistence change messages and passes each non-empty data object to
 * NotificationOperationHandler together with the Persistence bean looked up at construction. The
 * constructor looks up the bean through init, and start subscribes this object to
 * "PersistenceTopic" so that onMessage receives OperationInfo payloads. Under MSP or SCP, every
 * message is first recorded with CSRFDetectionUtil. Under an MSP license, if work orders move out
 * of the Closed status, their WorkOrderSignoff rows are deleted before the data object is passed
 * on. The Closed status id is fetched once and cached in a field.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

public class NotificationsHandleInterceptor implements NotificationsHandleInterceptorMBean,MessageListener {
    private Logger logger = Logger.getLogger(NotificationsHandleInterceptor.class.getName());
    /**
     * Set by init. It stays null if the lookup throws CommunicationException, and it is then
     * passed as null to addNotificationDO.
     */
    private Persistence proxy = null;
    /**
     * STATUSID of the status whose INTERNALNAME is "Closed". It is fetched on the first MSP
     * WorkOrderStates message and reused for the life of this object.
     */
    private Long closedStatusId=null;
    public NotificationsHandleInterceptor(){
        logger.log(Level.INFO, "Inside NotificationsHandleInterceptor");
        try{
            // Exceptions from init are printed, not rethrown, so construction always completes
            // even when proxy stays null.
            init();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    private void init() throws Exception {
        try{
            
            logger.log(Level.INFO,"Inside init method is calling1"+this.proxy);
            // The lookup runs only while proxy is null, so a repeated call keeps the existing
            // bean. CommunicationException is logged, and other exceptions propagate to the
            // constructor.
            if(this.proxy == null){
                logger.log(Level.INFO,"Inside init method is calling1 ");

                this.proxy = (Persistence) BeanUtil.lookup("Persistence");            
            }
        }catch(CommunicationException ex){
             logger.log(Level.INFO,"init exception is calling"+ex);
        }
    }
    @Override
    public void start() {
        logger.log(Level.INFO,"Inside Notification Service ");
         try {
                // The subscription is made here rather than in the constructor, so messages arrive
                // only after start.
                registerListener();
            } catch (Exception exp) {
                    exp.printStackTrace();
            }
    }
    @Override
    public void stop() {
        logger.log(Level.INFO,"Inside stopService");
    }
    @Override
    public void destroy() {
           
    }
    @Override
    public void create(DataObject serviceDO) {
        logger.log(Level.INFO,"Inside createService");
    }
    private void registerListener() throws NamingException {
        try {
            Messenger.subscribe("PersistenceTopic", this, true, null);
        } catch (Exception exp) {
                exp.printStackTrace();
        }
    }
    public void onMessage(Object message) {
        try {
            // Assumes every topic message is an OperationInfo. Any other type throws
            // ClassCastException, which is wrapped and rethrown below.
            OperationInfo notificationOInfo = (OperationInfo)message;
            DataObject dObj = notificationOInfo.getDataObject();
            if(ServiceDeskUtil.isMSPOrSCP()){
                // Runs before the null or empty check, so table-level recording happens even for
                // messages that carry no DataObject.
                CSRFDetectionUtil.getInstance().recordDBModification(notificationOInfo.getTableNames(), notificationOInfo.getOperation(), false);
            }
            if(dObj!=null && !dObj.getOperations().isEmpty()){
                List involvedTables = dObj.getTableNames();
                if(involvedTables.size()>0){
                    if(ServiceDeskUtil.isMSPLicense() && involvedTables.contains("WorkOrderStates")){
                        if(closedStatusId == null){
                            closedStatusId=(Long)DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Closed", QueryConstants.EQUAL),"STATUSID");
                        }
                        ArrayList<Long> deleteSignoffWoIDs = new ArrayList<Long>();
                        Iterator wosIter= dObj.getRows("WorkOrderStates");
                        Row wosRow = null;
                        while(wosIter.hasNext()){
                            wosRow = (Row) wosIter.next();
                            // Picks rows that leave Closed. For example, with a Closed id of 5,
                            // original 5 and new 2 is added, while 5 to 5 or 2 to 5 is skipped.
                            if(closedStatusId.equals((Long)wosRow.getOriginalValue("STATUSID")) && !closedStatusId.equals((Long)wosRow.get("STATUSID"))){
                                deleteSignoffWoIDs.add((Long)wosRow.get("WORKORDERID"));
                            }
                        }
                        // An empty list issues no delete at all.
                        if(deleteSignoffWoIDs.size()>0){
                            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), deleteSignoffWoIDs.toArray(), QueryConstants.IN));
                        }
                    }
                    // Forwarding happens for every non-empty data object, whether or not the MSP
                    // branch ran.
                    NotificationOperationHandler.getInstance().addNotificationDO(dObj,proxy);
                }
            }
        }catch (Exception exc) {
            // The failure is logged and rethrown unchecked so that it reaches the messaging
            // caller.
            logger.log(Level.WARNING, exc.getMessage(), exc);
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }
}
