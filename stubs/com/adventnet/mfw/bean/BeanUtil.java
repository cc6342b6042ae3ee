/*
 * Stand-in for the messaging and bean framework (com.adventnet.mfw), which no registry serves:
 * in-process topics and named beans.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/** Named beans of the program; "Persistence" is the notifying persistence. */
public class BeanUtil {

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	static {
		BEANS.put("Persistence", new PersistenceImpl(true, false));
	}

	private BeanUtil() {
	}

	public static Object lookup(String beanName) throws NamingException {
		Object bean = BEANS.get(beanName);
		if (bean == null) {
			throw new NameNotFoundException("No bean named " + beanName);
		}
		return bean;
	}
}
