package com.calvodex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** The technicians' API keys; a key is stored only in its encrypted (one-way) form. */
public class TechnicianKeyUtil {

	private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

	private TechnicianKeyUtil() {
	}

	public static TechnicianKeyUtil getInstance() {
		return INSTANCE;
	}

	public String getEncryptedTechKey(String techKey) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(techKey.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
