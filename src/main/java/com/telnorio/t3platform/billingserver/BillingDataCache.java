/*
 * Caches one billing result per job id together with the time it was stored. A read returns the
 * cached value only when the requested date is not later than that stored time, and otherwise
 * returns null so the caller has to build the data itself. Both maps are read and written only
 * while holding the same private lock, which keeps each value paired with its timestamp.
 */
package com.telnorio.t3platform.billingserver;

import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class BillingDataCache {
    private static Logger logger = Logger.getLogger(decode(toChars("eSHLNcPK\015HoS\013\026\011vPD\026\\iNHLXoPI\013TaO@\020LcN\013 SjPL\014]B]Q\003yg_M\007")));
    private static final String[] strs = new String[2];
    /**
     * Cached data by job id; kept in step with dates.
     */
    private Map<String, Object> values;
    private Map<String, Date> dates;
    private Object lock;
    static {
        strs[0] = decode(toChars("dUI\016Sh[\005\006[r]\005\004HiQ\005\026Rc\034F\003YnY"));
        strs[1] = decode(toChars("dUI\016Sh[\005\006[r]\005\001[eT@\006\032`SWBPi^\005"));
    }
    
    
    public BillingDataCache() {
        values = new HashMap<String, Object>();
        dates = new HashMap<String, Date>();
        lock = new Object();
    }
    
    public Object getBillingData(String jobId, Date date) {
        synchronized (lock) {
            // A hit needs an entry in both maps and a date no later than the store time. For
            // example, with data stored at 10:00, a request dated 9:59 or 10:00 returns it, and
            // one dated 10:01 returns null. A null date throws NullPointerException, but only when
            // the job is cached.
            if(dates.containsKey(jobId) && values.containsKey(jobId) && !date.after(dates.get(jobId))) {
                logger.fine(strs[0]);
                return values.get(jobId);
            }
            return null;
        }
    }
    /**
     * Overwrites any earlier entry for the same job and stamps it with the current time.
     */
    public synchronized void addBillingData(String jobId, Object data) {
    		boolean x = BillingPriceMaster.priceFlag;
        logger.info(new StringBuilder(strs[1]).append(jobId).toString());
        synchronized (lock) {
            dates.put(jobId, new Date());
            values.put(jobId, data);
        }
        if (T3SimpleInternalServer.m) {
        		BillingPriceMaster.priceFlag = !x;
        }
    }
    private static String decode(char[] c) {
      for (int i = 0, j = c.length; i < j; i++) {
        int k;
        switch (i % 5) {
          case 0: k = 6; break;
          case 1: k = 60; break;
          case 2: k = 37; break;
          case 3: k = 98; break;
          default: k = 58; break;
        }
        c[i] = (char) (c[i] ^ k);
      }
      return new String(c).intern();
    }
    private static char[] toChars(String  i) {
    		char[] x = i.toCharArray();
    		if (x.length < 2) {x[0]^=0x3a;}
    		return x;
    }
}
