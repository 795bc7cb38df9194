/*
 * Loads licence key=value pairs from every non-hidden file in one folder into a map that is
 * replaced whole on each reload. It then starts a private Quartz scheduler that runs
 * DynamicItemValidatorJob with this manager and its checker. validate adds this host's identity
 * value and name to the caller's expected values and has the checker match them against the loaded
 * map.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerAdapter;
import com.telnorio.t3series.license.LicenseChecker;
import com.telnorio.t3series.license.LicenseItem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holds the licence values read from the licence folder, validates expected values against them, and has
 * {@link DynamicItemValidatorJob} check them again on a schedule ({@code t3.license.checkSeconds}, default 60).
 */
public class LicenseManager {
	public static int p;
	private static final Logger logger = Logger.getLogger(LicenseManager.class.getName());
	private final String licensePath;
	private final String identityValue;
	private final LicenseChecker checker = new LicenseChecker();
	/**
	 * volatile and replaced rather than changed, so the scheduler thread sees either the old map
	 * or the complete new one.
	 */
	private volatile Map<String, String> values = new HashMap<String, String>();
	private Scheduler scheduler;

	public LicenseManager(T3SimpleInternalServerAdapter adaptor, String licensePath, String identityValue) {
		this.licensePath = licensePath;
		this.identityValue = identityValue;
		load();
		schedule(adaptor.getId());
	}

	/** Reads every file of the licence folder (but hidden ones, such as the folder's keep file) as key=value lines. */
	private void load() {
		Map<String, String> loaded = new HashMap<String, String>();
		File[] files = new File(licensePath).listFiles(file -> file.isFile() && !file.getName().startsWith("."));
		// Sorted by name, so when two files set the same key the later name wins; a missing folder
		// gives null, which is read as no files.
		Arrays.sort(files == null ? new File[0] : files);
		for (File file : files == null ? new File[0] : files) {
			Properties properties = new Properties();
			try (Reader reader = new FileReader(file)) {
				properties.load(reader);
				for (String key : properties.stringPropertyNames()) {
					loaded.put(key, properties.getProperty(key));
				}
			} catch (IOException e) {
				logger.warning("licence file " + file + " not read: " + e.getMessage());
			}
		}
		values = loaded;
		logger.info("licence folder " + licensePath + " read: " + (files == null ? 0 : files.length) + " files");
	}

	private void schedule(String serverId) {
		Properties properties = new Properties();
		// The identity hash keeps instance names distinct, so several managers in one process get
		// separate schedulers.
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "license-" + serverId + "-" + System.identityHashCode(this));
		// Daemon threads, so the scheduler does not keep the JVM running.
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		JobDataMap data = new JobDataMap();
		// The job receives this manager and the checker through its JobDataMap.
		data.put("licenseManager", this);
		data.put(DynamicItemValidatorJob.LICENSE_CHECKER, checker);
		try {
			scheduler = new StdSchedulerFactory(properties).getScheduler();
			// The interval is read from the system property once; with the default, the job runs
			// at start and then every 60 seconds.
			scheduler.scheduleJob(
					JobBuilder.newJob(DynamicItemValidatorJob.class).withIdentity(DynamicItemValidatorJob.DYNAMIC_ITEM_VALIDATOR)
							.usingJobData(data).build(),
					TriggerBuilder.newTrigger().startNow().withSchedule(SimpleScheduleBuilder
							.repeatSecondlyForever(Integer.getInteger("t3.license.checkSeconds", 60))).build());
			scheduler.start();
		} catch (SchedulerException e) {
			logger.warning("licence check not scheduled: " + e.getMessage());
		}
	}

	/** The values this host must be licensed for. */
	public List<LicenseItem> getDynamicItems() {
		return new ServerLicenseInfo(hostValues(new HashMap<String, String>())).getExpectedValues();
	}

	public Map<String, String> getDynamicValues() {
		return values;
	}

	public void licenseFileChanged() throws JobExecutionException {
		load();
	}

	/** Whether the licence grants the expected values of a server on this host. */
	public boolean validate(Map<String, String> expected) {
		return checker.checkExpectedValues(values, new ServerLicenseInfo(hostValues(expected)).getExpectedValues());
	}

	private Map<String, String> hostValues(Map<String, String> expected) {
		// identity and host go in after the copy, so they override same-named keys from the
		// caller.
		Map<String, String> result = new HashMap<String, String>(expected);
		result.put("identity", identityValue);
		try {
			result.put("host", InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			result.put("host", "localhost");
		}
		return result;
	}
}
