/*
 * Keeps a process-wide registry of named job types, each tying a notification category to a policy
 * that decides whether it may be shown. The static block registers the four types when the class
 * is first used, and other code looks them up by name with byName. PhotosuiteNotifier reads the
 * category to pick the notification slot and the policy to gate display.
 */
package com.ixneren.photosuite.jobs;

import policy.NotificationPolicy;
import policy.NotificationPolicies;
import notifications.NotificationType;

import java.util.HashMap;
import java.util.Map;

public class JobType {
	/**
	 * Declared before the static block, so the map already exists when register runs during class
	 * initialization.
	 */
	private static Map types = new HashMap();
	private String name;
	private NotificationType category;
	private NotificationPolicy policy;

	static {
		register("DATE_CONTENT_PACK", NotificationType.TYPE_CONTENT, NotificationPolicies.getContentPackPolicy());
		register("NEW_PHOTOSHOOT", NotificationType.TYPE_PHOTOSHOOT, PhotoshootNotificationPolicy.getInstance());
		register("HISTORIC_PHOTOSHOOT", NotificationType.TYPE_PHOTOSHOOT, PhotoshootNotificationPolicy.getInstance());
		register("NON_DATE_CONTENT_PACK", NotificationType.TYPE_CONTENT, NotificationPolicies.getContentPackPolicy());
	}


	private JobType(String name, NotificationType category, NotificationPolicy policy) {
		this.name = name;
		this.category = category;
		this.policy = policy;
	}

	/**
	 * Returns the first registration for an id unchanged, so a repeated id keeps its original
	 * category and policy.
	 */
	public static JobType register(String id, NotificationType category, NotificationPolicy policy) {
		JobType type = byName(id);
		if (type == null) {
			type = new JobType(id, category, policy);
			types.put(id, type);
		} else {
			new StringBuilder().append("Already initilized ").append(id);
		}

		return type;
	}

	/**
	 * Yields null for a name that was never registered.
	 */
	public static JobType byName(String id) {
		return (JobType) types.get(id);
	}
	
	public String getName() {
		return name;
	}

	NotificationType getCategory() {
		return category;
	}
	
	NotificationPolicy getPolicy() {
		return policy;
	}

	
}
