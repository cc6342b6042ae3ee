package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/** A write of one record: the request, the record before and after, its rows and the messages of the record. */
public class EntityEvent {

	public final APIRequest request;
	public final EntityBeanObject old_beanobj;
	public final EntityBeanObject new_beanobj;
	public final DataObject dataObject;
	public final EntityMessages messages;

	EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, DataObject dataObject, EntityMessages messages) {
		this.request = request;
		this.old_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.dataObject = dataObject;
		this.messages = messages;
	}
}
